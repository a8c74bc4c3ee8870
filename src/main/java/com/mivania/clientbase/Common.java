/*
 * Holds app-wide settings in one lazily created instance, and groups static helpers for logging,
 * strings, storage paths, bitmaps, screen size, a fragment stack, memory, files and JSON. Callers
 * fill in the settings through the setters, context first, because most helpers reach the system
 * through getInstance().getContext(). The storage helpers build a folder tree under the home path
 * set by setHomePath. getIndexDataPath seeds a cached index file from the bytes given to
 * setIndexData. The inner PowerManager and AudioManager read the outer context, so they can only
 * be made after setContext.
 */
package com.mivania.clientbase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Common {
	public static String NOTI_TAG = "";
	
	/**
	 * Made on the first getInstance call; the private constructor makes every caller share this
	 * one object.
	 */
	private static Common m_instance = null;
	private Context m_context = null;
	/**
	 * Counter behind getUniqueID; starts at 0 and only grows.
	 */
	private AtomicInteger m_uni_id = new AtomicInteger(0);	
	/**
	 * Wrapper made lazily by getPowerManager and then reused.
	 */
	private PowerManager m_pm = null;
	/**
	 * Lazy focus wrapper; not the same as the inner class's own m_am, which holds the system
	 * service.
	 */
	private AudioManager m_am = null;
	private String m_channel_id = "";
	private String m_adinfo = "";
	private String m_UMENGKEY = "";
	private String m_HOMEPATH = "";
	private String m_INDEXURL = "";
	/**
	 * Default index bytes that getIndexDataPath writes to disk when no usable cached file exists;
	 * the compressed flag beside them is only stored and returned.
	 */
	private byte[] m_indexDefaultData;
	private boolean m_isCompressed = false;
	private Bitmap m_noCoverBitmap;
	private String m_adinfoURL = "";
	
	public void setADInfoURL(String url) {
		m_adinfoURL = url;
	}
	
	public String getADInfoURL() {
		return m_adinfoURL;
	}
	
	/**
	 * Keeps the array reference as given. If it is still null when getIndexDataPath seeds the
	 * file, the file has already been created, so an empty index file is left, and later calls
	 * keep it as it is.
	 */
	public void setIndexData(byte[] data, boolean is_compressed) {
		m_indexDefaultData = data;
		m_isCompressed = is_compressed;
	}
	
	public byte[] getIndexData() {
		return m_indexDefaultData;
	}
	
	public boolean indexDataIsCompressed() {
		return m_isCompressed;
	}
	
	public void setUmengKey(String key) {
		m_UMENGKEY = key;
	}
	
	public String getUmengKey() {
		return m_UMENGKEY;
	}
	
	public void setHomePath(String path) {
		m_HOMEPATH = path;
	}
	
	public String getHomePath() {
		return m_HOMEPATH;
	}
	
	public void setIndexURL(String url) {
		m_INDEXURL = url;
	}
	
	public String getIndexURL() {
		return m_INDEXURL;
	}
	
	public Bitmap getImageNoCover() {
		return m_noCoverBitmap;
	}
	
	public void setImageNoCover(Bitmap nocover) {
		m_noCoverBitmap = nocover;
	}
	
	public void setChannelID(String cid) {
		m_channel_id = cid;
	}
	
	public String getChannelID() {
		return m_channel_id;
	}
	
	public void setADInfo(String info) {
		m_adinfo = info;
	}
	
	public String getADInfo() {
		return m_adinfo;
	}
	
	public void setContext(Context ctx) {
		m_context = ctx;
	}
	
	public Context getContext() {
		return m_context;
	}
	
	/**
	 * getAndIncrement is atomic, so concurrent callers get distinct values: the first call returns
	 * 0, the next 1.
	 */
	public int getUniqueID() {
		int ret = m_uni_id.getAndIncrement();
		return ret;
	}
	
	/**
	 * Uses the next unique id, so the third call overall returns "2-tag".
	 */
	public String getUniqueTag() {
		int r = getUniqueID();
		return String.valueOf(r)+ "-tag";
	}
	
	/**
	 * Reads the manifest meta-data bundle of this package. Returns null when the package has none
	 * or the lookup throws, which includes the case where no context was set.
	 */
	public Bundle getMetaData() {
		Bundle bundle = null;		
        try {
        	ApplicationInfo appInfo = m_context.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                bundle = appInfo.metaData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
	}
	
	/**
	 * Looks up this package's versionName through the singleton's package name, so setContext must
	 * have run.
	 */
	public String getVersion() { 
		PackageInfo pi = null;
		try {
			pi = m_context.getPackageManager().getPackageInfo(getInstance().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		return pi.versionName;
	} 
	
	/**
	 * Returns "" instead of throwing when no context is set yet.
	 */
	public String getPackageName() { 
		return m_context == null ? "" : m_context.getPackageName();
	}
	
	/**
	 * Sends the event's display string as the analytics id, for example PLAY is sent as "Play",
	 * together with the given attribute map.
	 */
	public static void logEvent(Common.UMENGEvent event_id, Map attr) {
		MobclickAgent.onEvent(getInstance().getContext(), event_id.toString(), attr);
	}
	
	
	/**
	 * Inner, not static, so it uses the outer m_context. Keeps a partial wake lock and a Wi-Fi
	 * lock held while any caller holds a pairing of acquire and release.
	 */
	public class PowerManager {
		private android.os.PowerManager.WakeLock m_wakeLock = null;
		private WifiManager.WifiLock m_wifiLock = null;
		private int m_lockCount = 0;
		
		public PowerManager() {
			android.os.PowerManager pm =
	                (android.os.PowerManager) m_context.getSystemService(Context.POWER_SERVICE);

			m_wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK,
	                "PlayerService.WakeLock.tag");
			
	        // Without reference counting, one system release frees the lock however often it was
	        // acquired, so nesting is tracked in m_lockCount instead.
	        m_wakeLock.setReferenceCounted(false);
	        
	        WifiManager wm =
	                (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);

			m_wifiLock = wm.createWifiLock("PlayerService.WifiLock.tag");
			
			m_wifiLock.setReferenceCounted(false);
		}
		
		/**
		 * Only the first acquire, with the count at 0, takes both system locks. Later calls just
		 * add one, so acquire, acquire leaves the count at 2 and each lock taken once.
		 */
		public void acquire() {
			synchronized (this) {
				if (m_lockCount <= 0) {
					m_wakeLock.acquire();
					m_wifiLock.acquire();
					m_lockCount = 1;
				}
				else {
					m_lockCount++;
				}
			}
		}
		
		/**
		 * Surplus releases at count 0 are ignored. With a count of 2, release leaves the locks
		 * held at 1, and the next release frees both at 0.
		 */
		public void release() {
			synchronized (this) {
				if (m_lockCount <= 0) {
					m_lockCount = 0;
				}
				else {
					m_lockCount--;
					if (m_lockCount == 0) {
						m_wakeLock.release();
						m_wifiLock.release();
					}
				}
			}
		}
	}
	
	/**
	 * Builds the wrapper on first use; the constructor fetches system services, so the context
	 * must be set before this call.
	 */
	public PowerManager getPowerManager() {
		if (m_pm == null) {
			m_pm = new PowerManager();
		}
		return m_pm;
	}
	
	/**
	 * Tracks whether this app holds audio focus on the music stream. m_isHeld changes on acquire
	 * and release, and also when the system calls the focus listener.
	 */
	public class AudioManager {
		private android.media.AudioManager m_am = null;
		private android.media.AudioManager.OnAudioFocusChangeListener m_focusListener = null;
		private boolean m_isHeld = false;
		
		public AudioManager() { 
			m_am = (android.media.AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
			m_isHeld = false;
			
			// Gain sets the flag, and each of the three loss kinds clears it. Any other code
			// leaves it unchanged.
			m_focusListener = 
					new android.media.AudioManager.OnAudioFocusChangeListener() {
					    @Override
					    public void onAudioFocusChange(int focusChange) {
					        switch (focusChange) {
					            case android.media.AudioManager.AUDIOFOCUS_GAIN: {
					            	m_isHeld = true;
					                break;
					            }
					            case android.media.AudioManager.AUDIOFOCUS_LOSS: {
					            	m_isHeld = false;					                
					                break;
					            }
					            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
					            	m_isHeld = false;					                
					            	break;
					            }
					            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
					            	m_isHeld = false;					                
					            	break;
					            }
					        }
					    }
					};
		}

		
		public boolean isHeld() {
			return m_isHeld;
		}
		
		/**
		 * Asks for lasting focus. Returns true only when the request is granted; on refusal
		 * m_isHeld is left as it was.
		 */
		public boolean acquire() {
			int result = m_am.requestAudioFocus(m_focusListener, android.media.AudioManager.STREAM_MUSIC,
					android.media.AudioManager.AUDIOFOCUS_GAIN);
			
			if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				m_isHeld = true;
			}
			else {
				return false;
			}
			return true;
		}
		
		/**
		 * Passes the same listener instance used in requestAudioFocus, which is how the system
		 * matches the request being abandoned.
		 */
		public void release() {
			m_am.abandonAudioFocus(m_focusListener);
			m_isHeld = false;
		}
	}
	
	public AudioManager getAudioManager() {
		if (m_am == null) {
			m_am  = new AudioManager();
		}
		return m_am;
	}
	
	
	
	/**
	 * Logs under one fixed tag, with a log priority chosen by Level.
	 */
	public static class Debug {
        public enum Level {
            DEBUG,
            MESSAGE,
            WARNING,
            ERROR
        }
        
        private static final String LOG_TAG = "com.mivania.clientbase-TAG";
        
        /**
         * DEBUG messages are dropped, and ERROR reaches the default branch and logs with Log.e.
         */
        public static void log(Level level, String msg) {
        	switch (level) {
	        	case DEBUG: {
	        		break;
	        	}
	        	case WARNING: {
	        		Log.w(LOG_TAG, msg);
	        		break;
	        	}
	        	case MESSAGE: {
	        		Log.i(LOG_TAG, msg);
	        		break;
	        	}
	        	default: {
	        		Log.e(LOG_TAG, msg);
	        	}
        	}
        }
        
        /**
         * The string is formatted before the level is checked, so a format that does not match its
         * arguments throws even for DEBUG.
         */
        public static void log(Level level, String format, Object ... args) {
        	String s = String.format(format, args);
        	log(level, s);
        }
        
        public static void d(String format, Object ... args) {
        	String s = String.format(format, args);
        	log(Level.DEBUG, s);
        }
        
        public static void m(String format, Object ... args) {
        	String s = String.format(format, args);
        	log(Level.MESSAGE, s);
        }
        
        public static void w(String format, Object ... args) {
        	String s = String.format(format, args);
        	log(Level.WARNING, s);
        }
        
        public static void e(String format, Object ... args) {
        	String s = String.format(format, args);
        	log(Level.ERROR, s);
        }
        
	}
	
	public static class Str {
		public static String SafeStr(String s) {
			if (s == null) {
				return "";
			}
			return s;
		}
		
		/**
		 * "a/b" becomes "a/b/", and "a/b/" comes back unchanged. The assert runs only when
		 * assertions are on; otherwise a null throws at endsWith.
		 */
		public static String FixPathEnd(String s) {
			assert s != null;
			
			if (!s.endsWith("/")) {
				s += "/";
			}
			return s;
		}
		
		/**
		 * Example: 3725 gives hour 1, minute 125/60 = 2 and second 5, which prints "01:02:05".
		 * Hours above 99 print with more digits.
		 */
		public static String SecondsToString(long secs) {
			long hour = secs / 3600;
			long min = (secs % 3600)/ 60;
			long second = (secs % 3600) % 60;
			
			return String.format("%02d:%02d:%02d", (int) hour, (int) min, (int) second);
		}
	}
	
	public static class Default {
		/**
		 * Uses external storage, or the data directory if that is null. The home path is appended
		 * and the folder is created if missing; the result of mkdirs is not checked.
		 */
		public static String getHomeDirectory() {
			File storage = Environment.getExternalStorageDirectory();
			if (storage == null) {
				storage = Environment.getDataDirectory();
			}
			
			if (storage == null) {
				return null;
			}
			
			// build the home directory
			String homePath = getInstance().getHomePath();
			File file = new File(storage.getPath()+"/" + homePath);
			if (!file.exists()) {
				file.mkdirs();
			}
				
			return file.getPath();
		}
		
		public static String getDocumentsDirectory() {
			String homePath = getHomeDirectory();
			String path = homePath + "/Documents";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			return path;
		}
		
		/**
		 * Only the Documents folder is created through this call; the Downloads folder itself is
		 * not made here.
		 */
		public static String getDownloadsDirectory() {
			return getDocumentsDirectory() + "/Downloads";
		}
		
		public static String getLibraryDirectory() {
			String homePath = getHomeDirectory();
			String path = homePath + "/Library";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			return path;
		}
		
		public static String getCacheDirectory() {
			String homePath = getHomeDirectory();
			String path = homePath + "/Temp";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			return path;
		}
		
		/**
		 * Prefers a subfolder named after the package inside the app's cache dir. It falls back to
		 * Temp/tmp under the home folder only when getCacheDir returns null.
		 */
		public static String getTempDirectory() {
			File outputDir = getInstance().getContext().getCacheDir();
			if (outputDir == null) {
				String path = getCacheDirectory() + "/tmp";
				outputDir = new File(path);
			}
			else {
				String path  = outputDir.getPath() + "/" + getInstance().getPackageName();
				outputDir = new File(path);
			}
			
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}
			
		    return outputDir.getPath();
		}
		
		/**
		 * Returns Temp/Index/index.enc under the home folder. A cached file older than the
		 * installed package file is deleted and rewritten from getIndexData. The path is returned
		 * even if writing failed.
		 */
		public static String getIndexDataPath() {
			String cachePath = getCacheDirectory();
			String cachePathDir = cachePath + "/Index";
			String indexPath = cachePathDir + "/index.enc";
			File indexFile = new File(indexPath);
			
			try {
				if (indexFile.exists()) {		
					// drop the cached index if the package was installed after it was written
					PackageManager pm = getInstance().getContext().getPackageManager();
					String packageName = getInstance().getContext().getPackageName(); 
					ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0); 
					String appFile = appInfo.sourceDir;
					// The package file's modification time stands for the install time.
					// lastModified gives 0 for an unreadable file, and 0 is never greater, so the
					// cached index is then kept.
					long installed_time = new File(appFile).lastModified(); 
					
					long indexfile_time = indexFile.lastModified();
					if (installed_time > indexfile_time) {
						indexFile.delete();
					}
				}			
			}
			catch(Exception e ) {
				e.printStackTrace();
			}
			

			// Runs both on first use and after the stale file was deleted above.
			if (!indexFile.exists()) {
				File cacheDirFile = new File(cachePathDir);
				if (!cacheDirFile.exists()) {
					cacheDirFile.mkdirs();
				}
				
				// create index file from the default index data
				try {					
					byte[] data = getInstance().getIndexData();
					indexFile.createNewFile();
					
				    FileOutputStream out = new FileOutputStream(indexFile);
				    try {
				    	out.write(data);
				    	out.flush();
				    } finally {
				    	out.close();
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}			  
			}
			return indexPath;
		}
		
		public static String getCoverCachePath() {
			String cachePath = getCacheDirectory();
			String coverPath = cachePath + "/Cover";
			File f = new File(coverPath);
			if (!f.exists()) {
				f.mkdirs();
			}
			return coverPath;
		}
	}
	
	public static class Image {
		/**
		 * Makes a bitmap that fits the text exactly. The baseline is placed at -ascent so the
		 * tallest glyphs start at y = 0. A width of 40.3 rounds to 40 and 40.6 to 41. Empty text
		 * gives width 0, which Bitmap.createBitmap rejects.
		 */
		public static Bitmap drawText(String text, float textSize, int textColor) {
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    paint.setTextSize(textSize);
		    paint.setColor(textColor);
		    paint.setTextAlign(Paint.Align.LEFT);
		    float baseline = -paint.ascent(); // ascent() is negative
		    int width = (int) (paint.measureText(text) + 0.5f); // round
		    int height = (int) (baseline + paint.descent() + 0.5f);
		    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(image);
		    canvas.drawText(text, 0, baseline, paint);
		    
		    return image;
		}

		public static Bitmap createBitmapByColor(int width, int height, int color) {
			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			image.eraseColor(color);
			return image;
		}
		
		public static Bitmap loadBitmapByResource(Resources res, int rid) {
			return BitmapFactory.decodeResource(res, rid);
		}
		
		/**
		 * A width or height of 0 decodes at full size. Otherwise a bounds-only pass reads the
		 * size, and a power-of-two sample size is chosen. Any exception gives null.
		 */
		public static Bitmap loadBitmapFromFile(String path, int width, int height) {
			Bitmap bitmap = null;
			try {
				if (width == 0 || height == 0) {
					bitmap = BitmapFactory.decodeFile(path);
				}
				else {
					File f = new File(path);
					
					//Decode image size
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					FileInputStream fis = new FileInputStream(f);
					BitmapFactory.decodeStream(fis, null, o);
					fis.close();
					 
					//Find the correct scale value. It should be the power of 2.
					int scale = 1;
					// Doubles while the next halving still meets both targets. For 1000x800 aimed
					// at 200x200: scale 2 (500, 400), then 4 (250, 200), then it stops because 125
					// < 200, so the decode is about 250x200.
					while (o.outWidth / scale / 2 >= width && o.outHeight / scale / 2 >= height) {
						scale *= 2;
					}
					
					//Decode and scale
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					 fis = new FileInputStream(f);
					bitmap = BitmapFactory.decodeStream(fis, null, o2); 
					fis.close();
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}
	}
	
	public static class Screen {
		/**
		 * Divides pixel size by density and truncates. For example, 1080x1920 at density 3.0 gives
		 * 360x640.
		 */
		public static Point getDPResolutionSize() {
			WindowManager wm = (WindowManager) getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics ();
			display.getMetrics(outMetrics);
			
			float density  = outMetrics.density;
			float dpHeight = outMetrics.heightPixels / density;
			float dpWidth  = outMetrics.widthPixels / density;
			
			return new Point((int)dpWidth, (int)dpHeight);
		}
		
		public static Point getPixelResolutionSize() {
			WindowManager wm = (WindowManager) getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics ();
			display.getMetrics(outMetrics);
			
			return new Point(outMetrics.widthPixels, outMetrics.heightPixels);
		}
	}
	
	/**
	 * A process-wide stack of fragments. The static list is only created in the private
	 * constructor, so it exists only once getInstance has run.
	 */
	public static class FragmentTracker {
		private static ArrayList<Fragment> m_fragmentStack;
		private static FragmentTracker m_instance = null;
		
		private FragmentTracker() {
			m_fragmentStack = new ArrayList<Fragment>();
		}
		
		/**
		 * Pushing a fragment that is already present only logs a warning. The result is false in
		 * both branches, so it cannot tell a caller whether the add happened.
		 */
		public boolean push(Fragment frag) {
			if (m_fragmentStack.indexOf(frag) >= 0) {
				Debug.w("this fragment already pushed");
			}
			else {
				m_fragmentStack.add(frag);
			}
			return false;
		}
		
		/**
		 * Removes by object, not by index. Since push refuses duplicates, the top fragment occurs
		 * once, so this removes exactly the top entry.
		 */
		public Fragment pop() {
			Fragment f = last();
			if (f != null)
				m_fragmentStack.remove(f);
			return  f;
		}
		
		public Fragment last() {
			return  m_fragmentStack.isEmpty() == true ? null : m_fragmentStack.get(m_fragmentStack.size()-1);
		}
		
		public int count(){
			return m_fragmentStack.size();
		}
		
		public static FragmentTracker getInstance() {
			if (m_instance == null) {
				m_instance = new FragmentTracker();
			}
			return m_instance;
		}
	}
	
	public static class Memory {
		// reads MemTotal (in kB) from /proc/meminfo
		private static double getTotalRAM() {
		    RandomAccessFile reader = null;
		    String load = null;
		    DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
		    double totRam = 0;
		    try {
		        reader = new RandomAccessFile("/proc/meminfo", "r");
		        load = reader.readLine();

		        // Get the Number value from the string
		        Pattern p = Pattern.compile("(\\d+)");
		        Matcher m = p.matcher(load);
		        String value = "";
		        // Keeps the last run of digits on the first line, so "MemTotal: 2048000 kB" yields
		        // "2048000". If no digits match, parseDouble gets "" and throws
		        // NumberFormatException, which the IOException handler does not catch.
		        while (m.find()) {
		            value = m.group(1);
		        }
		        reader.close();

		        totRam = Double.parseDouble(value);
		    } 
		    catch (IOException ex) {
		    	totRam = 0;
		    	ex.printStackTrace();
		    }
		    return totRam;
		}
		
		/**
		 * Before Jelly Bean the kB value from /proc/meminfo is converted to bytes. For example,
		 * 2048000 kB times 1024 gives 2097152000 bytes; from Jelly Bean on, totalMem is used.
		 */
		public static long getTotalMemory() {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getInstance().getContext().getSystemService(
			        Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);

			return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
				(long)(getTotalRAM() * 1024) : mi.totalMem;
		}
		
		public static long getAvailMemory() {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getInstance().getContext().getSystemService(
			        Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			
			return mi.availMem;
		}
	}
	
	public static class FileUtil {
		/**
		 * Returns null for a missing file, an empty file and any exception. The buffer size comes
		 * from available(), and one read fills it.
		 */
		public static byte[] loadContentFromFile(String file) {
			assert file != null;
			
			byte[] return_data = null;
    	    try {
				File f = new File(file);
			    if (!f.exists()) {
			    	return_data = null;
			    	return return_data;
			    }
			    
				InputStream in_s = new FileInputStream(f);
				try {
					int avil = in_s.available();
					if (avil > 0) {
						return_data = new byte[avil];
						in_s.read(return_data, 0, avil);
					}
				} finally {
					in_s.close();
				}
    	    }
    	    catch (Exception e) {
				e.printStackTrace();
				return_data = null;
			}
    	    
    	    return return_data;
		}
		
		/**
		 * truncate deletes the file first, so the write starts fresh. Otherwise the append-mode
		 * stream adds to the end. Missing parent folders are created. A bare file name has no
		 * parent, so the NullPointerException is caught and the result is false.
		 */
		public static boolean saveContentToFile(String file, byte[] data, boolean truncate) {
			assert file != null;
			assert data != null;
			
			try {
				File f = new File(file);
				String parentPath = f.getParentFile().getPath();
				File parent_f = new File(parentPath);
				if (!parent_f.exists()) {
					parent_f.mkdirs();
				}
								
		    	if (truncate) {
		    		f.delete();
		    	}

		    	if (!f.exists()) {
		    		f.createNewFile();
		    	}
	    		
	    		FileOutputStream fo_s = new FileOutputStream(f, true);
	    		try {
	    			fo_s.write(data);
	    		} finally {
	    			fo_s.close();
	    		}
	    		return true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	public static class Json {
		/**
		 * Unwraps a number to Number, a boolean to Boolean and a string to String. Anything else
		 * is returned as the primitive itself.
		 */
		public static Object JsonPrimitiveToObject(JsonPrimitive primitive) {
			Object o = primitive;
			if (primitive.isNumber()) {
				o = primitive.getAsNumber();
			}
			else if (primitive.isBoolean()) {
				boolean v = primitive.getAsBoolean();
				o = new Boolean(v);
			}
			else if(primitive.isString()) {
				o = primitive.getAsString();
			}
			
			return o;
		}
		
		public static Map<String, Object> jsonToMap(JsonObject json) throws JSONException {
		    Map<String, Object> retMap = new HashMap<String, Object>();

		    if((Object)json != JSONObject.NULL) {
		        retMap = toMap(json);
		    }
		    return retMap;
		}

		/**
		 * Nested arrays and objects are converted recursively, so the result holds only Map, List
		 * and plain values; a JSON null becomes null.
		 */
		public static Map<String, Object> toMap(JsonObject object) throws JSONException {
		    Map<String, Object> map = new HashMap<String, Object>();

		    Iterator<Entry<String, JsonElement>> keysItr = object.entrySet().iterator();
		    while(keysItr.hasNext()) {
		    	Entry<String, JsonElement> e = keysItr.next();
		        String key = e.getKey();
		        Object value = e.getValue();
		        if(value instanceof JsonArray) {
		            value = toList((JsonArray) value);
		        }
		        else if(value instanceof JsonObject) {
		            value = toMap((JsonObject) value);
		        }
		        else if (value instanceof JsonElement) {
		        	// Gson elements are arrays, objects, nulls or primitives, so once the first
		        	// two are excluded any non-null value here is a primitive and the cast holds.
		        	value = value instanceof JsonNull ? null : JsonPrimitiveToObject((JsonPrimitive)value);
		        }
		        map.put(key, value);
		    }
		    return map;
		}

		/**
		 * Converts each element in order. JSON nulls stay as null entries, so the list keeps the
		 * array's size.
		 */
		public static List<Object> toList(JsonArray array) throws JSONException {
		    List<Object> list = new ArrayList<Object>();
		    for(int i = 0; i < array.size(); i++) {
		        Object value = array.get(i);
		        if(value instanceof JsonArray) {
		            value = toList((JsonArray) value);
		        }
		        else if(value instanceof JsonObject) {
		            value = toMap((JsonObject) value);
		        }
		        else if (value instanceof JsonElement) {
		        	value = value instanceof JsonNull ? null : JsonPrimitiveToObject((JsonPrimitive)value);
		        }
		        list.add(value);
		    }
		    return list;
		}
	}
	
	/**
	 * Analytics event ids. logEvent sends the string, not the constant's name, so editing the
	 * string changes what is reported.
	 */
	public enum UMENGEvent {
		CLICK_BANNER("ClickBannerAD"),
		CLICK_INST("ClickInstAD"),
		DOWNLOAD("Download"),
		DOWNLOAD_FAILED("DownloadFailed"),
		PLAY("Play"),
		PLAY_FAILED("PlayFailed"),
		SHOW_INSTAD("ShowInstAD"),
		LOAD_INSTAD_FAILED("LoadInstADFailed"),
		SHOW_SPLASHAD("ShowSplashAD"),
		CLICK_SPLASHAD("ClickSplashAD"),
		USING_AUTOSTOP("UsingAutoStop"),
		SHOW_VIEW("ShowView");
		
		private final String m_str;

	    private UMENGEvent(String text) {
	        this.m_str = text;
	    }

	    @Override
	    public String toString() {
	        return this.m_str;
	    }
	}
	
	/**
	 * Made lazily with no locking on first use; every static helper reaches the shared settings
	 * through this.
	 */
	public static Common getInstance() {
		if (m_instance == null) {
			m_instance = new Common();
		}
		return m_instance;
	}
	
	/**
	 * Fields start empty and the context stays null until setContext is called.
	 */
	private Common() {
		
	}
}
