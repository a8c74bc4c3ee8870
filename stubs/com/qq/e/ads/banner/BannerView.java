/*
 * Stand-in for the GDT ad SDK (com.qq.e.ads): a banner that is a plain view, one solid shape with
 * the word 广告. A load reports success on the main looper, and a tap reports a click.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerView extends TextView {
    private AbstractBannerADListener m_listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        setText("广告");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 150, 136));
        setMinimumWidth(320);
        setMinimumHeight(50);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null)
                    m_listener.onADClicked();
            }
        });
    }

    /** A placeholder banner never rotates. */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        m_listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null)
                    m_listener.onADReceiv();
            }
        });
    }
}
