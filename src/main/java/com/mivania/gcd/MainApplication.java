/*
 * Sets up the shared Common singleton when the process starts. It reads the UMENGAPPKEY, HOMEPATH,
 * INDEXURL, ADINFOURL and COMPRESSED manifest meta-data and passes them to Common, together with
 * the build's channel and ad-info constants. It also gives Common a blank placeholder bitmap and
 * the bytes of the bundled raw index resource. getInstance exposes the application object that
 * onCreate records.
 */
package com.mivania.gcd;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.mivania.clientbase.Common;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class MainApplication extends Application {

	private static MainApplication m_instance;

	@Override
	public void onCreate() {
		super.onCreate();

		// Recorded first, so getInstance returns this object even when the meta-data loading below
		// fails.
		m_instance = this;

		Common cm = Common.getInstance();

		String UMENGKEY, HOMEPATH, INDEXURL;
		String ADINFOURL;
		boolean COMPRESSED;
		//load metadata from AndroidManifest
		try {
			// Derived from the package name, e.g. "com.mivania.gcd.TAG", and set before the
			// metadata lookup that may throw.
			Common.NOTI_TAG = getPackageName() + ".TAG";
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			UMENGKEY = metaData.getString("UMENGAPPKEY");
			HOMEPATH = metaData.getString("HOMEPATH");
			INDEXURL = metaData.getString("INDEXURL");
			ADINFOURL= metaData.getString("ADINFOURL");
			// Bundle.getBoolean yields false when the key is absent.
			COMPRESSED = metaData.getBoolean("COMPRESSED");
			cm.setUmengKey(UMENGKEY);
			cm.setHomePath(HOMEPATH);
			cm.setIndexURL(INDEXURL);
            cm.setChannelID(BuildConfig.ChannelID);
			cm.setADInfo(BuildConfig.ADInfo);
			cm.setADInfoURL(ADINFOURL);

			// A single transparent pixel is handed to Common as the no-cover image.
			Bitmap nocover = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			cm.setImageNoCover(nocover);


			InputStream in_s = getResources().openRawResource(R.raw.index);
			try {
				// The whole resource is read in one call into an array sized from available().
				int avil = in_s.available();
				byte[] data = new byte[avil];
				BufferedInputStream buf = new BufferedInputStream(in_s);
				buf.read(data, 0, avil);
				buf.close();
				cm.setIndexData(data, COMPRESSED);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {

	}



	/**
	 * Returns null until onCreate has run.
	 */
	public static MainApplication getInstance()
	{
		return m_instance;
	}

}
