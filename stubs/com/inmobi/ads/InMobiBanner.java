/*
 * Stand-in for the InMobi ad SDK (com.inmobi): a banner that is a plain view, one solid shape with
 * the word 广告. A load reports success on the main looper, and a tap reports an interaction.
 */
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends TextView {
    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);
    }

    private BannerAdListener m_listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        setText("广告");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(230, 81, 0));
        setMinimumWidth(320);
        setMinimumHeight(50);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null)
                    m_listener.onAdInteraction(InMobiBanner.this, new HashMap<Object, Object>());
            }
        });
    }

    public void setListener(BannerAdListener listener) {
        m_listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null)
                    m_listener.onAdLoadSucceeded(InMobiBanner.this);
            }
        });
    }
}
