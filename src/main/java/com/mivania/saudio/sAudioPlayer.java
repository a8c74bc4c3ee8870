/*
 * Wraps one native player, identified by the handle m_hdl. The caller constructs it with a Context
 * and calls init() to create the native player. The caller then opens a file or URL, directly or
 * through openAsync, and controls playback with start, pause, resume, seek, stop and close. uninit
 * frees the handle. Every control method asserts that the handle is non-zero, so init must succeed
 * first. The device-query methods report the audio output settings. postBroadcast publishes a
 * local broadcast tagged with this player's identity hash.
 */
package com.mivania.saudio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

public class sAudioPlayer {
    public static final String NOTI_PLAYER_OPEN = "SMEDIA_NOTI_PLAYER_OPEN";
    public static final String NOTI_PLAYER_OPEN_DONE = "SMEDIA_NOTI_PLAYER_OPEN_DONE";
    public static final String NOTI_PLAYER_START = "SMEDIA_NOTI_PLAYER_START";
    public static final String NOTI_PLAYER_COMPLETED = "SMEDIA_NOTI_PLAYER_COMPLETED";
    public static final String NOTI_PLAYER_PAUSED = "SMEDIA_NOTI_PLAYER_PAUSED";
    public static final String NOTI_PLAYER_RESUME = "SMEDIA_NOTI_PLAYER_RESUME";
    public static final String NOTI_PLAYER_ABORT = "SMEDIA_NOTI_PLAYER_ABORT";
    public static final String NOTI_PLAYER_NEEDBUFFERING = "SMEDIA_NOTI_PLAYER_NEEDBUFFERING";
    public static final String NOTI_PLAYER_NEED_RESTART = "SMEDIA_NOTI_PLAYER_NEED_RESTART";
    public static final String NOTI_PLAYER_DEMUXERONEOF = "SMEDIA_NOTI_PLAYER_DEMUXERONEOF";

    /**
     * All players share this one action, so the hashcode extra is what tells their broadcasts
     * apart.
     */
    public static final String NOTI_TAG = "com.mivania.sAudioPlayer.TAG";

	private final Context m_context;
	/**
	 * Native player handle; 0 before init, after a failed init, and after uninit.
	 */
	private long m_hdl;
    /**
     * Taken once at construction and sent with every broadcast to identify this player.
     */
    private int  m_hashcode;


