package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

/**
 * Base for banner adapters. Every default reports failure or gives nothing, so a subclass must
 * override name, loadWithADInfo and adView to be usable.
 */
public class BannerAdapter implements ADLBanner {
    protected ADLBannerManagerListener m_listener = null;

    public BannerAdapter() {

    }

    public void setListener(ADLBannerManagerListener listener) {
        this.m_listener = listener;
    }

    public ADLBannerManagerListener getListener() {
        return m_listener;
    }

    @Override
    public View adView() {
        return null;
    }

    String name() {
        return "";
    }

    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity activity) {
        return false;
    }
}
