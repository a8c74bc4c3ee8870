/*
 * Java front end for the native "sAudio" library, which the static block loads when the class is
 * first initialized. The lazily created singleton calls native init when it is constructed, and
 * dispose calls native uninit. It holds the Context that createPlayer needs. It also exposes
 * static native helpers for AES-CBC encryption and decryption, GZIP compression and decompression,
 * and decryptNetData, plus a nested Log that writes to the Android log under a fixed tag.
 */
package com.mivania.saudio;

import android.content.Context;

public class sAudio {

	private static sAudio m_instance;
    private Context m_context = null;

	private sAudio() {
        sAudio.init();
	}

    public void dispose() {
        sAudio.uninit();
    }

    public void setContext(Context ctx) { this.m_context = ctx; }

    public Context getContext() { return this.m_context; }

    /**
     * Returns null until setContext has supplied a context; each call builds a new player that
     * still needs init() before use.
     */
    public sAudioPlayer createPlayer() { return this.m_context == null ? null : new sAudioPlayer(this.m_context); }

	/**
	 * The first call constructs the instance and so runs native init; dispose does not clear it,
	 * so later calls return the same object without re-running init.
	 */
	public static sAudio getInstance() {

		if (m_instance == null) {
			m_instance = new sAudio();
		}

		return m_instance;
	}

	public static native void init();
    public static native void uninit();

    public static native byte[] decrypt_AES_CBC(byte[] in, byte[] key);
    public static native byte[] crypt_AES_CBC(byte[] in, byte[] key);

	public static native byte[] uncompressGZIP(byte[] in);
    public static native byte[] compressGZIP(byte[] in);

    public static native byte[] decryptNetData(byte[] in);

    /**
     * logger
     */
    static public class Log{
        private static Log instance;
        private static String TAG = "com.mivania.saudio-TAG";

        private Log(){

        }

        public Log getInstance(){
            if(instance == null){
                instance = new Log();
            }
            return instance;
        }

        /**
         * DEBUG messages are dropped; MESSAGE goes to info, WARNING to warn, and ERROR or any
         * other level to error.
         */
        public static void log(Level level, String msg){
            switch (level){
                case DEBUG:
                    break;
                case MESSAGE:
                    android.util.Log.i(TAG, msg);
                    break;
                case WARNING:
                    android.util.Log.w(TAG, msg);
                    break;
                case ERROR:
                default:
                    android.util.Log.e(TAG, msg);
                    break;
            }
        }

        public enum Level {
            DEBUG,
            MESSAGE,
            WARNING,
            ERROR
        }
    }


	static {
		// Runs at class initialization, so the native methods are bound before getInstance or any
		// static helper can be called.
		System.loadLibrary("sAudio");
	}

}