	/**
	 * False below API 17, or if the feature query throws.
	 */
	public boolean getSupportedAudioLowLatency() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				result = m_context
						.getPackageManager()
						.hasSystemFeature(android.content.pm.PackageManager.FEATURE_AUDIO_LOW_LATENCY);

			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Example: the property "192" gives 192; a missing property makes parseInt throw, and "0" is
	 * replaced, so both give 256.
	 */
	public int getPreferredFramesPerBuffer() {
		int result = 256;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				AudioManager m = (AudioManager) m_context
						.getSystemService(Context.AUDIO_SERVICE);
				String t = m
						.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
				result = Integer.parseInt(t);
				if (result == 0) result = 256;

			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Same fallback scheme: "48000" gives 48000, while a missing property, a non-number or "0"
	 * gives 44100.
	 */
	public int getPreferredSampleRate() {
		int result = 44100;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				AudioManager m = (AudioManager) m_context
						.getSystemService(Context.AUDIO_SERVICE);
				String t = m
						.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				result = Integer.parseInt(t);
				if (result == 0) result = 44100;
			} catch (Exception e) {
			}
		}
		return result;
	}
	/**
	 * Always reports stereo, whatever the device.
	 */
	public int getAudioDeviceChannelCount() {
		return 2;
	}

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get it.
     */
    public void postBroadcast(String name, boolean status){
        Intent intent = new Intent();

        intent.setAction(NOTI_TAG);
        intent.putExtra("hashcode", m_hashcode);
        intent.putExtra("name", name);
        intent.putExtra("status", status);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(m_context);
        lbm.sendBroadcast(intent);
    }

    public sAudioPlayer(Context ctx) {
		assert ctx != null;

		m_hdl = 0;
		m_context = ctx;
        // identityHashCode ignores any hashCode override and stays fixed for the object's life,
        // but it is not guaranteed unique.
        m_hashcode = System.identityHashCode(this);
	}

	public boolean init() {
		// Passes this player to the native side while creating it; a zero handle means creation
		// failed.
		m_hdl = player_create(this);
		return (m_hdl != 0);
	}

	public void uninit() {
		// The guard makes a second uninit, or one called before init, a no-op.
		if (m_hdl != 0) {
			player_destroy(m_hdl);
			m_hdl = 0;
		}
	}

	public boolean openFile(String path) {
		assert m_hdl != 0;
		assert path != null;

		// An open request made while a connection is in progress is refused, not queued.
		if (isConnecting()) return false;

        return player_open_file(m_hdl, path);
	}

    public boolean openUrl(String url) {
        assert m_hdl != 0;
        assert url != null;

        if (isConnecting()) return false;

        return player_open_url(m_hdl, url);
    }

    public void openAsync(String url) {
        assert m_hdl != 0;
        assert url != null;

        if(isConnecting()) return;

        boolean is_file = !url.contains("://") || URLUtil.isFileUrl(url);
        // The open runs off the calling thread and its result is discarded, so callers must check
        // the outcome another way, such as isOpen.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                Boolean b;
                try {
                    b = is_file ? openFile(url) : openUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {

            }
        };

        // A null varargs array is enough because doInBackground ignores its parameters.
        task.execute((Void[])null);
    }

	public boolean isOpen() {
		assert m_hdl != 0;

		return player_is_open(m_hdl);
	}

	public void close() {
		assert m_hdl != 0;

		player_close(m_hdl);
	}

	public boolean start(double startTime) {
		assert m_hdl != 0;

		return player_start(m_hdl, startTime);
	}

	public void stop() {
		assert m_hdl != 0;

		// Repeats the abort every 50 ms until no connection is in progress, so player_stop never
		// runs during a connect; this blocks the calling thread meanwhile.
		while (isConnecting()){
            abortConnecting();
            SystemClock.sleep(50);
        }
		player_stop(m_hdl);
	}

    public boolean isRunning() {
        assert m_hdl != 0;

        return player_is_running(m_hdl);
    }


	public void pause() {
		assert m_hdl != 0;

		player_pause(m_hdl);
	}

	public void resume() {
		assert m_hdl != 0;

		player_resume(m_hdl);
	}

	public boolean isPaused() {
		assert m_hdl != 0;

		return player_is_paused(m_hdl);
	}

	public double duration() {
		assert m_hdl != 0;

		// Returns 0 when nothing is open, without asking the native side.
		if (!isOpen()) return 0;
		return player_get_duration(m_hdl);
	}

    public double currentDuration() {
        assert m_hdl != 0;

        if (!isOpen()) return 0;
        return player_current_duration(m_hdl);
    }

	public boolean isSeekable() {
		assert m_hdl != 0;

		return isOpen() ? player_is_seekable(m_hdl) : false;
	}

	/**
	 * timeRate is a fraction of the duration: -0.2 becomes 0, 1.5 becomes 0.99, and 0.5 is kept;
	 * nothing happens if no media is open.
	 */
	public void seek(double timeRate) {
		assert m_hdl != 0;

		if (timeRate < 0.0) timeRate = 0;
		if (timeRate > 1.0) timeRate = 0.99;

		if (isOpen()) player_seek(m_hdl, timeRate);
	}

	public boolean isConnecting() {
		assert m_hdl != 0;

		return player_is_connecting(m_hdl);
	}

	public void abortConnecting() {
		assert m_hdl != 0;

		player_abort_connecting(m_hdl);
	}

	public double getBufferedTime() {
		assert m_hdl != 0;

		return player_get_buffered_time(m_hdl);
	}

	public int getBufferedSize() {
		assert m_hdl != 0;

		return player_get_buffered_size(m_hdl);
	}

	/**
	 * Every native entry point is static and takes the handle explicitly, except player_create,
	 * which takes the player object instead.
	 */
	private static native long player_create(sAudioPlayer self);
	private static native void player_destroy(long hdl);

	private static native boolean player_open_file(long hdl, String path);
    private static native boolean player_open_url(long hdl, String url);
	private static native boolean player_is_open(long hdl);
    private static native void player_close(long hdl);

    private static native boolean player_start(long hdl, double startTime);
	private static native void player_stop(long hdl);
    private static native boolean player_is_running(long hdl);
    private static native void player_pause(long hdl);
    private static native void player_resume(long hdl);
    private static native boolean player_is_paused(long hdl);

    private static native double player_get_duration(long hdl);
    private static native double player_current_duration(long hdl);
    private static native boolean player_is_seekable(long hdl);
    private static native void player_seek(long hdl, double timeRate);

    private static native boolean player_is_connecting(long hdl);
    private static native void player_abort_connecting(long hdl);

    private static native double player_get_buffered_time(long hdl);
    private static native int player_get_buffered_size(long hdl);
}
