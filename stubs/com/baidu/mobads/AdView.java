/*
 * Stand-in for the Baidu ad SDK (com.baidu.mobads): a banner that is a plain view, one solid
 * shape with the word 广告. It reports itself ready on the main looper, and a tap reports a click.
 */
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private AdViewListener m_listener;

    /** Placeholder ads need no app id. */
    public static void setAppSid(Context context, String appSid) {
    }

    public AdView(Context context, String adPlaceId) {
        super(context);
        setText("广告");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(33, 99, 201));
        setMinimumWidth(320);
        setMinimumHeight(50);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null)
                    m_listener.onAdClick(null);
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null)
                    m_listener.onAdReady(AdView.this);
            }
        });
    }

    public void setListener(AdViewListener listener) {
        m_listener = listener;
    }
}
