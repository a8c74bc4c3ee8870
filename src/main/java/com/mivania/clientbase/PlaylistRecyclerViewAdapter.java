/*
 * Shows a playlist in a RecyclerView, sorted by name, with ad banner rows mixed in. Each playlist
 * row shows a title, a play-state icon that follows the shared PlayerService, and a download
 * indicator driven by DownloadManager. The constructor sorts the entries and inserts null entries
 * where ad rows go. getItemViewType returns the position, so onCreateViewHolder can pick each
 * row's layout by looking up its entry, and onBindViewHolder hands that entry to
 * ViewHolder.onBindViewHolder, which wires the click handlers and draws the state. The owner must
 * set m_recyclerView and then call onTickCount repeatedly to refresh the rows on screen;
 * registerNotifications and unregisterNotifications add and remove a local broadcast receiver that
 * only logs.
 */
package com.mivania.clientbase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mivania.adlayer.ADLBanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Entries are maps read by the keys "name" and "relativePath"; a null entry in m_items stands for
 * an ad row.
 */
public class PlaylistRecyclerViewAdapter extends RecyclerView.Adapter<PlaylistRecyclerViewAdapter.ViewHolder> {
    /**
     * Shared by every adapter instance and filled on the first construction; the transparent one
     * blanks the play-state icon of rows that are not playing.
     */
    public static Bitmap m_transparentImage = null;
    public static Bitmap m_playImage = null;
    public static Bitmap m_pauseImage = null;
    public static Bitmap m_loadingImage = null;

    /**
     * The owner must set this before onTickCount runs, and its layout manager must be a
     * LinearLayoutManager, because onTickCount casts it.
     */
    public RecyclerView m_recyclerView = null;

    private WeakReference<PlaylistRecyclerViewAdapter> m_weakSelf;

    /**
     * items must be non-null for the assert; sortItems reorders the passed array in place, so the
     * caller's array also ends up sorted.
     */
    public PlaylistRecyclerViewAdapter(Map[] items, Activity activity) {
        assert (items != null);

        m_weakSelf = new WeakReference<>(this);

        m_activity = activity;
        m_receiver = null;
        // sortItems returns the same array object, so the loop below reads items in sorted order.
        m_items = PlaylistRecyclerViewAdapter.sortItems(items);

        // One ad row follows every ad_interval items. Devices with 1 GiB or less of total memory
        // get fewer ads: one per 15 items instead of one per 5.
        int ad_interval = 5;
        double memory = Common.Memory.getTotalMemory() / 1024.0 / 1024.0 / 1024.0;
        if (memory <= 1.0)
            ad_interval = 15;

        // Example with 12 items and ad_interval 5: nulls go before items 5 and 10, and one more
        // goes at the end, so the array holds 12 + 2 + 1 = 15 entries. Even an empty list gets
        // the trailing ad row.
        if (m_items != null) {
            ArrayList<Map> arr = new ArrayList<>();
            for (int i = 0; i < items.length; ++i) {
                if (i != 0 && (i % ad_interval) == 0)
                    arr.add(null);
                arr.add(items[i]);
            }
            arr.add(null);

            // Copied back to an array because rows and view types both index m_items directly by
            // position.
            m_items = new Map[arr.size()];
            for (int i = 0; i < arr.size(); ++i) {
                m_items[i] = arr.get(i);
            }
        }

        // These bitmaps are static and made once for all adapters. setPlayState compares
        // bitmaps by identity against them, so they must not be replaced while views still show
        // the old ones.
        if (m_transparentImage == null)
            m_transparentImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        if (m_playImage == null)
            m_playImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.play);

