/*
 * Shows a full-screen splash screen for a named splash adapter by passing itself to that adapter's
 * loadAndShow. When no name or matching adapter is found, it closes itself about 100 ms after
 * creation instead. The caller supplies the adapter name and an orientation through intent extras.
 */
package com.mivania.adlayer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {
    /**
     * Lets the timer's handler reach the activity. It is set first in onCreate, before the timer
     * can be started.
     */
    private WeakReference<SplashActivity> m_weakSelf;
    private Timer m_finishTimer;

    /**
     * The TimerTask runs on the timer's own thread, so it only posts message 1 to a Handler
     * created on this thread. That handler finishes the activity with no closing animation. The
     * timer is a daemon and fires once, after 100 ms.
     */
    private void setupFinishTimer() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        m_weakSelf.get().finish();
                        m_weakSelf.get().overridePendingTransition(0, 0);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        TimerTask task = new TimerTask(){
            public void run() {
                Message message = new Message();
                message.what=1;
                handler.sendMessage(message);
            }
        };

        m_finishTimer = new Timer(true);
        m_finishTimer.schedule(task, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_weakSelf = new WeakReference<>(this);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.splash_activity);

        final Intent intent = getIntent();
        final String adname = intent.getStringExtra("name");
        // An orientation of 0, which is the default when the extra is absent, matches neither
        // branch and leaves the requested orientation unchanged.
        final int parentOrientation = intent.getIntExtra("orientation", 0);
        if (parentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (parentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (adname == null) {
            setupFinishTimer();
        } else {
            // The adapter is looked up by name in the splash manager. No finish timer is set on
            // this path.
            SplashAdapter adapter = ADLSplashManager.getInstance().getAdapterByName(adname);
            if (adapter == null) {
                setupFinishTimer();
            } else {
                adapter.loadAndShow(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key presses are consumed, so they do nothing on the splash screen.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
