/*
 * Drives the whole app under Robolectric, one job per test. Each test starts it through the App
 * helper, adding a local Server for index, covers, downloads and ad config, or an rtmp
 * ServerSocket, when that job needs one. It then acts through menus, rows, dialogs, engine
 * broadcasts and service calls, and checks the pages, service state, files, notices and log lines
 * that result. The helpers playAlbum and downloadPage assign the shared app, server and rtmp
 * fields themselves. tearDown can therefore close whatever a test opened.
 */
package com.mivania.clientbase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mivania.adlayer.ADLInstlManager;
import com.mivania.adlayer.ADLSplashManager;
import com.mivania.adlayer.SplashActivity;
import com.mivania.saudio.sAudioPlayer;
import com.qq.e.ads.banner.BannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One short test for each thing the app does, each through the app as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The started app; stays null in a test that fails before starting it, and is handed to
     * App.stop either way.
     */
    private App app;
    /**
     * Set only by tests that need HTTP answers. Tests that leave it null run the server-down
     * paths, as refreshFromAServerThatIsDownKeepsTheList does.
     */
    private Server server;
    /**
     * Listening socket for the rtmp side. Tests that check a failed stream leave it null, or open
     * it only before a retry.
     */
    private ServerSocket rtmp;

    /**
     * Runs after every test, including one that failed midway, so the app, server and socket the
     * test opened are shut together.
     */
    @After
    public void tearDown() throws Exception {
        App.stop(app, server, rtmp);
    }

    /**
     * Reads the body text through the platform message view id, so it suits dialogs built as
     * AlertDialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the album with the rtmp server up and waits until its first track plays. */
    private RecyclerView playAlbum() {
        // Opened before the album so the service's first connect finds it listening.
        // streamThatCannotConnectOffersDownloadAndRetry covers the case where it is not.
        rtmp = App.rtmp();
        app = App.start();
        RecyclerView playlist = app.openAlbum("评书", "三国演义");
        // Running alone can hold while a connect is still in progress, so both states are awaited
        // before the playlist is returned.
        app.waitFor(() -> app.service().isRunning() && !app.service().isConnecting());
        return playlist;
    }

    /**
     * Clicks an options item on the main activity, then gives the posted work a pass before the
     * caller checks the result.
     */
    private void pressMenu(int id) {
        shadowOf(app.activity).clickMenuItem(id);
        app.waitFor(() -> true);
    }

    /**
     * Imitates the audio engine: a local broadcast on the engine tag carrying the event name and
     * status true, as the service's receiver expects.
     */
    private void engineEvent(String name) {
        Intent intent = new Intent(sAudioPlayer.NOTI_TAG).putExtra("name", name).putExtra("status", true);
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(intent);
        app.waitFor(() -> true);
    }

    @Test
    public void startShowsTheRootListAndStartsEveryPart() {
        app = App.start();
        // No server is set here, so these three titles and their order come from the content the
        // app has at start.
        assertEquals(Arrays.asList("评书", "相声", "儿童故事"), app.titles(app.list(0)));
        assertNotNull(app.service());
        // The ad layer must hold the same activity instance the app started.
        assertSame(app.activity, com.mivania.adlayer.ADLayer.getInstance().getActivity());
        // Starting also opens the ad layer's splash, which is the first activity the main one
        // launches.
        assertEquals(SplashActivity.class.getName(), shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        // The analytics start is checked through the log, with the key it was given.
        assertTrue(App.logged("start appkey=local-umeng-key"));
    }

    @Test
    public void refusedPermissionShowsTheWarningAndStartsNothing() {
        // App.launch is used rather than start, so the permission request is still open and can be
        // refused here.
        app = App.launch();
        app.answerPermission(false);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("无写入权限"));
        // After refusal no service is started and no first page is built.
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());
        assertNull(app.page(0));
    }

    @Test
    public void folderOpensASubListAndBackRemovesIt() {
        app = App.start();
        // The refresh layout is enabled only while the root list is on top: off once a folder
        // opens, on again after going back.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) app.activity.findViewById(R.id.swipeRefreshLayout);
        app.open("评书");
        assertEquals("评书", app.title(1));
        assertEquals(Arrays.asList("三国演义", "水浒传"), app.titles(app.list(1)));
        assertFalse(refresh.isEnabled());

        // Back pops the sub list. A tracker count of 1 marks that only the root page remains.
        app.activity.onBackPressed();
        app.waitFor(() -> Common.FragmentTracker.getInstance().count() == 1);
        assertTrue(refresh.isEnabled());
        // A further back at the root leaves the count at one and must not finish the activity.
        app.activity.onBackPressed();
        assertEquals(1, Common.FragmentTracker.getInstance().count());
        assertFalse(app.activity.isFinishing());
    }

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) app.activity.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection and called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set on first, so the wait below ends only when the app's refresh handling
        // turns it off.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        app.waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void pullToRefreshLoadsTheServersIndex() throws Exception {
        server = new Server();
        // The served index holds a single empty folder, so after the refresh it is the only root
        // title.
        server.index = "{\"content\":{\"items\":[{\"style\":\"items\",\"name\":\"新目录\",\"relativePath\":\"新目录\",\"items\":[]}]}}";
        app = App.start();
        pullToRefresh();
        assertEquals(Arrays.asList("新目录"), app.titles(app.list(0)));
        assertNotNull(App.item("新目录"));
    }

    @Test
    public void refreshFromAServerThatIsDownKeepsTheList() throws Exception {
        // With no server the refresh fails. The old root list must stay, and the done notice is
        // still posted.
        app = App.start();
        pullToRefresh();
        assertEquals(Arrays.asList("评书", "相声", "儿童故事"), app.titles(app.list(0)));
        assertTrue(app.notes.contains(ContentManager.NOTI_CONTENT_UPDATE_DONE));
    }

    @Test
    public void coverIsFetchedCachedAndDrawn() throws Exception {
        server = new Server();
        app = App.start();
        // Looked up on each pass: the redrawn row may be a new view.
        app.waitFor(() -> {
            ImageView logo = (ImageView) app.row(app.list(0), "相声").findViewById(R.id.item_logo);
            // Done once the row shows a bitmap other than the shared no-cover image, which is the
            // fetched cover.
            return logo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) logo.getDrawable()).getBitmap() != Common.getInstance().getImageNoCover();
        });
        // The fetched cover is also written into the cover cache under its own file name.
        assertTrue(new File(Common.Default.getCoverCachePath(), "xiangsheng.png").exists());
        assertTrue(app.notes.contains(ContentManager.NOTI_CONTENT_LOADIMAGE_DONE));
    }

    @Test
    public void albumStartsFromItsHistoryAndOpensThePlaylist() {
        rtmp = App.rtmp();
        app = App.start();
        PlayHistoryManager.HistoryRecord rec = new PlayHistoryManager.HistoryRecord();
        // Index 2 is the third track, so the service should start there rather than at the first.
        rec.index = 2;
        PlayHistoryManager.getInstance().setAlbumHistoryRecord(App.item("评书/三国演义"), rec);

        RecyclerView playlist = app.openAlbum("评书", "三国演义");
        assertEquals("三国演义", app.title(2));
        // The seven tracks in name order, followed by the ad row at the end.
        assertEquals(Arrays.asList("第01回", "第02回", "第03回", "第04回", "第05回", "第06回", "第07回", "ad"), app.titles(playlist));
        assertEquals(2, app.service().getCurrentPlayingIndex());

        ImageView state = (ImageView) app.row(playlist, "第03回").findViewById(R.id.play_state_image);
        // The playing row's state icon becomes the adapter's shared play bitmap, compared by
        // identity.
        app.waitFor(() -> state.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) state.getDrawable()).getBitmap() == PlaylistRecyclerViewAdapter.m_playImage);
        // A track not yet on disk shows the plain download icon.
        assertEquals(R.drawable.download, downloadIcon(app.row(playlist, "第01回")));
    }

    /** The resource shown in a row's download area. */
    private static int downloadIcon(View row) {
        // The first child of the download area is either an icon or, while a download runs, a
        // DonutProgress ring.
        View icon = ((android.view.ViewGroup) row.findViewById(R.id.download_state_layout)).getChildAt(0);
        // Returns the resource id the icon's drawable was created from, read through its shadow,
        // or 0 when the area holds something else such as the ring.
        return icon instanceof ImageView ? shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void albumWithoutItemsOpensNothing() {
        app = App.start();
        // An album map with no items entry. Opening it must give the service no album and push no
        // page.
        Map empty = new java.util.HashMap();
        empty.put("style", "album");
        empty.put("name", "空专辑");
        empty.put("relativePath", "空专辑");
        app.activity.showItem(empty);
        app.waitFor(() -> true);
        assertNull(app.service().getAlbum());
        assertEquals(1, Common.FragmentTracker.getInstance().count());
    }

    @Test
    public void tappingATrackPlaysItAndOpensThePlayer() {
        RecyclerView playlist = playAlbum();
        app.row(playlist, "第05回").performClick();
        // Tapping a track also shows the player fragment under tag pf.
        app.waitFor(() -> app.activity.getSupportFragmentManager().findFragmentByTag("pf") != null);
        // The service holds the relative path: album path, track name, .mp3.
        assertEquals("评书/三国演义/第05回.mp3", app.service().getRelativePath());
        app.waitFor(() -> app.service().isRunning());
    }

    private View playerView() {
        // Opened through the menu each time it is needed, so each call returns the player
        // currently shown.
        pressMenu(R.id.action_player);
        return ((PlayerFragment) app.activity.getSupportFragmentManager().findFragmentByTag("pf")).getView();
    }

    @Test
    public void playerDialogControlsPlayback() {
        playAlbum();
        View player = playerView();
        // Playback starts at the album's first track.
        assertEquals("第01回", ((TextView) player.findViewById(R.id.TitleLabel)).getText().toString());

        // The play button toggles pause on and off.
        player.findViewById(R.id.PlayButtonView).performClick();
        assertTrue(app.service().isPaused());
        player.findViewById(R.id.PlayButtonView).performClick();
        assertFalse(app.service().isPaused());

        // Next and previous move the index by one. The wait lets the next track start before
        // stepping back.
        player.findViewById(R.id.PlayNextButtonView).performClick();
        assertEquals(1, app.service().getCurrentPlayingIndex());
        app.waitFor(() -> app.service().isRunning());
        player.findViewById(R.id.PlayPrevButtonView).performClick();
        assertEquals(0, app.service().getCurrentPlayingIndex());

        // After two idle seconds the interstitial ad should be loaded and ready.
        app.idleFor(2000);
        app.waitFor(() -> ADLInstlManager.getInstance().isReady());
    }

    @Test
    public void seekBarSeeksALocalTrack() {
        app = App.start();
        // A 20-second local file gives a known length, so the bar's max is the length in seconds.
        App.downloaded("评书/水浒传/第01回.mp3", App.wav(20));
        app.service().startWithAlbum(App.item("评书/水浒传"));
        app.waitFor(() -> app.service().isRunning());
        SeekBar bar = (SeekBar) playerView().findViewById(R.id.PlayerSeekBar);
        assertEquals(20, bar.getMax());
        // Drives the listener as a drag would: start tracking, move to 10 as the user, stop. The
        // seek lands at about 10 s.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 10, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(10, app.service().playingDuration(), 0.5);
    }

    @Test
    public void playerDialogButtons() throws Exception {
        server = new Server();
        // A slow rate keeps the download task alive long enough to be seen as queued.
        server.downloadRate = 1000;
        playAlbum();
        playerView().findViewById(R.id.AutoStopButtonView).performClick();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first auto-stop choice is 15 minutes, and the service reports it in milliseconds.
        choices.getListView().performItemClick(null, 0, 0);
        assertEquals(15 * 60 * 1000, app.service().getAutoStopRemainTime());

        playerView().findViewById(R.id.PlaylistButtonView).performClick();
        app.idleFor(500);
        assertEquals(4, Common.FragmentTracker.getInstance().count());

        playerView().findViewById(R.id.HistoryListButtonView).performClick();
        app.idleFor(500);
        // The history button pushes the history page, which the tracker holds last under this tag.
        assertEquals("historyRecordsItem", Common.FragmentTracker.getInstance().last().getTag());

        playerView().findViewById(R.id.DownloadButtonView).performClick();
        app.idleFor(500);
        // The download button queues the track that is playing, the first one.
        assertTrue(DownloadManager.getInstance().hasItemTask(App.item("评书/三国演义/第01回.mp3")));
    }

    @Test
    public void historyPageListsRecordsThatStillResolve() {
        app = App.start();
        pressMenu(R.id.action_history);
        // With no records the history menu only shows a toast and opens no page.
        assertEquals("无播放记录", ShadowToast.getTextOfLatestToast());

        PlayHistoryManager.HistoryRecord rec = new PlayHistoryManager.HistoryRecord();
        PlayHistoryManager.getInstance().setAlbumHistoryRecord(App.item("相声/传统相声"), rec);
        // A record whose path no longer resolves is also stored. The page must leave it out and
        // list only the album that still exists.
        Map gone = new java.util.HashMap();
        gone.put("relativePath", "不存在/专辑");
        PlayHistoryManager.getInstance().setAlbumHistoryRecord(gone, rec);
        pressMenu(R.id.action_history);
        // The page fills its rows after being shown, so the wait is for child views to exist.
        app.waitFor(() -> app.list(1) != null && app.list(1).getChildCount() > 0);
        assertEquals("播放历史", app.title(1));
        assertEquals(Arrays.asList("传统相声"), app.titles(app.list(1)));
    }

    /** The playlist of an album whose downloads come at rate bytes a second. */
    private RecyclerView downloadPage(long rate) throws Exception {
        server = new Server();
        // The rate sets how long a download stays running, so callers choose between seeing the
        // ring finish or cancelling mid-way.
        server.downloadRate = rate;
        app = App.start();
        return app.openAlbum("相声", "传统相声");
    }

    @Test
    public void downloadShowsTheRingThenPlaysTheLocalFile() throws Exception {
        // At 4000 bytes a second the download is slow enough for the ring to appear and still
        // finishes within the wait.
        RecyclerView playlist = downloadPage(4000);
        View area = app.row(playlist, "八扇屏").findViewById(R.id.download_state_layout);
        area.performClick();
        // While downloading, the area swaps its icon for a DonutProgress ring.
        app.waitFor(() -> ((android.view.ViewGroup) area).getChildAt(0) instanceof DonutProgress);
        app.waitFor(() -> app.notes.contains(DownloadManager.NOTI_DOWNLOAD_FINISHED));
        Map item = App.item("相声/传统相声/八扇屏.mp3");
        // Finished files sit under Documents/Downloads, named by the lowercased md5 with .mp4.
        File file = App.file("Documents/Downloads/" + ((String) item.get("md5")).toLowerCase() + ".mp4");
        // The stored file has every byte the server sent.
        assertEquals(server.track.length, file.length());

        app.row(playlist, "八扇屏").performClick();
        app.waitFor(() -> app.service().isRunning());
        // The tap now plays the local file, and the service reports one second, the length of the
        // served track.
        assertEquals(1.0, app.service().duration(), 0.01);
    }

    @Test
    public void secondTapCancelsAndFailureShowsTheError() throws Exception {
        // At 1000 bytes a second the first download is still running when the second tap comes.
        RecyclerView playlist = downloadPage(1000);
        View area = app.row(playlist, "地理图").findViewById(R.id.download_state_layout);
        area.performClick();
        // A second tap on the same area cancels the running task.
        area.performClick();
        app.idleFor(0);
        assertTrue(app.notes.contains(DownloadManager.NOTI_DOWNLOAD_CANCELLED));
        Map cancelled = App.item("相声/传统相声/地理图.mp3");
        assertFalse(DownloadManager.getInstance().hasItemTask(cancelled));
        // The temp file can outlive the cancel briefly, so the check waits for it to go. No
        // finished file may appear either.
        App.sleep(300);
        App.waitFor(() -> !App.file("Temp/DownloadTemp/" + cancelled.get("md5") + ".mp4").exists());
        assertFalse(new File(DownloadManager.getInstance().filePath(cancelled)).exists());

        // From here the server answers 404, so the next download fails.
        server.downloadCode = 404;
        app.row(playlist, "报菜名").findViewById(R.id.download_state_layout).performClick();
        app.waitFor(() -> app.notes.contains(DownloadManager.NOTI_DOWNLOAD_FAILED));
        // The failed row swaps in the error icon.
        app.waitFor(() -> downloadIcon(app.row(playlist, "报菜名")) == R.drawable.error);
        Map item = App.item("相声/传统相声/报菜名.mp3");
        // A failed download leaves no temp file behind.
        assertFalse(App.file("Temp/DownloadTemp/" + item.get("md5") + ".mp4").exists());
    }

    @Test
    public void streamThatCannotConnectOffersDownloadAndRetry() {
        app = App.start();
        // No rtmp socket is open, so the connect fails and a dialog offers a download or a retry.
        app.openAlbum("评书", "水浒传");
        app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).startsWith("网络不给力"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button queues a download of the track that failed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idleFor(0);
        assertTrue(DownloadManager.getInstance().hasItemTask(App.item("评书/水浒传/第01回.mp3")));

        // The socket is opened before the negative button, so its retry can connect.
        rtmp = App.rtmp();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idleFor(0);
        app.waitFor(() -> app.service().isRunning());
        assertEquals("评书/水浒传/第01回.mp3", app.service().getRelativePath());
    }

    @Test
    public void autoStopStopsPlaybackWhenTimeRunsOut() {
        playAlbum();
        // setAutoStop takes milliseconds, as the 15-minute choice reading 15*60*1000 shows, so one
        // millisecond runs out at the next tick.
        app.service().setAutoStop(1);
        app.waitFor(() -> !app.service().isRunning());
        // A value of -1 marks that no auto-stop is pending.
        assertEquals(-1, app.service().getAutoStopRemainTime());
    }

    @Test
    public void phoneCallPausesAndIdleResumes() {
        playAlbum();
        TelephonyManager tm = (TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback, and going idle resumes it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.waitFor(() -> app.service().isPaused());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.waitFor(() -> !app.service().isPaused());

        // After play(true) the service is paused. A call that then starts and ends must leave it
        // paused, so idle resumes only a pause the call itself caused.
        app.service().play(true);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.waitFor(() -> true);
        assertTrue(app.service().isPaused());
    }

    @Test
    public void historyIsSavedWhilePlayingAndLoadedAtServiceStart() {
        playAlbum();
        Map album = App.item("评书/三国演义");
        // A stored position above half a second shows the record was saved while playing.
        app.waitFor(() -> PlayHistoryManager.getInstance().queryAlbumHistoryRecord(album).position > 0.5);
        // Pausing the activity writes the history to Library/history.dat, which names the album.
        app.activityController.pause();
        File history = App.file("Library/history.dat");
        assertTrue(new String(Common.FileUtil.loadContentFromFile(history.getPath())).contains("三国演义"));

        // Destroying the service and clearing the in-memory records shows that a new service loads
        // the saved file when it is created.
        app.serviceController.destroy();
        PlayHistoryManager.getInstance().clear();
        app.serviceController = Robolectric.buildService(PlayerService.class).create();
        assertNotNull(PlayHistoryManager.getInstance().queryAlbumHistoryRecord(album));
    }

    @Test
    public void settingsClearHistoryAndCancelDownloads() throws Exception {
        server = new Server();
        server.downloadRate = 1000;
        app = App.start();
        PlayHistoryManager.getInstance().setAlbumHistoryRecord(App.item("相声/传统相声"), new PlayHistoryManager.HistoryRecord());
        Map item = App.item("相声/传统相声/八扇屏.mp3");
        // A slow download stays queued, so there is a task to cancel from settings.
        DownloadManager.getInstance().downloadItem(item, ContentManager.getInstance().itemHttpUrl(item), "listener", "secret");

        pressMenu(R.id.action_settings);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // The settings page shows the version string.
        assertEquals("版本 : 1.0.3", ((TextView) settings.get().findViewById(R.id.settings_version)).getText().toString());

        settings.get().findViewById(R.id.settings_clear_history).performClick();
        // Clearing history leaves allRecords null, not an empty array. The same holds for tasks
        // after cancelling downloads.
        assertNull(PlayHistoryManager.getInstance().allRecords());
        assertEquals("播放历史已清除", ShadowToast.getTextOfLatestToast());
        settings.get().findViewById(R.id.settings_cancel_downloads).performClick();
        assertNull(DownloadManager.getInstance().allTasks());
        // Takes the settings activity through pause, stop and destroy before the test ends.
        settings.pause().stop().destroy();
    }

    @Test
    public void bundledConfigServesBaiduAdsAndAnEmptySplash() {
        app = App.start();
        RecyclerView playlist = app.openAlbum("相声", "传统相声");
        // The last adapter position is the ad row.
        View adRow = playlist.findViewHolderForAdapterPosition(playlist.getAdapter().getItemCount() - 1).itemView;
        // With the bundled ad config the row holds a Baidu AdView.
        assertTrue(((android.view.ViewGroup) adRow.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);

        // Asks for an interstitial on each pass, since it may not be loaded at first, until the
        // log shows a Baidu one was shown.
        app.waitFor(() -> {
            AdsManager.getInstance().showAdInstlView(app.activity);
            return App.logged("event ShowInstAD {ADProvider=baidu}");
        });

        Intent splash = shadowOf(app.activity).getNextStartedActivity();
        // The splash started at launch carries no provider name, so it shows nothing.
        assertNull(splash.getStringExtra("name"));
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // A splash with no provider finishes on its own.
        app.waitFor(activity::isFinishing);
    }

    @Test
    public void remoteConfigSwitchesToGdt() throws Exception {
        server = new Server();
        // The remote ad config names gdt. The wait needs both a served request and the gdt splash
        // adapter to be registered.
        server.adinfo = "{\"gpsMode\":false,\"gdt\":{\"appid\":\"1\",\"bannerid\":\"2\",\"instlid\":\"3\",\"splashid\":\"4\"}}";
        app = App.start();
        app.waitFor(() -> server.web.getRequestCount() > 0 && ADLSplashManager.getInstance().getAdapterByName("gdt") != null);
        // Banners are now built from GDT's BannerView.
        assertTrue(AdsManager.getInstance().buildBanner(app.activity).adView() instanceof BannerView);

        // Drains the splash started at launch, so the next started intent is the one requested
        // below.
        shadowOf(app.activity).getNextStartedActivity();
        AdsManager.getInstance().loadAndShowSplash(app.activity);
        Intent splash = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("gdt", splash.getStringExtra("name"));
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        app.waitFor(() -> App.logged("event ShowSplashAD {ADProvider=gdt}"));
        // After three idle seconds the gdt splash finishes.
        app.idleFor(3000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openDoneStartsAtTheSavedFractionAndCompletionPlaysNext() {
        app = App.start();
        // Track one is half a second long, so it completes soon after starting. Track two is 20 s
        // long.
        App.downloaded("评书/水浒传/第01回.mp3", App.wav(0.5));
        App.downloaded("评书/水浒传/第02回.mp3", App.wav(20));
        PlayHistoryManager.HistoryRecord rec = new PlayHistoryManager.HistoryRecord();
        rec.index = 1;
        // Position 5 of duration 20 is a fraction of 0.25. On the 20-second second track, playback
        // starts at 5 s.
        rec.position = 5;
        rec.duration = 20;
        PlayHistoryManager.getInstance().setAlbumHistoryRecord(App.item("评书/水浒传"), rec);
        app.service().startWithAlbum(App.item("评书/水浒传"));
        app.waitFor(() -> app.service().isRunning());
        assertEquals(5.0, app.service().playingDuration(), 0.5);

        // a tick while playing, so the auto-stop below counts from now
        App.sleep(1100);
        app.idleFor(0);
        // Starts the half-second first track from zero. Its completion must move playback on to
        // index 1.
        app.service().start(App.item("评书/水浒传"), 0, 0.0);
        // A 60-second auto-stop is set while playing; it must still be counting after the move to
        // the next track.
        app.service().setAutoStop(60000);
        app.waitFor(() -> app.service().getCurrentPlayingIndex() == 1 && app.service().isRunning());
        assertTrue(app.service().getAutoStopRemainTime() > 0);

        // the service goes while playing, a tick of its timer still queued
        App.sleep(1100);
        // Destroying the service while a timer tick is still queued must leave the wake lock
        // released.
        app.serviceController.destroy();
        app.serviceController = null;
        app.idleFor(0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void engineEventsAbortBufferingAndRestart() {
        app = App.start();
        App.downloaded("评书/水浒传/第01回.mp3", App.wav(20));
        app.service().startWithAlbum(App.item("评书/水浒传"));
        // Waits until the track is really playing, with a position past zero, before sending
        // engine events.
        app.waitFor(() -> app.service().isRunning() && app.service().playingDuration() > 0);

        // Need-buffering marks the service both buffering and paused. Both clear once the engine
        // carries on.
        engineEvent(sAudioPlayer.NOTI_PLAYER_NEEDBUFFERING);
        assertTrue(app.service().isBuffering());
        assertTrue(app.service().isPaused());
        app.waitFor(() -> !app.service().isBuffering() && !app.service().isPaused());

        // After a seek to the middle, an abort restarts the track from its start, within one
        // second.
        app.service().seek(0.5);
        engineEvent(sAudioPlayer.NOTI_PLAYER_ABORT);
        app.waitFor(() -> app.service().isRunning());
        assertEquals(0.0, app.service().playingDuration(), 1.0);

        app.service().seek(0.5);
        // Need-restart does the same as abort: the track reopens near zero.
        engineEvent(sAudioPlayer.NOTI_PLAYER_NEED_RESTART);
        app.waitFor(() -> app.service().isRunning());
        assertEquals(0.0, app.service().playingDuration(), 1.0);

        // three aborts before the engine opens again: two restarts, then it stays stopped
        long plays = plays();
        int opened = Collections.frequency(app.notes, PlayerService.NOTI_PLAYER_CONNECT_DONE);
        for (int i = 0; i < 3; i++)
            LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent(sAudioPlayer.NOTI_TAG).putExtra("name", sAudioPlayer.NOTI_PLAYER_ABORT));
        app.idleFor(0);
        // Only two of the three aborts lead to a restart. The third leaves the service stopped.
        assertEquals(2, plays() - plays);
        app.waitFor(() -> Collections.frequency(app.notes, PlayerService.NOTI_PLAYER_CONNECT_DONE) == opened + 2);
    }

    private static long plays() {
        // The trailing space in the prefix keeps PlayFailed events out of the count.
        return ShadowLog.getLogsForTag("MobclickAgent").stream().filter(item -> item.msg.startsWith("event Play ")).count();
    }

    @Test
    public void analyticsEventsReachMobclickAgent() {
        app = App.start();
        app.openAlbum("评书", "水浒传");
        // With no rtmp socket the first track fails, and both its Play and PlayFailed events are
        // logged with the path.
        app.waitFor(() -> App.logged("event PlayFailed {path=评书/水浒传/第01回.mp3}"));
        assertTrue(App.logged("event Play {path=评书/水浒传/第01回.mp3}"));
    }
}
