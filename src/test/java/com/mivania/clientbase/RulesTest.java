/*
 * Checks the rules the app's jobs rest on directly against the managers and adapters, mostly
 * without starting the app. Content indexes are written to temp files, optionally gzipped, and
 * loaded into a fresh ContentManager. History and download checks go through the shared
 * PlayHistoryManager and DownloadManager instances, with files under Common's paths. setUp gives
 * Common the application context and a home path before each test, and tearDown stops any app or
 * server a test started.
 */
package com.mivania.clientbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on: path lookup and server rotation, history files, download states,
 * playback clamps, list order and ad rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Created only by the download test, for its HTTP answers.
     */
    private Server server;
    /**
     * Started only by the playback test.
     */
    private App app;

    @Before
    public void setUp() {
        // Common gets the context and home path before any manager reads or writes files under its
        // directories.
        Common.getInstance().setContext(RuntimeEnvironment.getApplication());
        Common.getInstance().setHomePath("gcd");
    }

    @After
    public void tearDown() throws Exception {
        App.stop(app, server);
    }

    /**
     * Writes the JSON, gzipped when asked, to a temp file and loads a new ContentManager from it.
     * Fails the calling test if the load is refused.
     */
    private static ContentManager contentFrom(String json, boolean gzip) throws Exception {
        byte[] data = json.getBytes("UTF-8");
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(data);
            }
            data = out.toByteArray();
        }
        File f = File.createTempFile("index", ".enc");
        Common.FileUtil.saveContentToFile(f.getPath(), data, true);
        ContentManager cm = new ContentManager();
        assertTrue(cm.loadAndSetupFromContentFile(f.getPath()));
        return cm;
    }

    /**
     * One folder f holding album a, which holds track t.mp3. There are two rtmp urls (one with a
     * trailing slash), two download urls, a user and no password.
     */
    private static final String INDEX = "{\"rtmp\":{\"urls\":[\"rtmp://a/\",\"rtmp://b\"]},\"down\":{\"urls\":[\"http://c\",\"http://d\"],\"user\":\"u\"},"
            + "\"content\":{\"items\":[{\"style\":\"items\",\"name\":\"f\",\"items\":[{\"style\":\"album\",\"name\":\"a\",\"items\":[{\"name\":\"t.mp3\",\"relativePath\":\"f/a/t.mp3\"}]}]}]}}";

    @Test
    public void pathLookupWalksFoldersByName() throws Exception {
        ContentManager cm = contentFrom(INDEX, false);
        // Leading, doubled and trailing slashes are skipped when walking by name.
        assertEquals("a", cm.queryMediaPath("/f//a/").get("name"));
        assertEquals("t.mp3", cm.queryMediaPath("f/a/t.mp3").get("name"));
        // Paths that go below a track, or name a missing child, give null. So does the empty path.
        assertNull(cm.queryMediaPath("f/a/t.mp3/x"));
        assertNull(cm.queryMediaPath("f/b"));
        assertNull(cm.queryMediaPath(""));
    }

    @Test
    public void serversRotateOnOneSharedCounter() throws Exception {
        ContentManager cm = contentFrom(INDEX, false);
        Map track = cm.queryMediaPath("f/a/t.mp3");
        // rtmp and http share one counter. Call 0 is rtmp and takes a; call 1 is http and takes d,
        // the second; call 2 is rtmp and wraps back to a; call 3 takes b. The trailing slash on a
        // is not doubled.
        assertEquals("rtmp://a/f/a/t.mp3", cm.itemRtmpURL(track));
        assertEquals("http://d/f/a/t.mp3", cm.itemHttpUrl(track));
        assertEquals("rtmp://a/f/a/t.mp3", cm.itemRtmpURL(track));
        assertEquals("rtmp://b/f/a/t.mp3", cm.itemRtmpURL(track));
        assertEquals("u", cm.itemHttpUserName());
        assertNull(cm.itemHttpPassword());
        // An item without relativePath gives an empty string.
        assertEquals("", cm.itemRtmpURL(new HashMap()));
        // A password given as JSON null is also read as null.
        assertNull(contentFrom(INDEX.replace("\"user\":\"u\"", "\"user\":\"u\",\"password\":null"), false).itemHttpPassword());
    }

    @Test
    public void compressedIndexIsGunzippedAndAnIndexWithoutRootItemsRefused() throws Exception {
        // The flag passed to setIndexData selects gunzipping on load. It is set back to false
        // before the plain-text check.
        Common.getInstance().setIndexData(null, true);
        assertEquals("f", contentFrom(INDEX, true).getRootItems()[0].get("name"));

        Common.getInstance().setIndexData(null, false);
        File f = File.createTempFile("index", ".enc");
        Common.FileUtil.saveContentToFile(f.getPath(), "{\"content\":{\"items\":[]}}".getBytes(), true);
        // An index whose root items list is empty is refused.
        assertFalse(new ContentManager().loadAndSetupFromContentFile(f.getPath()));
    }

    @Test
    public void historySavesAndLoadsItsRecords() throws Exception {
        PlayHistoryManager pm = PlayHistoryManager.getInstance();
        Map album = new HashMap();
        album.put("relativePath", "f/a");
        PlayHistoryManager.HistoryRecord rec = new PlayHistoryManager.HistoryRecord();
        rec.index = 3;
        rec.position = 12.5;
        rec.duration = 60;
        pm.setAlbumHistoryRecord(album, rec);
        // The record for a map with no relativePath is not kept: only one record comes back after
        // reload.
        pm.setAlbumHistoryRecord(new HashMap(), rec);
        assertTrue(pm.save());

        pm.clear();
        assertTrue(pm.load(null));
        assertEquals(1, pm.allRecords().length);
        PlayHistoryManager.HistoryRecord loaded = pm.queryAlbumHistoryRecord(album);
        assertEquals(3, loaded.index);
        assertEquals(12.5, loaded.position, 0);
        assertEquals(60, loaded.duration, 0);
        assertEquals("f/a", loaded.relativePath);

        String file = Common.Default.getLibraryDirectory() + "/history.dat";
        pm.clear();
        // Record x has no position or duration and is dropped on load; y keeps its position of 2.
        Common.FileUtil.saveContentToFile(file, "[{\"relativePath\":\"x\",\"index\":1},{\"relativePath\":\"y\",\"index\":1,\"position\":2,\"duration\":3}]".getBytes(), true);
        assertTrue(pm.load(null));
        assertNull(pm.queryAlbumHistoryRecord(Map.of("relativePath", "x")));
        assertEquals(2, pm.queryAlbumHistoryRecord(Map.of("relativePath", "y")).position, 0);

        // A JSON object where an array is expected makes load fail.
        Common.FileUtil.saveContentToFile(file, "{}".getBytes(), true);
        assertFalse(pm.load(null));
    }

    @Test
    public void downloadStatusFollowsFileAndQueue() throws Exception {
        server = new Server();
        // 404 answers, so the first download fails.
        server.downloadCode = 404;
        DownloadManager dm = DownloadManager.getInstance();
        Map item = new HashMap();
        item.put("md5", "AB12");
        item.put("relativePath", "f/a/t.mp3");
        assertEquals(DownloadManager.TaskStatus.NONE_T, dm.fileStatus(item));
        // The final file name is the md5 lowercased, with .mp4.
        assertTrue(dm.filePath(item).endsWith("/Documents/Downloads/ab12.mp4"));

        assertTrue(dm.downloadItem(item, "http://127.0.0.1:8765/down/t.mp3", "listener", "secret"));
        // A second request for an item already queued is refused.
        assertFalse(dm.downloadItem(item, "http://127.0.0.1:8765/down/t.mp3", "listener", "secret"));
        App.waitFor(() -> dm.fileStatus(item) == DownloadManager.TaskStatus.FAILED_T);
        // A failed task still blocks a new request until it is cancelled.
        assertFalse(dm.downloadItem(item, "http://127.0.0.1:8765/down/t.mp3", "listener", "secret"));
        Common.getInstance().getPowerManager().acquire(); // as the player does: the failed task gave its lock back already
        assertTrue(dm.cancelTask(item));
        // Cancelling a task that already failed leaves the player's lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Common.getInstance().getPowerManager().release();
        // Cancelling also clears the failed status.
        assertEquals(DownloadManager.TaskStatus.NONE_T, dm.fileStatus(item));

        // Any file at the final path counts as downloaded, and a new download of it is refused.
        Common.FileUtil.saveContentToFile(dm.filePath(item), new byte[1], true);
        assertEquals(DownloadManager.TaskStatus.DOWNLOADED_T, dm.fileStatus(item));
        assertFalse(dm.downloadItem(item, "http://127.0.0.1:8765/down/t.mp3", "listener", "secret"));

        // a running download that is cancelled gives its power lock back
        server.downloadCode = 200;
        server.downloadRate = 1000;
        // A copy with another md5 gets its own task and file.
        Map other = new HashMap(item);
        other.put("md5", "CD34");
        assertTrue(dm.downloadItem(other, "http://127.0.0.1:8765/down/t.mp3", "listener", "secret"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(dm.cancelTask(other));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // one that cannot be moved into the downloads folder (a file stands there) fails
        server.downloadRate = 0;
        File downloads = new File(dm.filePath(item)).getParentFile();
        // The downloads folder is replaced by a plain file, so the finished download cannot be
        // moved into place.
        assertTrue(new File(dm.filePath(item)).delete() && downloads.delete());
        Common.FileUtil.saveContentToFile(downloads.getPath(), new byte[1], true);
        assertTrue(dm.downloadItem(other, "http://127.0.0.1:8765/down/t.mp3", "listener", "secret"));
        App.waitFor(() -> dm.fileStatus(other) == DownloadManager.TaskStatus.FAILED_T);
    }

    @Test
    public void playbackClampsStartAndSeekFractions() {
        app = App.start();
        App.downloaded("评书/水浒传/第01回.mp3", App.wav(20));
        PlayerService ps = app.service();
        Map album = App.item("评书/水浒传");
        // A start fraction of 1.5 is clamped to 0.97, 19.4 s of 20.
        ps.start(album, 0, 1.5);
        app.waitFor(ps::isRunning);
        assertEquals(0.97 * 20, ps.playingDuration(), 0.3);
        // Seeking to 1.0 clamps to 0.98, 19.6 s. A negative seek clamps to 0.
        ps.seek(1.0);
        assertEquals(0.98 * 20, ps.playingDuration(), 0.3);
        ps.seek(-1);
        assertEquals(0, ps.playingDuration(), 0.3);

        // playPrev at the first track stays at index 0 and keeps playing.
        ps.playPrev();
        assertEquals(0, ps.getCurrentPlayingIndex());
        assertTrue(ps.isRunning());
        // A start at index 5 leaves the current index at 0.
        ps.start(album, 5, 0);
        assertEquals(0, ps.getCurrentPlayingIndex());
    }

    /**
     * Reads the adapter's private m_items array by reflection and maps each entry to its value
     * under key. Null entries, the ad rows, come back as "ad".
     */
    private static List<Object> rows(Object adapter, String key) throws Exception {
        Field f = adapter.getClass().getDeclaredField("m_items");
        f.setAccessible(true);
        List<Object> result = new ArrayList<>();
        for (Map m : (Map[]) f.get(adapter))
            result.add(m == null ? "ad" : m.get(key));
        return result;
    }

    /**
     * Builds an album item. The order key is left out when order is null, so the item counts as
     * unordered.
     */
    private static Map row(String name, Object order) {
        Map m = new HashMap();
        m.put("name", name);
        m.put("style", "album");
        if (order != null)
            m.put("order", order);
        return m;
    }

    @Test
    public void itemsAreOrderedAndUnorderedItemsFollowInInputOrder() throws Exception {
        // Ordered items sort by their order value, ints and doubles mixed: 1.2, 1.8, 3. The two
        // unordered items follow in input order.
        Map[] items = {row("c", 3), row("x", null), row("a", 1.8), row("b", 1.2), row("y", null)};
        assertEquals(Arrays.asList("a", "b", "c", "x", "y"), rows(new ItemsRecyclerViewAdapter(items, null), "name"));

        // a list without items yet gets a cover's notice
        Context context = RuntimeEnvironment.getApplication();
        // An adapter with null items gets a cover-loaded notice. The only check is that no
        // exception is thrown.
        new ItemsRecyclerViewAdapter(null, null).registerNotifications(context);
        Intent done = new Intent(Common.NOTI_TAG).putExtra("name", ContentManager.NOTI_CONTENT_LOADIMAGE_DONE).putExtra("url", "http://x/c.png");
        LocalBroadcastManager.getInstance(context).sendBroadcast(done);
        App.waitFor(() -> true);
    }

    @Test
    public void playlistIsSortedByNameWithAnAdRowEveryFiveOrFifteen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Map[] items = new Map[12];
        for (int i = 0; i < 12; i++)
            items[i] = row(String.format("t%02d", 11 - i), null);
        // Each adapter gets its own copy, so both start from the same reversed order.
        List<Object> low = rows(new PlaylistRecyclerViewAdapter(items.clone(), activity), "name");
        // At default memory the twelve tracks are followed by a single ad row at the end.
        assertEquals(13, low.size());
        assertEquals("t00", low.get(0));
        assertEquals("ad", low.get(12));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Two GiB of total memory switches to an ad row after every five tracks, plus one at the
        // end: 12 tracks and 3 ads make 15 rows.
        mi.totalMem = 2L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        List<Object> high = rows(new PlaylistRecyclerViewAdapter(items.clone(), activity), "name");
        assertEquals(Arrays.asList("t00", "t01", "t02", "t03", "t04", "ad", "t05", "t06", "t07", "t08", "t09", "ad", "t10", "t11", "ad"), high);
    }
}
