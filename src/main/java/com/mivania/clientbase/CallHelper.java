/*
 * Watches the phone call state. When a call rings or goes off hook during running, unpaused
 * playback, it calls the player service's play(true). When the line goes idle, it calls
 * play(false) if it made that earlier call and the service still runs. start must come before
 * stop, because start obtains the TelephonyManager and registers the receiver that stop removes.
 */
package com.mivania.clientbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallHelper {
    private Context ctx;
    private CallStateListener callStateListener;
    private OutgoingReceiver outgoingReceiver;
    private TelephonyManager tm;

    public CallHelper(Context ctx) {
        this.ctx = ctx;
        callStateListener = new CallStateListener();
        outgoingReceiver = new OutgoingReceiver();
    }

    public void start() {
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        ctx.registerReceiver(outgoingReceiver, intentFilter);
    }

    public void stop() {
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        ctx.unregisterReceiver(outgoingReceiver);
    }

    private class CallStateListener extends PhoneStateListener {

        /**
         * Set only when a call interrupts running, unpaused playback, so the idle state acts only
         * on playback this listener interrupted.
         */
        private boolean m_needResume = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            PlayerService ps = PlayerService.getService();

            // Ringing and off-hook are handled alike, so a flag set by either is cleared only by
            // the next idle state.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (ps.isRunning() && !ps.isPaused()) {
                    ps.play(true);
                    m_needResume = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (m_needResume) {
                    if (ps.isRunning()) {
                        ps.play(false);
                    }
                    m_needResume = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (ps.isRunning() && !ps.isPaused()) {
                    ps.play(true);
                    m_needResume = true;
                }
            }
        }
    }

    public class OutgoingReceiver extends BroadcastReceiver {

        public OutgoingReceiver() {
        }

        /**
         * Registered for outgoing calls but takes no action on them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
}
