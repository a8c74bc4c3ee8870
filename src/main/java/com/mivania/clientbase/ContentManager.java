/*
 * Holds the parsed content index and answers lookups against it, announcing finished background
 * work through local broadcasts. load reads the cached index file on a background task and, if
 * that fails, calls asyncRefresh, which fetches the index over HTTP, runs it through sAudio,
 * parses the JSON into nested Maps and caches the raw bytes. Both paths store the whole index in
 * m_indexObject and its top-level items in m_rootItems. The path, URL and credential lookups read
 * m_indexObject, so a load or refresh must have succeeded before they are called. Cover images
 * come from a disk cache; on a miss they are downloaded in the background and announced by
 * broadcast.
 */
package com.mivania.clientbase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivania.saudio.sAudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reached through getInstance; the package-private constructor keeps other packages from building
 * separate instances.
 */
public class ContentManager {

    /**
     * These three values travel as the "name" extra of broadcasts whose action is Common.NOTI_TAG,
     * so receivers tell the notices apart by that extra.
     */
    public static final String NOTI_CONTENT_LOAD_DONE = "NOTI_CONTENT_LOAD_DONE";
    public static final String NOTI_CONTENT_UPDATE_DONE = "NOTI_CONTENT_UPDATE_DONE";
    public static final String NOTI_CONTENT_LOADIMAGE_DONE = "NOTI_CONTENT_LOADIMAGE_DONE";

    /**
     * Whole parsed index as nested Maps and Lists; replaced only after a candidate index also
     * yields non-empty root items.
     */
    private Map m_indexObject = null;
    /**
     * Entries of the index's content.items list, kept in sync with m_indexObject.
     */
    private Map[] m_rootItems = null;
    /**
     * Set while a refresh task runs and cleared in its onPostExecute, so concurrent asyncRefresh
     * calls are dropped.
     */
    private boolean m_is_updating = false;
    /**
     * Rotation counter shared by itemRtmpURL and itemHttpUrl, so a call to either advances the
     * server choice of both.
     */
    private int m_index_count = 0;

    ContentManager() { }
    
    Map[] getRootItems() { return m_rootItems; }
    boolean isUpdating() { return m_is_updating; }

    ////////////////////////////////////////////////////////////////////////////

    public Bitmap queryImageFromUrl(String url) {
        // Returns a cached, downscaled bitmap if one exists; otherwise returns null at once and
        // starts a download whose success is announced with NOTI_CONTENT_LOADIMAGE_DONE and the
        // same url, so the caller can ask again.
        assert(url != null);

        Bitmap result = null;

        String coverDir = Common.Default.getCoverCachePath();
        File tmpf = new File(coverDir);
        if (!tmpf.exists()) {
            tmpf.mkdirs();
        }

        int last_question = url.lastIndexOf('?');
        if (last_question < 0)
            last_question = url.length();
        String image_name = url.substring(url.lastIndexOf('/') + 1, last_question);
        final String image_path = coverDir + "/" + image_name;

        File f = new File(image_path);
        if (f.exists()) {
            // Target size scales with device memory from the 160x200 base: under 0.5 GB gives
            // 40x50, 0.5 to under 1 GB gives 80x100, 1 to 1.5 GB keeps 160x200, above 1.5 up to 3
            // GB gives 320x400, above 3 GB gives 480x600.
            int need_width = 160;
            int need_height = 200;

            double total_gb = Common.Memory.getTotalMemory() / 1024.0 / 1024.0 / 1024.0;
            if (total_gb < 0.5) {
                need_width /= 4;
                need_height /= 4;
            }
            if (total_gb < 1.0 && total_gb >= 0.5) {
                need_width /= 2;
                need_height /= 2;
            }
            if (total_gb > 1.5 && total_gb <= 3.0) {
                need_width *= 2;
                need_height *= 2;
            }
            if (total_gb > 3.0) {
                need_width *= 3;
                need_height *= 3;
            }
            // If the cached file cannot be decoded, control falls through to download it again and
            // overwrite it.
            result = Common.Image.loadBitmapFromFile(image_path, need_width, need_height);
            if (result != null)
                return result;
        }

        // Kept for onPostExecute so the broadcast carries the URL exactly as the caller passed it,
        // not the encoded form.
        final String urlbak = url;
        AsyncTask<String, Void, Boolean > task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... urls) {

                String url = urls[0];
                Boolean b = Boolean.FALSE;
                try {
                    Uri.parse(url);
                    // Escapes characters outside the given allowed set while leaving URL
                    // separators and existing percent escapes intact, so an already valid URL
                    // passes through unchanged.
                    String encoded_url = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
                    InputStream in = new URL(encoded_url).openStream();
                    Bitmap img = BitmapFactory.decodeStream(in);
                    in.close();
                    if (img != null) {
                        // Stored as lossless PNG at image_path regardless of the source format;
                        // the file name keeps the original extension.
                        FileOutputStream out = new FileOutputStream(image_path);
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        b = Boolean.TRUE;
                    } else {
                        b = Boolean.FALSE;
                    }
                } catch (Exception e) {
                    Common.Debug.e(e.getMessage());
                    e.printStackTrace();
                    b = Boolean.FALSE;
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Nothing is broadcast on failure, so a caller waiting for the image gets no
                // notice that the download failed.
                if (result) {
                    Intent intent = new Intent();
                    intent.setAction(Common.NOTI_TAG);
                    intent.putExtra("name", NOTI_CONTENT_LOADIMAGE_DONE);
                    intent.putExtra("url", urlbak);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
                    lbm.sendBroadcast(intent);
                }
            }
        };