        if (m_pauseImage == null)
            m_pauseImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pause);

        if (m_loadingImage == null)
            m_loadingImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.loading);
    }

    /**
     * Refreshes the play and download indicators of the rows on screen. first and last are adapter
     * positions, while the loop walks child indices from 0 to last; getChildAt returns null for an
     * index past the child count, and those are skipped. Ad rows also reach onCheckStatus, where
     * their null m_item makes the call do nothing.
     */
    public void onTickCount() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) m_recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (first >= 0 && last >= 0) {           // first,last : view's position.
            for (int i = 0; i <= last; ++i) {    // i : child's index
                View view = m_recyclerView.getChildAt(i);
                if (view != null) {
                    RecyclerView.ViewHolder vh = m_recyclerView.getChildViewHolder(view);
                    if (vh != null) {
                        ViewHolder viewHolder = (ViewHolder) vh;
                        if (viewHolder != null)
                            viewHolder.onCheckStatus();
                    }
                }
            }
        }
    }

    /**
     * Returns the same array it was given, reordered in place, or null when given null.
     */
    private static Map[] sortItems(Map[] items) {
        ArrayList<Map> arr = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                arr.add(items[i]);
            }

            // String.compareTo orders by UTF-16 code units, so "Zoo" sorts before "apple".
            // Collections.sort is stable, so equal names keep their input order. If assertions are
            // off, a null name throws NullPointerException from compareTo.
            Collections.sort(arr, new Comparator<Map>() {
                @Override
                public int compare(Map l, Map r) {
                    String ln = (String) l.get("name");
                    String rn = (String) r.get("name");
                    assert (ln != null);
                    assert ( rn != null);
                    return ln.compareTo(rn);
                }
            });

            // Writes the sorted order back into the caller's array, which is the array the
            // constructor then reads.
            for (int i = 0; i < items.length; ++i) {
                items[i] = arr.get(i);
            }
        }

        return items;
    }

    /**
     * Used for resources, as the context for new indicator views, and as the host for ads and the
     * player; a row click casts it to AppCompatActivity.
     */
    private Activity m_activity;
    private BroadcastReceiver m_receiver;
    /**
     * Sorted entries with null at the ad positions; null only when the constructor got null items.
     */
    private Map [] m_items;

    /**
     * Listens for Common.NOTI_TAG broadcasts sent through LocalBroadcastManager. The receiver only
     * logs the action and the "name" extra and changes no rows.
     */
    public void registerNotifications(Context ctx) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.NOTI_TAG);
        m_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                Common.Debug.d("PlaylistRecyclerViewAdapter::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());

                if (action.equals(Common.NOTI_TAG)) {
                    String name = intent.getStringExtra("name");
                    Common.Debug.d("name : %s", name);
                }
            }
        };
        // register BroadcastReceiver
        lbm.registerReceiver(m_receiver, filter);
    }

    /**
     * Clearing m_receiver makes a repeated call do nothing.
     */
    public void unregisterNotifications(Context ctx) {
        if (m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
            // unregister BroadcastReceiver
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    /**
     * Each position is its own view type, so RecyclerView never gives one position's holder to
     * another position. Because of this, a holder created for an ad row is only ever bound as an
     * ad row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // viewType is the position (see getItemViewType), so this looks up the entry: a map
        // inflates the playlist row, and null inflates the ad row.
        Map item = m_items[viewType];
        if (item != null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_playlistitem, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_playlistad, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Map item = m_items[position];
        // Ad rows count toward the parity too. For example, with an ad at position 5, rows 4 and 6
        // are both gray and the ad between them is white.
        if ((position % 2) == 0)
            holder.itemView.setBackgroundColor(Color.rgb(238, 238, 238));
        else
            holder.itemView.setBackgroundColor(Color.rgb(255, 255, 255));
        holder.onBindViewHolder(item);
    }

    @Override
    public int getItemCount() {
        // Includes the ad rows, so with 12 items and ads every 5 this reports 15.
        return m_items == null ? 0 : m_items.length;
    }

    /**
     * Holds one row. m_item stays null for ad rows. A bind with an entry looks up the item-row
     * views, and a bind with null looks up the ad container.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public Map m_item;
        public final View m_view;

        private ImageView  m_playStateImage = null;
        private TextView   m_playitemTitleTextView = null;
        private RelativeLayout m_downloadStateLayout = null;

        private RelativeLayout m_adContainer = null;
        private ADLBanner      m_banner = null;

        public ViewHolder(View view) {
            super(view);
            m_view = view;
        }

        /**
         * The icon is set only for the row whose relativePath equals the player's current path;
         * every other row gets the transparent bitmap. m_item must be non-null, since its
         * "relativePath" is read and compared without a check.
         */
        private void setPlayState() {
            String relativePath = (String) m_item.get("relativePath");
            PlayerService ps = PlayerService.getService();
            String ps_relativePath = ps.getRelativePath();

            Bitmap bitmap = null;
            Drawable drawable = m_playStateImage.getDrawable();
            // The bitmap now shown is read back so an unchanged state does not reset the image.
            // For the loading state this keeps the spin running instead of restarting it on every
            // tick.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }

            if (relativePath.equals(ps_relativePath)) {
                if (ps.isConnecting() || ps.isBuffering()) {
                    if (bitmap != PlaylistRecyclerViewAdapter.m_loadingImage) {
                        m_playStateImage.clearAnimation();
                        m_playStateImage.setImageBitmap(PlaylistRecyclerViewAdapter.m_loadingImage);

                        // One full turn per second around the icon's center, repeating until a
                        // later state change clears the animation.
                        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setDuration(1000);
                        m_playStateImage.startAnimation(anim);
                    }
                } else if (ps.isRunning()) {
                    if (ps.isPaused()) {
                        if (bitmap != PlaylistRecyclerViewAdapter.m_pauseImage) {
                            m_playStateImage.clearAnimation();
                            m_playStateImage.setImageBitmap(PlaylistRecyclerViewAdapter.m_pauseImage);
                        }
                    } else {
                        if (bitmap != PlaylistRecyclerViewAdapter.m_playImage) {
                            m_playStateImage.clearAnimation();
                            m_playStateImage.setImageBitmap(PlaylistRecyclerViewAdapter.m_playImage);
                        }
                    }
                } else {
                    // The item is the player's current one, but the player is neither loading nor
                    // running, so the icon is blanked like any other row.
                    m_playStateImage.clearAnimation();
                    m_playStateImage.setImageBitmap(PlaylistRecyclerViewAdapter.m_transparentImage);
                }
            } else {
                m_playStateImage.clearAnimation();
                m_playStateImage.setImageBitmap(PlaylistRecyclerViewAdapter.m_transparentImage);
            }
        }

        /**
         * Rebuilds the download indicator from scratch: the layout is emptied, then one view for
         * the item's current status is added, centered in a box sized from the dimension
         * resources. A status not handled below leaves the layout empty. Ad rows, with a null
         * m_item, are skipped.
         */
        private void setDownloadState() {
            if (m_item != null) {
                DownloadManager dm = DownloadManager.getInstance();
                DownloadManager.TaskStatus stat = dm.fileStatus(m_item);

                int w = (int)PlaylistRecyclerViewAdapter.this.m_activity.getResources().getDimension(R.dimen.Playlist_DownloadState_width);
                int h = (int)PlaylistRecyclerViewAdapter.this.m_activity.getResources().getDimension(R.dimen.Playlist_DownloadState_height);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.bottomMargin = 0;
                lp.topMargin = 0;

                ImageView iv = new ImageView(PlaylistRecyclerViewAdapter.this.m_activity);
                // A unique id is given to each indicator view that is created.
                iv.setId(Common.getInstance().getUniqueID());

                m_downloadStateLayout.removeAllViews();

                if (stat == DownloadManager.TaskStatus.NONE_T) {
                    iv.setImageResource(R.drawable.download);
                    iv.setLayoutParams(lp);
                    m_downloadStateLayout.addView(iv);
                } else if (stat == DownloadManager.TaskStatus.PENDING_T) {
                    iv.setImageResource(R.drawable.pending);
                    iv.setLayoutParams(lp);
                    m_downloadStateLayout.addView(iv);
                } else if (stat == DownloadManager.TaskStatus.DOWNLOADING_T) {
                    DonutProgress dp = new DonutProgress(PlaylistRecyclerViewAdapter.this.m_activity);
                    dp.setMax(100);

                    DownloadManager.Task task = dm.getTask(m_item);
                    if (task != null) {
                        double progress = task.getProgress();
                        // Progress is treated as a fraction on the 0-100 scale set above; for
                        // example, 0.427 times 100 is 42.7, which the cast truncates to 42.
                        dp.setProgress((int)(progress * 100.0));
                    }

                    int ts = (int)PlaylistRecyclerViewAdapter.this.m_activity.getResources().getDimension(R.dimen.Playlist_DownloadState_progressTextSize);
                    dp.setTextSize(ts);
                    dp.setTextColor(Color.BLACK);
                    dp.setFinishedStrokeColor(Color.rgb(121, 113, 99));
                    dp.setUnfinishedStrokeColor(Color.rgb(210, 210, 210));
                    int sw = (int)PlaylistRecyclerViewAdapter.this.m_activity.getResources().getDimension(R.dimen.Playlist_DownloadState_progressStrokeWidth);
                    dp.setFinishedStrokeWidth(sw);
                    dp.setUnfinishedStrokeWidth(sw);
                    dp.setLayoutParams(lp);
                    m_downloadStateLayout.addView(dp);
                } else if (stat == DownloadManager.TaskStatus.DOWNLOADED_T) {
                    // A finished download shows a transparent image, so the slot keeps its box but
                    // shows nothing.
                    iv.setImageResource(android.R.color.transparent);
                    iv.setLayoutParams(lp);
                    m_downloadStateLayout.addView(iv);
                } else if (stat == DownloadManager.TaskStatus.FAILED_T) {
                    iv.setImageResource(R.drawable.error);
                    iv.setLayoutParams(lp);
                    m_downloadStateLayout.addView(iv);
                }
            }
        }

        /**
         * Called on each onTickCount for visible rows. The play icon is checked every time, and
         * the download slot is redrawn unless it can be updated in place.
         */
        public void onCheckStatus() {
            if (m_item != null) {
                setPlayState();

                DownloadManager dm = DownloadManager.getInstance();
                DownloadManager.TaskStatus stat = dm.fileStatus(m_item);

                if (stat == DownloadManager.TaskStatus.DOWNLOADING_T) {
                    // While downloading, an existing DonutProgress at child 0 only has its value
                    // updated, so views are not rebuilt on every tick. If the earlier status drew
                    // something else, setDownloadState builds the ring.
                    View dpView = m_downloadStateLayout.getChildAt(0);
                    if (dpView instanceof DonutProgress) {
                        DonutProgress dp = (DonutProgress) dpView;

                        DownloadManager.Task task = dm.getTask(m_item);
                        if (task != null) {
                            double progress = task.getProgress();
                            dp.setProgress((int) (progress * 100.0));
                        }
                    } else {
                        setDownloadState();
                    }
                } else {
                    setDownloadState();
                }
            }
        }

        /**
         * Clears the title, icon and download slot left from any earlier bind, then draws the
         * current state. This needs m_item and the views that onBindViewHolder looks up first.
         */
        private void updateState() {
            assert(m_item != null);

            m_playitemTitleTextView.setText("");
            m_playStateImage.setAnimation(null);
            m_playStateImage.setImageResource(android.R.color.transparent);
            m_downloadStateLayout.removeAllViews();

            String name = (String) m_item.get("name");

            if (name != null) {
                // Drops the text from the last dot on: "song.mp3" becomes "song" and "a.b.mp3"
                // becomes "a.b". With no dot (-1) or a leading dot (0), such as ".mp3", the whole
                // name is kept.
                int last = name.lastIndexOf(".");
                if (last <= 0)
                    last = name.length();

                name = name.substring(0, last);
                m_playitemTitleTextView.setText(name);
            }

            setPlayState();
            setDownloadState();
        }

        /**
         * With an entry, looks up the row views, sets both click handlers and draws the state.
         * With null, builds an ad banner instead.
         */
        public void onBindViewHolder(Map item) {

            if (item != null) {
                m_item = item;

                m_playStateImage = (ImageView) m_view.findViewById(R.id.play_state_image);
                m_playitemTitleTextView = (TextView) m_view.findViewById(R.id.play_item_title);
                m_downloadStateLayout = (RelativeLayout) m_view.findViewById(R.id.download_state_layout);

                m_downloadStateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Common.Debug.d("m_downloadStateLayout.setOnClickListener::onClick");

                        // An interstitial ad is requested on every tap of the download slot,
                        // before the status is acted on.
                        AdsManager.getInstance().showAdInstlView(PlaylistRecyclerViewAdapter.this.m_activity);

                        if (m_item != null) {
                            DownloadManager dm = DownloadManager.getInstance();
                            DownloadManager.TaskStatus stat = dm.fileStatus(m_item);

                            // NONE starts a download. PENDING, DOWNLOADING and FAILED cancel the
                            // task. DOWNLOADED does nothing. The slot is redrawn right away, so it
                            // does not wait for the next tick.
                            if (stat == DownloadManager.TaskStatus.NONE_T) {
                                ContentManager cm = ContentManager.getInstance();
                                // The URL is built per item, while the user name and password are
                                // the same for every item.
                                String url = cm.itemHttpUrl(m_item);
                                String usr = cm.itemHttpUserName();
                                String pwd = cm.itemHttpPassword();
                                dm.downloadItem(m_item, url, usr, pwd);
                                ViewHolder.this.setDownloadState();
                            } else if (stat == DownloadManager.TaskStatus.PENDING_T) {
                                dm.cancelTask(m_item);
                                ViewHolder.this.setDownloadState();
                            } else if (stat == DownloadManager.TaskStatus.DOWNLOADING_T) {
                                dm.cancelTask(m_item);
                                ViewHolder.this.setDownloadState();
                            } else if (stat == DownloadManager.TaskStatus.DOWNLOADED_T) {
                            } else if (stat == DownloadManager.TaskStatus.FAILED_T) {
                                dm.cancelTask(m_item);
                                ViewHolder.this.setDownloadState();
                            }
                        }
                    }
                });

                m_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Common.Debug.d("m_view.setOnClickListener::onClick");

                        PlayerService ps = PlayerService.getService();
                        ContentManager cm = ContentManager.getInstance();

                        String item_name       = (String)ViewHolder.this.m_item.get("name");
                        String relativePath    = (String)ViewHolder.this.m_item.get("relativePath");
                        String curr_relativePath = ps.getRelativePath();

                        // Tapping the player's current item only opens the player, without
                        // restarting playback.
                        if (curr_relativePath.equals(relativePath)) {
                            // show player.
                            PlayerFragment.show((AppCompatActivity) PlaylistRecyclerViewAdapter.this.m_activity);
                        } else if (relativePath != null && item_name != null) {
                            // For example, "music/album/track.mp3" gives the parent "music/album".
                            // idx must be above 0, so a path with no slash, or with only a leading
                            // slash, does nothing.
                            int idx = relativePath.lastIndexOf("/");
                            if (idx > 0) {
                                String parentPath = relativePath.substring(0, idx);
                                Map album = cm.queryMediaPath(parentPath);      // find parent for relativePath
                                if (album != null) {
                                    ArrayList items = (ArrayList) album.get("items");
                                    if (items != null) {
                                        // Playback starts from position 0.0 at the first album
                                        // entry whose name matches, and the search stops there. If
                                        // no name matches, nothing is started or shown.
                                        for (int i = 0; i < items.size(); ++i) {
                                            String this_item_name = (String) ((Map) items.get(i)).get("name");
                                            if (item_name.equals(this_item_name)) {
                                                PlayerService.getService().start(album, i, 0.0);
                                                PlayerFragment.show((AppCompatActivity) PlaylistRecyclerViewAdapter.this.m_activity);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                updateState();
            } else {
                // A new banner is built on every ad bind. The container is emptied first, so only
                // the newest banner view is shown.
                m_adContainer = (RelativeLayout) m_view.findViewById(R.id.ad_container);
                m_adContainer.removeAllViews();

                m_banner = AdsManager.getInstance().buildBanner(PlaylistRecyclerViewAdapter.this.m_activity);
                if (m_banner != null) {
                    View ad_view = m_banner.adView();
                    if (ad_view != null) {
                        // The banner keeps its own size and is centered in the container.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        lp.leftMargin = 0;
                        lp.rightMargin = 0;
                        lp.bottomMargin = 0;
                        lp.topMargin = 0;

                        ad_view.setId(Common.getInstance().getUniqueID());
                        ad_view.setLayoutParams(lp);
                        m_adContainer.addView(ad_view);
                    }
                }
            }
        }

        /**
         * Item rows report their title. Ad rows never look up the title view, so they report
         * adView.
         */
        @Override
        public String toString() {

            if (m_playitemTitleTextView != null)
                return super.toString() + " " + m_playitemTitleTextView.getText();
            else
                return super.toString() + " adView";
        }
    }
}
