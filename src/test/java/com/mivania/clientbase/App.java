package com.mivania.clientbase;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivania.adlayer.ADLayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as Android starts it under Robolectric: MainApplication and the launcher
 * activity from the manifest, the storage permission answered as a user would, PlayerService
 * created when the activity starts it, loopers idled until the bundled index has loaded.
 */
public class App {
    public ActivityController<ClientBaseActivity> activityController;
    public ClientBaseActivity activity;
    public ServiceController<PlayerService> serviceController;
    /** "name" of every app notification (action Common.NOTI_TAG) since the start */
    public final List<String> notes = new ArrayList<>();

    public static App launch() {
        App app = new App();
        app.activityController = Robolectric.buildActivity(ClientBaseActivity.class).setup();
        app.activity = app.activityController.get();
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                app.notes.add(intent.getStringExtra("name"));
            }
        }, new IntentFilter(Common.NOTI_TAG));
        return app;
    }

    public void answerPermission(boolean grant) {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(23, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    public static App start() {
        App app = launch();
        app.answerPermission(true);
        Intent serviceIntent = shadowOf(app.activity.getApplication()).getNextStartedService();
        app.serviceController = Robolectric.buildService(PlayerService.class, serviceIntent).create().startCommand(0, 1);
        app.waitFor(() -> ContentManager.getInstance().getRootItems() != null && app.list(0) != null && app.list(0).getChildCount() > 0);
        return app;
    }

    /** Runs the main looper until cond holds, letting background threads work in between. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page at this depth of the fragment tracker (0 = root list). */
    public Fragment page(int depth) {
        try {
            Field f = Common.FragmentTracker.class.getDeclaredField("m_fragmentStack");
            f.setAccessible(true);
            List<Fragment> stack = (List<Fragment>) f.get(null);
            return stack != null && stack.size() > depth ? stack.get(depth) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public RecyclerView list(int depth) {
        Fragment page = page(depth);
        return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.list);
    }

    public String title(int depth) {
        return ((TextView) page(depth).getView().findViewById(R.id.list_title)).getText().toString();
    }

    /** The row titles in adapter order; an ad row gives "ad". */
    public List<String> titles(RecyclerView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            result.add(rowTitle(list.findViewHolderForAdapterPosition(i).itemView));
        return result;
    }

    private static String rowTitle(View row) {
        View title = row.findViewById(R.id.item_title);
        if (title == null)
            title = row.findViewById(R.id.play_item_title);
        return title == null ? "ad" : ((TextView) title).getText().toString();
    }

    public View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (rowTitle(list.getChildAt(i)).equals(title))
                return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    /** Taps a row and waits for the page it opens. */
    public void open(String title) {
        int depth = Common.FragmentTracker.getInstance().count();
        row(list(depth - 1), title).performClick();
        waitFor(() -> list(depth) != null && list(depth).getChildCount() > 0);
    }

    /** Opens an album's playlist page from the root. */
    public RecyclerView openAlbum(String folder, String album) {
        open(folder);
        open(album);
        return list(2);
    }

    public PlayerService service() {
        return PlayerService.getService();
    }

    public static Map item(String path) {
        return ContentManager.getInstance().queryMediaPath(path);
    }

    /** Whether analytics (the MobclickAgent stand-in's log) got a line containing text. */
    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent"))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    /** A RIFF/WAVE file of silence: 8000 Hz, 8 bit, mono, so 8000 bytes a second. */
    public static byte[] wav(double seconds) {
        int n = (int) (seconds * 8000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        out.writeBytes(le(36 + n));
        out.writeBytes("WAVEfmt ".getBytes());
        out.writeBytes(le(16));
        out.writeBytes(new byte[]{1, 0, 1, 0});
        out.writeBytes(le(8000));
        out.writeBytes(le(8000));
        out.writeBytes(new byte[]{1, 0, 8, 0});
        out.writeBytes("data".getBytes());
        out.writeBytes(le(n));
        out.writeBytes(new byte[n]);
        return out.toByteArray();
    }

    private static byte[] le(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** A finished download of the track at path, as DownloadManager leaves it. */
    public static void downloaded(String path, byte[] data) {
        Common.FileUtil.saveContentToFile(DownloadManager.getInstance().filePath(item(path)), data, true);
    }

    /** The rtmp server of the bundled index listening: connections to it open. */
    public static ServerSocket rtmp() {
        try {
            return new ServerSocket(1935, 50, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static File file(String relativeToHome) {
        return new File(Common.Default.getHomeDirectory(), relativeToHome);
    }

    /** The activity goes first, as on a device: its pages' timers stop while the service still runs. */
    public void stop() {
        activityController.pause().stop().destroy();
        if (serviceController != null)
            serviceController.destroy();
        idleFor(0);
    }

    /** Ends a test: stops the app if it started, resets the singletons, closes the servers. */
    public static void stop(App app, AutoCloseable... servers) throws Exception {
        try {
            if (app != null)
                app.stop();
        } finally {
            reset();
            for (AutoCloseable server : servers)
                if (server != null)
                    server.close();
        }
    }

    /** Singletons outlive a test in the shared sandbox: drop them so the next app starts fresh. */
    public static void reset() {
        try {
            Field instance = ADLayer.class.getDeclaredField("m_instance");
            instance.setAccessible(true);
            Field timer = ADLayer.class.getDeclaredField("m_checkTimer");
            timer.setAccessible(true);
            if (instance.get(null) != null)
                ((Timer) timer.get(instance.get(null))).cancel();
            for (Class cls : new Class[]{Common.class, Common.FragmentTracker.class, ContentManager.class, DownloadManager.class,
                    PlayHistoryManager.class, AdsManager.class, ADLayer.class})
                clear(cls, "m_instance");
            for (Class cls : new Class[]{com.mivania.adlayer.ADLBannerManager.class, com.mivania.adlayer.ADLInstlManager.class,
                    com.mivania.adlayer.ADLSplashManager.class})
                clear(cls, "m_manager");
            clear(LocalBroadcastManager.class, "mInstance");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