        task.execute(url);

        // Always null here: a cache hit has already returned above.
        return result;

    }

    public Bitmap queryImageFromFile(String path) {
        assert(path != null);

        // Decodes at full size, unlike the cache path in queryImageFromUrl, which scales to a
        // memory-based target.
        Bitmap bmp = BitmapFactory.decodeFile(path);

        return bmp;
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean itemIsDownloaded(Map item) {
        assert(item != null);
        // Download state is owned by DownloadManager; this class only translates the status into a
        // boolean.
        return DownloadManager.getInstance().fileStatus(item) == DownloadManager.TaskStatus.DOWNLOADED_T;
    }

    public String itemLocalPath(Map item) {
        assert(item != null);

        return DownloadManager.getInstance().filePath(item);
    }

    ////////////////////////////////////////////////////////////////////////////

    protected boolean itemIsFolder(Map dict) {
        // An item counts as a folder only when its "items" value is a List; a missing or non-list
        // value means a leaf.
        if (dict == null)
            return false;

        Object items = dict.get("items");
        if (items == null)
            return false;
        if (items instanceof List)
            return true;
        return false;
    }

    protected Map findItemFromParent(Map dict, String name) {
        assert(dict != null);
        assert(name != null);

        List items = (List)dict.get("items");
        if (items == null)
            return null;

        // Linear scan returning the first child whose "name" matches; every child is expected to
        // be a Map with a String name.
        for (Object obj : items) {
            Map map = (Map)obj;
            String str = (String) map.get("name");
            if (str.equals(name))
                return map;
        }
        return null;
    }

    public Map queryMediaPath(String path) {
        assert(path != null);

        // Empty segments are dropped, so "/a//b/" walks "a" then "b"; a path with no segments
        // never enters the walk and yields null.
        String[] component = path.split("/");
        List<String> paths = new ArrayList<String>();
        for (int idx = 0; idx < component.length; ++idx) {
            String str = component[idx];
            if (str != null && str.length() > 0) {
                paths.add(str);
            }
        }

        // Needs m_indexObject to be set by a prior load or refresh; the walk starts at the index's
        // "content" map.
        Map parent = (Map)m_indexObject.get("content");
        if (parent == null)
            return null;

        // Each segment is looked up among the current parent's children; every segment before the
        // last must resolve to a folder, while the last may be a folder or a leaf.
        for (int idx = 0; idx < paths.size(); ++idx) {
            String str = paths.get(idx);

            parent = findItemFromParent(parent, str);
            if (parent == null)
                return null;

            if (idx == paths.size() - 1)
                return parent;

            if (!itemIsFolder(parent))
                return null;
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////

    public String itemRtmpURL(Map item) {
        // Builds a streaming URL as server base plus the item's relativePath; returns an empty
        // string when the rtmp section, a server or the relativePath is missing.
        assert(item != null);

        String rtmpUrl = null;
        Map map  = (Map) m_indexObject.get("rtmp");
        if (map == null)
            return "";

        // rotate through the server list on each call
        List rtmpUrls = (List)map.get("urls");
        // With a "urls" list of three servers and m_index_count at 4, index 4 % 3 = 1 is chosen
        // and the counter moves to 5.
        if (rtmpUrls != null && rtmpUrls instanceof List && rtmpUrls.size() > 0) {
            Object arr[] = rtmpUrls.toArray();
            rtmpUrl = (String)arr[m_index_count % rtmpUrls.size()];
            m_index_count++;
        }

        // The single "url" entry serves as the fallback when no server list is present or the
        // chosen entry is null.
        if (rtmpUrl == null || !(rtmpUrl instanceof String)) {
            rtmpUrl = (String)map.get("url");
        }
        if (rtmpUrl == null || !(rtmpUrl instanceof String))
            return "";

        String relativePath = (String)item.get("relativePath");
        if (relativePath == null)
            return "";

        // Common.Str.FixPathEnd is applied before concatenation so the base and the relative path
        // join into one path.
        rtmpUrl = Common.Str.FixPathEnd(rtmpUrl);
        return rtmpUrl + relativePath;
    }

    public String itemHttpUrl(Map item) {
        // Same rotation and fallback as itemRtmpURL, but reading the "down" section and sharing
        // the same counter.
        assert(item != null);

        String httpUrl = null;
        Map map  = (Map) m_indexObject.get("down");
        if (map == null)
            return "";

        // rotate through the server list on each call
        List httpurls = (List)map.get("urls");
        if (httpurls != null && httpurls instanceof List && httpurls.size() > 0) {
            Object arr[] = httpurls.toArray();
            httpUrl = (String)arr[m_index_count % httpurls.size()];
            m_index_count++;
        }

        if (httpUrl == null || !(httpUrl instanceof String)) {
            httpUrl = (String)map.get("url");
        }
        if (httpUrl == null || !(httpUrl instanceof String))
            return "";

        String relativePath = (String)item.get("relativePath");
        if (relativePath == null)
            return "";

        httpUrl = Common.Str.FixPathEnd(httpUrl);
        return httpUrl + relativePath;
    }

    public String itemHttpUserName() {
        // Credentials come from the same "down" section that itemHttpUrl builds URLs from; null
        // when that section is absent.
        Map map  = (Map) m_indexObject.get("down");
        if (map == null)
            return null;

        String user = (String)map.get("user");
        return user;
    }

    public String itemHttpPassword() {
        Map map  = (Map) m_indexObject.get("down");
        if (map == null)
            return null;

        String pwd = (String)map.get("pwd");
        return pwd;
    }

    ////////////////////////////////////////////////////////////////////////////

    public void asyncRefresh() {

        // Only one refresh runs at a time; a call during a refresh gets no broadcast of its own
        // and relies on the running one's notice.
        if (isUpdating())
            return;

        String url = Common.getInstance().getIndexURL();

        // Set before the task starts so the guard above holds from this point on.
        m_is_updating = true;

        AsyncTask<Void, Void, Map > task = new AsyncTask<Void, Void, Map>() {
            @Override
            protected Map doInBackground(Void... v) {

                Map map = null;

                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .url(url)
                            .build();
                    Response response = client.newCall(request).execute();

                    // The undecoded bytes are kept because they are what gets cached, in the same
                    // form loadContentFromFile expects.
                    byte[] org_data = response.body().bytes();
                    if (org_data == null)
                        return null;

                    // Same decode order as loadContentFromFile: sAudio.decryptNetData first, then
                    // gzip only when Common reports the index as compressed.
                    byte[] dec_data = sAudio.decryptNetData(org_data);
                    if (dec_data == null)
                        return null;
                    if (Common.getInstance().indexDataIsCompressed()) {
                        dec_data = sAudio.uncompressGZIP(dec_data);
                    }

                    String jsonStr = new String(dec_data);
                    map = loadContentFromString(jsonStr);
                    // The cache file is written only after the bytes parse into a Map, so a
                    // response that fails to decode never replaces the cached index.
                    if (map == null)
                        return null;

                    // ok, dec data is all right
                    Common.FileUtil.saveContentToFile(Common.Default.getIndexDataPath(), org_data, true);
                } catch (Exception e) {
                    // Any network, decode or write failure ends as a null map, which onPostExecute
                    // reports as status false.
                    map = null;
                }

                return map;
            }

            protected void onProgressUpdate(Integer... progress) {
            }

            @Override
            protected void onPostExecute(Map idx_obj) {

                if (idx_obj != null) {

                    // A parsed index without root items is discarded, keeping the current index,
                    // and this branch clears the flag and returns without sending an update
                    // broadcast.
                    Map[] rootItems = getRootItemsFromIndexObject(idx_obj);
                    if (rootItems == null) {
                        Common.Debug.w("invalid index object");
                        m_is_updating = false;
                        return;
                    }

                    // Assigned in onPostExecute, on the main thread, so readers there never see
                    // the index half-replaced.
                    m_indexObject = idx_obj;
                    m_rootItems = rootItems;

                    // update done
                    Intent intent = new Intent();
                    intent.setAction(Common.NOTI_TAG);
                    intent.putExtra("name", NOTI_CONTENT_UPDATE_DONE);
                    intent.putExtra("status", true);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
                    lbm.sendBroadcast(intent);
                } else {

                    // update done
                    Intent intent = new Intent();
                    intent.setAction(Common.NOTI_TAG);
                    intent.putExtra("name", NOTI_CONTENT_UPDATE_DONE);
                    intent.putExtra("status", false);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
                    lbm.sendBroadcast(intent);
                }
                // Cleared on both the success and the failure branch so a later refresh can start.
                m_is_updating = false;
            }
        };

        task.execute();
    }

    protected Map loadContentFromFile(String path) {

        Map map = null;
        assert(path != null);

        // Returns null if the file cannot be read, the decode step yields null, or the JSON does
        // not parse to an object.
        byte[] data = Common.FileUtil.loadContentFromFile(path);
        if (data != null) {

            data = sAudio.decryptNetData(data);
            if (data != null) {

                if (Common.getInstance().indexDataIsCompressed()) {
                    data = sAudio.uncompressGZIP(data);
                }
                String jsonStr = new String(data);

                map = loadContentFromString(jsonStr);
            }
        }

        return map;
    }

    protected Map loadContentFromString(String jsonStr) {
        Map map = null;
        try {
            JsonElement jelement = new JsonParser().parse(jsonStr);
            JsonObject jobject = jelement.getAsJsonObject();

            // Parse errors, including JSON whose top level is not an object, are caught here and
            // produce null.
            map = Common.Json.toMap(jobject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    protected Map[] getRootItemsFromIndexObject(Map idx_obj) {
        assert(idx_obj != null);
        if (idx_obj == null) {
            Common.Debug.w("invalid idx_obj");
            return null;
        }

        if (idx_obj.get("content") == null)
            return null;

        Map content = (Map)idx_obj.get("content");
        if (content == null)
            return null;

        List items = (List)content.get("items");
        // An empty root list counts as invalid, so load and refresh both reject an index with no
        // top-level items.
        if (items == null || items.size() == 0)
            return null;

        // Copies the list into an array in iteration order; every element is cast to Map.
        Map[] rootItems = new Map[items.size()];
        int i = 0;
        Iterator itemsIterator = items.iterator();
        while (itemsIterator.hasNext()) {
            Object obj = itemsIterator.next();
            Map dictItem = (Map)obj;
            rootItems[i] = dictItem;
            i++;
        }

        return rootItems;
    }

    protected boolean loadAndSetupFromContentFile(String path) {
        boolean ok = false;

        try {
            // State is replaced only when the index parses and has root items; otherwise the
            // current fields stay as they are and false is returned.
            Map idx_obj = loadContentFromFile(path);
            if (idx_obj != null) {

                Map[] rootItems = getRootItemsFromIndexObject(idx_obj);
                if (rootItems != null) {
                    // setup rootItems
                    m_indexObject = idx_obj;
                    m_rootItems = rootItems;
                    ok = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok;
    }

    public boolean load(Activity main_act) {

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... urls) {

                Boolean b = Boolean.FALSE;

                // Runs on the background thread, so loadAndSetupFromContentFile assigns
                // m_indexObject and m_rootItems off the main thread here.
                String indexPath = Common.Default.getIndexDataPath();
                Common.Debug.m(indexPath);
                // On failure the file at that path is deleted, the path is requested from
                // Common.Default again and loaded once more; the second attempt decides the
                // result.
                if (!loadAndSetupFromContentFile(indexPath)) {
                    // remove the invalid index file
                    File f = new File(indexPath);
                    f.delete();

                    indexPath = Common.Default.getIndexDataPath();
                    b = loadAndSetupFromContentFile(indexPath);

                } else {
                    b = Boolean.TRUE;
                }

                return b;

            }

            @Override
            protected void onPostExecute(Boolean result) {
                // When no usable cached index exists, a network refresh starts and its
                // NOTI_CONTENT_UPDATE_DONE broadcast replaces the load notice.
                if (!result) {
                    ContentManager.this.asyncRefresh();
                } else {
                    // ok, content loaded
                    Intent intent = new Intent();
                    intent.setAction(Common.NOTI_TAG);
                    intent.putExtra("name", NOTI_CONTENT_LOAD_DONE);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
                    lbm.sendBroadcast(intent);
                }
            }
        };

        task.execute();

        // Always true; the real outcome arrives later as NOTI_CONTENT_LOAD_DONE or, after a
        // fallback refresh, NOTI_CONTENT_UPDATE_DONE.
        return true;
    }

    public boolean save() {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////

    private static ContentManager m_instance = null;
    public static ContentManager getInstance() {
        // The instance is created on first call and the same one is returned afterwards.
        if (m_instance == null) {
            m_instance = new ContentManager();
        }
        return m_instance;
    }
}
