/*
 * Builds the settings screen in onCreate: shows the version from Common and binds two buttons, one
 * emptying and saving the play history, one asking DownloadManager to cancel all tasks, each
 * followed by a short toast.
 */
package com.mivania.clientbase;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Settings screen opened from the menu: the version, clearing the play history and cancelling
 * every download.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        TextView versionLabel = (TextView) findViewById(R.id.settings_version);
        versionLabel.setText("版本 : " + Common.getInstance().getVersion());

        findViewById(R.id.settings_clear_history).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayHistoryManager pm = PlayHistoryManager.getInstance();
                // Saved after clearing so the emptied history is persisted.
                pm.clear();
                pm.save();
                Toast.makeText(SettingsActivity.this, "播放历史已清除", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.settings_cancel_downloads).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The toast follows the call regardless of how many tasks there were.
                DownloadManager.getInstance().cancelAllTask();
                Toast.makeText(SettingsActivity.this, "已取消全部下载", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
