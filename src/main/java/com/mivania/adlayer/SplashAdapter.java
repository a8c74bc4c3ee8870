package com.mivania.adlayer;

import android.app.Activity;

/**
 * Base for splash adapters. Every default reports failure or does nothing, so a subclass must
 * override reset and loadAndShow to be usable.
 */
public class SplashAdapter {
    protected ADLSplashManagerListener m_listener = null;

    public SplashAdapter() {

    }

    public void setListener(ADLSplashManagerListener listener) {
        this.m_listener = listener;
    }

    public ADLSplashManagerListener getListener() {
        return m_listener;
    }

    public String name() {
        return "";
    }

    public boolean reset(Records.SplashADInfoRecord rec) {
        return false;
    }

    public void loadAndShow(Activity parent) {
    }
}
