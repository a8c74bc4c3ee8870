/*
 * Runs a one-at-a-time queue of file downloads keyed by each item map's "md5" value, and reports
 * the outcome through local broadcasts. downloadItem builds a request that writes into a temporary
 * folder, stores a Task in m_taskSet, takes a power lock and queues the request; the library then
 * calls back onProgress, onDownloadComplete or onDownloadFailed on this object. Completion moves
 * the temporary file to the path filePath computes, drops the task and releases the lock. Failure
 * deletes the partial file, marks the task FAILED_T and releases the lock, but keeps the task
 * until cancelTask removes it. fileStatus merges the file on disk, the task map and the queue's
 * own status into one TaskStatus.
 */
package com.mivania.clientbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager implements DownloadStatusListener
{
    public static final String NOTI_DOWNLOAD_CANCELLED  = "NOTI_DOWNLOAD_CANCELLED"; //被取消
    public static final String NOTI_DOWNLOAD_FAILED     = "NOTI_DOWNLOAD_FAILED";
    public static final String NOTI_DOWNLOAD_FINISHED   = "NOTI_DOWNLOAD_FINISHED";


    private static DownloadManager m_instance = null;
    /**
     * The argument 1 is the library's thread pool size, so queued requests are processed one at a
     * time.
     */
    private ThinDownloadManager m_downloadManager = new ThinDownloadManager(1);
    /**
     * An entry exists from downloadItem until completion or cancelTask; failed tasks stay in the
     * map.
     */
    private Map<String, Task> m_taskSet = new HashMap(); //以md5为key
    private String m_downloadPath = Common.Default.getDownloadsDirectory();
    /**
     * Partial files go to DownloadTemp under the cache folder, and only finished files are moved
     * into m_downloadPath.
     */
    private String m_downloadTempPath = Common.Default.getCacheDirectory()+"/DownloadTemp";

    /**
     * One queued download; task_id is the id returned by the queue's add, which the callbacks use
     * to find the task again.
     */
    public static class Task
    {
        public int task_id;
        public String url;
        /**
         * Only ever NONE_T, set on creation, or FAILED_T, set in onDownloadFailed; fileStatus
         * falls back to it when the queue reports failure or an unknown state.
         */
        private TaskStatus stat = TaskStatus.NONE_T;
        public String dest_path; //临时保存文件路径
        public long downloadedBytes = 0;
        public long totalBytes = 0;
        /**
         * The caller's item map, from which "md5" and "relativePath" are read.
         */
        public Map item = null;

        public String getRelativePath()
        {
            return (String)item.get("relativePath");
        }

        public TaskStatus getStatus()
        {
            return this.stat;
        }

        /**
         * Uses the byte counts stored by onProgress: 250 of 1000 gives 0.25, a total of 0 before
         * the first progress call gives 0.0, and a count past the total is clamped to 1.0.
         */
        public double getProgress()
        {
            if( this.totalBytes <= 0 )
                return 0.0;
            else if( this.downloadedBytes >= this.totalBytes )
                return 1.0;
            else 
            {
                double ret = (double)this.downloadedBytes / (double)this.totalBytes;
                return ret;
            }
        }
    }

    public static enum TaskStatus
    {
        NONE_T,         //未下载
        PENDING_T,      //等待下载
        DOWNLOADING_T,  //下载中
        DOWNLOADED_T,   //已下载
        FAILED_T        //失败
    };

    /**
     * Both folders must exist so the library can write temporary files and completion can rename
     * into the downloads folder.
     */
    private DownloadManager()
    {
        File f = new File(m_downloadPath);
        if( !f.exists() )
        {
            f.mkdirs();
        }
        f = new File(m_downloadTempPath);
        if( !f.exists() )
        {
            f.mkdirs();
        }
    }

    /**
     * relativePath starts as an empty string, so the result is the downloads folder passed through
     * Common.Str.FixPathEnd, followed by the lower-cased md5 and ".mp4"; an md5 of "AB12" gives
     * ab12.mp4 there. The item must carry a non-null md5, or toLowerCase throws.
     */
    public String filePath(Map item)
    {
        assert item != null;

        String relativePath = "";
        String md5   = (String)item.get("md5");

        if( relativePath == null )
        {
            relativePath = "error.mp4";
        }

        String ret = m_downloadPath + "/" + relativePath;
        ret = Common.Str.FixPathEnd(ret);
        return ret+md5.toLowerCase()+".mp4";
    }

    /**
     * A file already on disk wins and gives DOWNLOADED_T even while a task exists; without a file,
     * an item with no task is NONE_T, and otherwise the queue is asked for the task's status.
     */
    public TaskStatus fileStatus(Map item)
    {
        assert item != null;

        TaskStatus ret = TaskStatus.NONE_T;
        String fpath = filePath(item);
        File f = new File(fpath);
        if( f.exists() )
        {
            ret = TaskStatus.DOWNLOADED_T; //已下载
        }
        else
        {
            String md5   = (String)item.get("md5");
            Task task = m_taskSet.get(md5);
            if( task == null )
                ret = TaskStatus.NONE_T; //未下载
            else
            {
                //请求他们的状态
                int status = m_downloadManager.query(task.task_id);
                // Pending maps to PENDING_T, and running, connecting, started and retrying all
                // count as DOWNLOADING_T.
                if( status == ThinDownloadManager.STATUS_PENDING )
                {
                    ret = TaskStatus.PENDING_T;
                }
                else if( status == ThinDownloadManager.STATUS_RUNNING ||
                         status == ThinDownloadManager.STATUS_CONNECTING ||
                         status == ThinDownloadManager.STATUS_STARTED ||
                         status == ThinDownloadManager.STATUS_RETRYING )
                {
                    ret = TaskStatus.DOWNLOADING_T;
                }
                else if( status == ThinDownloadManager.STATUS_FAILED )
                {
                    // task.stat is FAILED_T once onDownloadFailed has run for this task, and still
                    // NONE_T before that.
                    ret = task.stat;
                }
                else if( status == ThinDownloadManager.STATUS_SUCCESSFUL )
                {
                    ret = TaskStatus.DOWNLOADED_T;
                }
                else 
                {
                    // Any other code, such as an id the queue no longer tracks, reports the stored
                    // stat.
                    ret = task.stat;
                }
            }
        }
        return ret;
    }

    /**
     * Returns true for any task in the map, including a failed one; an item without an md5 is
     * logged and gives false.
     */
    public boolean hasItemTask(Map item)
    {
        assert item != null;

        boolean ret = false;
        String md5   = (String)item.get("md5");
        String desc = (String)item.get("relativePath");
        if( md5 == null )
        {
            Common.Debug.w("invalid item : %s", desc);
        }
        else
        {
            Task task = m_taskSet.get(md5);
            ret = task != null;
        }
        return ret;
    }

    /**
     * Returns false and broadcasts nothing when no task exists for the md5. Otherwise it removes
     * the task from the queue and the map, releases its power lock unless its failure already did,
     * then broadcasts NOTI_DOWNLOAD_CANCELLED.
     */
    public boolean cancelTask(Map item)
    {
        assert item != null;

        boolean ret = false;

        String md5 = (String)item.get("md5");
        Task task = m_taskSet.get(md5);
        if( task == null )
        {
            ret = false;
        }
        else
        {
            // The task leaves both the queue and the map, so callbacks for this id that arrive
            // later find no Task and only log a warning.
            m_downloadManager.cancel(task.task_id);
            m_taskSet.remove(md5);
            ret = true;

            //call for release power lock
            if( task.stat != TaskStatus.FAILED_T )
                Common.getInstance().getPowerManager().release();

            Intent i = new Intent();
            i.setAction(Common.NOTI_TAG);
            i.putExtra("name", DownloadManager.NOTI_DOWNLOAD_CANCELLED);
            i.putExtra("md5", md5);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
            lbm.sendBroadcast(i);
        }
        return ret;
    }

    public void cancelAllTask()
    {
        // iterate over a copy, cancelTask removes entries from m_taskSet
        for(Map.Entry<String, Task> entry : new HashMap<String, Task>(m_taskSet).entrySet())
        {
            Task task = entry.getValue();

            cancelTask(task.item);
        }
    }

    /**
     * Returns null when no task is stored under the item's md5.
     */
    public Task getTask(Map item)
    {
        String md5 = (String)item.get("md5");
        Task task = m_taskSet.get(md5);
        return task;
    }

    /**
     * Returns null rather than an empty array when there are no tasks; the order follows HashMap
     * iteration, not the order tasks were added.
     */
    public Task[] allTasks()
    {
        Task[] ret = null;
        if( m_taskSet.size() == 0 )
            ;
        else
        {
            ret = new Task[m_taskSet.size()];

            int cnt = 0;
            for(Map.Entry<String, Task> entry : m_taskSet.entrySet())
            {
                Task task = entry.getValue();
                ret[cnt] = task;
                ++cnt;
            }
        }
        return ret;
    }

    /**
     * Returns true only when a new request was queued. Checks run in order: an md5 must exist,
     * fileStatus must be NONE_T, and no task may exist. Since a failed task keeps fileStatus at
     * FAILED_T, it must be cancelled before the item can be downloaded again.
     */
    public boolean downloadItem(Map item, String url, String user, String pwd)
    {
        assert item != null;
        assert url != null;

        boolean ret = false;

        String md5 = (String)item.get("md5");
        String path = (String)item.get("relativePath");
        if( md5 == null )
        {
            Common.Debug.w("invalid item : %s", path);
        }
        else if( fileStatus(item) != TaskStatus.NONE_T )
        {
            Common.Debug.w("%s already existed", path);
        }
        else if( hasItemTask(item) )
        {
            Common.Debug.w("this item %s is already in download queue", path);
        }
        else 
        {
            Map attr = new HashMap();
            attr.put("path", path);
            Common.logEvent(Common.UMENGEvent.DOWNLOAD, attr);

            Task task = new Task();
            task.item = item;
            task.url = url;
            task.stat = TaskStatus.NONE_T;
            // The temporary name uses the md5 as given, while the final name from filePath uses it
            // lower-cased.
            task.dest_path = m_downloadTempPath+"/"+md5+".mp4";

            Uri downloadUri = Uri.parse(task.url);
            Uri destinationUri = Uri.parse(task.dest_path);
            DownloadRequest downloadRequest = new DownloadRequest(downloadUri);
            // user and pwd go to the request's authorization for the download URL.
            downloadRequest.setAuthorization(user,pwd);
            downloadRequest.setRetryPolicy(new DefaultRetryPolicy());
            downloadRequest.setDestinationURI(destinationUri);
            downloadRequest.setPriority(DownloadRequest.Priority.HIGH);
            downloadRequest.setStatusListener(this);

            // The task is stored before the request is queued, and task_id is filled from the id
            // that add returns.
            m_taskSet.put(md5, task);

            //call for acquire power lock
            Common.getInstance().getPowerManager().acquire();

            task.task_id = m_downloadManager.add(downloadRequest);

            ret = true;
        }
        return ret;
    }

    public boolean load(Activity main_act)
    {
        boolean ret = false;

        return ret;
    }

    public boolean save()
    {
        boolean ret = false;

        return ret;
    }

    /**
     * Creates the instance on first call, which is also when the two folders are created.
     */
    public static DownloadManager getInstance()
    {
        if( m_instance == null )
        {
            m_instance = new DownloadManager();
        }
        return m_instance;
    }

    /**
     * Linear scan of the map for the queue id; returns null once the task was cancelled or
     * completed.
     */
    protected Task findCurrentTaskByID(int task_id)
    {
        Task ret = null;
        for(Map.Entry<String, Task> entry : m_taskSet.entrySet())
        {
            Task value = entry.getValue();
            if( value.task_id == task_id )
            {
                ret = value;
                break;
            }
        }
        return ret;
    }

    @Override
    public void onDownloadComplete(DownloadRequest downloadRequest) 
    {
        int task_id = downloadRequest.getDownloadId();

        Task current_task = findCurrentTaskByID(task_id);
        if( current_task == null )
        {
            Common.Debug.w("not found this DownloadRequest");
        }
        else 
        {
            String md5 = (String)current_task.item.get("md5");
            
            // Any existing target is deleted first so renameTo has a free name. The parent is
            // recreated in case the downloads folder was removed after startup. A file that
            // cannot be moved there makes the task fail.
            File src = new File(current_task.dest_path);
            File dest = new File(filePath(current_task.item));
            if( dest.exists() )
                dest.delete();
            File destParent = new File(dest.getParent());
            if( !destParent.exists() )
                destParent.mkdirs();
            if( !src.renameTo(dest) )
            {
                // The failure path deletes the temporary file, releases the power lock and keeps
                // the task as FAILED_T; errorCode 0 is passed with a message naming the target
                // path.
                onDownloadFailed(downloadRequest, 0, "move to " + dest.getPath() + " failed");
                return;
            }

            // The task is removed before the broadcast, so receivers that call fileStatus see
            // DOWNLOADED_T from the file now on disk.
            m_taskSet.remove(md5);

            //call for release power lock
            Common.getInstance().getPowerManager().release();

            //广播数据
            Intent i = new Intent();
            // Receivers filter on Common.NOTI_TAG and tell events apart by the "name" extra, with
            // "md5" naming the item.
            i.setAction(Common.NOTI_TAG);
            i.putExtra("name", DownloadManager.NOTI_DOWNLOAD_FINISHED);
            i.putExtra("md5", md5);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
            lbm.sendBroadcast(i);
        }
    }

    @Override
    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) 
    {
        // The partial file at the request's destination is deleted even when no matching task is
        // found.
        int task_id = downloadRequest.getDownloadId();

        Uri dest_uri = downloadRequest.getDestinationURI();
        String dest_path = dest_uri.getPath();
        File f = new File(dest_path);
        f.delete();


        Task current_task = findCurrentTaskByID(task_id);
        if( current_task == null )
        {
            Common.Debug.w("not found this DownloadRequest");
        }
        else 
        {
            // The task stays in the map so fileStatus reports FAILED_T and cancelTask skips a
            // second power lock release.
            current_task.stat = TaskStatus.FAILED_T;
            
            String md5 = (String)current_task.item.get("md5");

            Map attr = new HashMap();
            attr.put("path", current_task.getRelativePath());
            Common.logEvent(Common.UMENGEvent.DOWNLOAD_FAILED, attr);

            //call for release power lock
            Common.getInstance().getPowerManager().release();

            //广播数据
            Intent i = new Intent();
            i.setAction(Common.NOTI_TAG);
            i.putExtra("name", DownloadManager.NOTI_DOWNLOAD_FAILED);
            i.putExtra("md5", md5);
            i.putExtra("error", errorMessage);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Common.getInstance().getContext());
            lbm.sendBroadcast(i);
        }
    }

    @Override
    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) 
    {
        int task_id = downloadRequest.getDownloadId();

        Task current_task = findCurrentTaskByID(task_id);
        if( current_task == null )
        {
            Common.Debug.w("not found this DownloadRequest");
        }
        else 
        {
            String relativePath = (String)current_task.item.get("relativePath");

            // These totals are what Task.getProgress reads; the library's integer progress
            // argument is not stored.
            current_task.totalBytes = totalBytes;
            current_task.downloadedBytes = downloadedBytes;

            Common.Debug.d("task : %s, %d,%d",relativePath,current_task.downloadedBytes,current_task.totalBytes);
        }
    }
}
