package com.mivania.clientbase;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivania.adlayer.ADLayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as Android starts it under Robolectric: MainApplication and the launcher
 * activity from the manifest, the storage permission granted as a user would, PlayerService
 * created when the activity starts it, loopers idled until the bundled index has loaded.
 */
public class App {
    public ActivityController<ClientBaseActivity> activityController;
    public ClientBaseActivity activity;
    public ServiceController<PlayerService> serviceController;

    public static App launch() {
        App app = new App();
        app.activityController = Robolectric.buildActivity(ClientBaseActivity.class).setup();
        app.activity = app.activityController.get();
        return app;
    }

    /** The user answers the permission request. */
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
    public void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The list of the page at the given depth of the fragment tracker (0 = root). */
    public RecyclerView list(int depth) {
        Common.FragmentTracker tracker = Common.FragmentTracker.getInstance();
        if (tracker.count() <= depth)
            return null;
        android.support.v4.app.Fragment top = tracker.last();
        for (int i = tracker.count() - 1; i > depth; i--) {
            top = null;
        }
        View v = pageView(depth);
        return v == null ? null : (RecyclerView) v.findViewById(R.id.list);
    }

    private View pageView(int depth) {
        Field f;
        try {
            f = Common.FragmentTracker.class.getDeclaredField("m_fragmentStack");
            f.setAccessible(true);
            java.util.List<android.support.v4.app.Fragment> stack = (java.util.List) f.get(null);
            return stack.size() > depth ? stack.get(depth).getView() : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void stop() {
        if (serviceController != null)
            serviceController.destroy();
        activityController.pause().stop().destroy();
        reset();
    }

    /** Singletons outlive a test in the shared sandbox: drop them so the next app starts fresh. */
    public static void reset() {
        try {
            Field timer = ADLayer.class.getDeclaredField("m_checkTimer");
            timer.setAccessible(true);
            if (staticField(ADLayer.class, "m_instance") != null)
                ((Timer) timer.get(ADLayer.getInstance())).cancel();
            for (Class cls : new Class[]{Common.class, ContentManager.class, DownloadManager.class, PlayHistoryManager.class,
                    AdsManager.class, ADLayer.class})
                setStatic(cls, "m_instance");
            setStatic(Common.FragmentTracker.class, "m_instance");
            setStatic(com.mivania.adlayer.ADLBannerManager.class, "m_manager");
            setStatic(com.mivania.adlayer.ADLInstlManager.class, "m_manager");
            setStatic(com.mivania.adlayer.ADLSplashManager.class, "m_manager");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object staticField(Class cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
