/*
 * Base interstitial adapter holding the status and listener shared with subclasses. Until a
 * subclass overrides them, its load, show and reset methods report failure and name returns an
 * empty string.
 */
package com.mivania.adlayer;

import android.app.Activity;

public class InstlAdapter {
    /**
     * Starts at NOT_INIT; subclasses update it and adStatus reads it.
     */
    protected ADLInstlManager.InstlADStatus m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
    protected ADLInstlManagerListener m_listener = null;

    public InstlAdapter() {

    }

    public void setListener(ADLInstlManagerListener listener) {
        this.m_listener = listener;
    }

    public ADLInstlManagerListener getListener() {
        return m_listener;
    }

    public String name() {
        return "";
    }

    public boolean reset(Records.InstlADInfoRecord rec) {

        return false;
    }

    public boolean loadAD(Activity parent) {
        return false;
    }

    public boolean showAD(Activity parent) {
        return false;
    }

    public ADLInstlManager.InstlADStatus adStatus() {
        return m_status;
    }

    public void onCheckADView() {
    }
}
