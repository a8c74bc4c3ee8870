/*
 * Keeps each album's playback position in memory, keyed by the album map's "relativePath", and
 * stores the records as a JSON array in history.dat in the library folder. load parses the file
 * with Gson and adds records to the map without clearing it, and save builds the array with
 * org.json and writes it through Common.FileUtil. Callers read and update records with
 * queryAlbumHistoryRecord and setAlbumHistoryRecord, and changes reach the file only when save is
 * called.
 */
package com.mivania.clientbase;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayHistoryManager 
{
    /**
     * Keyed by relativePath; each record's own relativePath equals its key.
     */
    private Map<String, HistoryRecord> m_historyMap = new HashMap();

    private static PlayHistoryManager m_instance = null;

    public static class HistoryRecord
    {
        public String relativePath = "";
        public int index = 0;
        public double position = 0.0;
        public double duration = 0.0;

        /**
         * org.json's put throws JSONException for a NaN or infinite position or duration.
         */
        public JSONObject toJsonMap() throws JSONException
        {
            JSONObject ret = new JSONObject();

            ret.put("relativePath", relativePath);
            ret.put("index", index);
            ret.put("position", position);
            ret.put("duration", duration);
            return ret;
        }
    }

    private PlayHistoryManager()
    {

    }

    /**
     * Returns true whenever the file parses as a JSON array, even if some entries were skipped; a
     * missing file, a non-array or an exception gives false.
     */
    public boolean load(Context ctx)
    {
        boolean ret = false;
        try
        {
            String filePath = Common.Default.getLibraryDirectory()+"/"+"history.dat";
            byte[] data = Common.FileUtil.loadContentFromFile(filePath);
            if( data == null )
            {
                ret = false;
            }
            else 
            {
                String jsonStr = new String(data,"UTF-8");
                if( jsonStr == null )
                {
                    ret = false;
                }
                else 
                {
                    JsonParser parse = new JsonParser();
                    JsonElement jelement = parse.parse(jsonStr);
                    if( !jelement.isJsonArray() )
                    {
                        ret = false;
                    }
                    else 
                    {
                        JsonArray arr = jelement.getAsJsonArray();
                        for(int i=0;i<arr.size();++i)
                        {
                            JsonElement elem = arr.get(i);
                            JsonObject obj = elem.getAsJsonObject();
                            JsonPrimitive val = obj.getAsJsonPrimitive("relativePath");
                            // Entries whose relativePath is not a string are skipped, and so are
                            // entries missing index, position or duration.
                            if( !val.isString() )
                            {
                                continue;
                            }
                            String relativePath = val.getAsString();
                            HistoryRecord rec = new HistoryRecord();
                            rec.relativePath = relativePath;

                            val = obj.getAsJsonPrimitive("index");
                            if( val==null ) continue;
                            rec.index = val.getAsInt();

                            val = obj.getAsJsonPrimitive("position");
                            if( val==null ) continue;
                            rec.position = val.getAsDouble();

                            val = obj.getAsJsonPrimitive("duration");
                            if( val==null ) continue;
                            rec.duration = val.getAsDouble();

                            // A later entry with the same relativePath replaces the earlier one.
                            m_historyMap.put(relativePath,rec);
                        }
                        ret = true;                    
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * A record that fails to serialise is logged and left out, and the others are still written;
     * the map key is written as relativePath.
     */
    public boolean save()
    {
        boolean ret = false;
        JSONArray recs = new JSONArray();

        for(Map.Entry<String, HistoryRecord> entry : m_historyMap.entrySet())
        {
            String path = entry.getKey();
            HistoryRecord rec = entry.getValue();
            try
            {
                JSONObject obj = rec.toJsonMap();
                obj.put("relativePath", path);
                recs.put(obj);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            byte[] data = recs.toString().getBytes("UTF-8");
            // The result is whatever saveContentToFile reports.
            ret = Common.FileUtil.saveContentToFile(Common.Default.getLibraryDirectory()+"/history.dat",data,true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public static PlayHistoryManager getInstance()
    {
        if( m_instance == null )
        {
            m_instance = new PlayHistoryManager();
        }
        return m_instance;
    }

    /**
     * Returns null when the album has no relativePath or no record exists; otherwise it returns
     * the stored object itself, so changes to it change the map.
     */
    public HistoryRecord queryAlbumHistoryRecord(Map album)
    {
        HistoryRecord ret = null;
        String relativePath = (String)album.get("relativePath");
        if( relativePath == null )
        {
            ret = null;
        }
        else 
        {
            ret = m_historyMap.get(relativePath);    
        }
        return ret;
    }
    /**
     * Copies index, position and duration into the stored record, creating one if needed; the
     * record passed in is not kept, and an album without relativePath is ignored.
     */
    public void setAlbumHistoryRecord(Map album, HistoryRecord record)
    {
        String relativePath = (String)album.get("relativePath");
        if( relativePath != null )
        {
            HistoryRecord rec = m_historyMap.get(relativePath);    
            if( rec == null )
            {
                rec = new HistoryRecord();
                m_historyMap.put(relativePath,rec);
            }
            rec.index = record.index;
            rec.position = record.position;
            rec.duration = record.duration;
            rec.relativePath = relativePath;
        }
    }

    /**
     * Returns null rather than an empty array when there are no records; the order follows HashMap
     * iteration.
     */
    public HistoryRecord[] allRecords()
    {
        HistoryRecord[] ret = null;
        if( m_historyMap.size() == 0 )
            ;
        else
        {
            ret = new HistoryRecord[m_historyMap.size()];

            int n = 0;
            for(Map.Entry<String, HistoryRecord> entry : m_historyMap.entrySet())
            {
                HistoryRecord rec = entry.getValue();

                ret[n] = rec;
                ++n;
            }
        }
        return ret;
    }

    /**
     * Clears only the in-memory map; history.dat changes only on the next save.
     */
    public void clear()
    {
        m_historyMap.clear();
    }
}
