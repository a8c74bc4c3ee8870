/*
 * Runs the main screen of an audio content client. Start-up waits for external-storage write
 * permission, then starts analytics, registers a local broadcast receiver, loads the singleton
 * managers, starts the player service and installs a root list fragment under a swipe-to-refresh
 * layout. Navigation is built from fragments: showItem adds a nested ItemsFragment or a
 * PlaylistFragment and turns pull-to-refresh off, and onBackPressed removes the top fragment
 * reported by Common.FragmentTracker and turns refresh back on near the root. Content loads
 * asynchronously, and the receiver answers load, update, player-connection, playlist and history
 * notifications by reloading the root list, hiding the waiting dialog or navigating.
 */
package com.mivania.clientbase;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.mivania.saudio.sAudio;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class ClientBaseActivity extends   AppCompatActivity {
    /**
     * Root list fragment, created in setupUIItems and refilled by the receiver each time content
     * finishes loading or updating.
     */
    private ItemsFragment           m_rootItemsFragment;
    private SwipeRefreshLayout      m_refreshLayout;

    /**
     * Becomes true once write permission is known to be held. Both onCreate and
     * onRequestPermissionsResult check it before calling initComponents, so setup starts only once
     * permission is held.
     */
    private boolean                 m_ownedPermissions = false;

    private BroadcastReceiver       m_receiver;
    /**
     * Set in onCreate, before any listener or dialog can run; the anonymous listeners and the
     * connection-failure dialog reach the activity through it.
     */
    private WeakReference<ClientBaseActivity>   m_weakSelf;

    /**
     * Created lazily. Null means no dialog is showing, because hideIndicatorDialog drops the
     * reference after dismissing it, so each show that follows a hide builds a fresh dialog.
     */
    private ProgressDialog				m_indicatorDialog = null;
    protected void  showIndicatorDialog() {
        if (m_indicatorDialog == null)
            m_indicatorDialog = new ProgressDialog(this, R.style.WaitingProgressDialogStyle);

        LayoutInflater inflater = LayoutInflater.from(this);
        View progress_view = inflater.inflate(R.layout.progress_waiting, null);

        // The custom layout is applied after show(), once the dialog has built its default
        // content. Making the dialog non-cancelable leaves hideIndicatorDialog as the way it
        // closes.
        m_indicatorDialog.show();
        m_indicatorDialog.setContentView(progress_view);
        m_indicatorDialog.setCancelable(false);
    }
    protected void  hideIndicatorDialog() {
        if (m_indicatorDialog != null) {
            m_indicatorDialog.dismiss();
            m_indicatorDialog = null;
        }
    }
    /**
     * Configures the analytics SDK with the app key and channel ID held by Common, using the
     * normal scenario type, with debug logging turned off first.
     */
    protected void setupUMeng() {
        MobclickAgent.setDebugMode(false);
        String appkey = Common.getInstance().getUmengKey();
        MobclickAgent.UMAnalyticsConfig cfg = new MobclickAgent.UMAnalyticsConfig(this, appkey, Common.getInstance().getChannelID(), MobclickAgent.EScenarioType.E_UM_NORMAL, true);
        MobclickAgent.startWithConfigure(cfg);
    }
    /**
     * One receiver listens for Common.NOTI_TAG on the local bus. The actual event travels in the
     * "name" extra and is dispatched by string comparison against the managers' notification
     * constants.
     */
    protected void registerNotifications() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.NOTI_TAG);
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                String action = intent.getAction();
                Common.Debug.d("ClientBaseActivity::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
                if (action.equals(Common.NOTI_TAG)) {
                    String name = intent.getStringExtra("name");
                    Common.Debug.d("name : %s", name);
                    // Initial content load has finished: the root list is refilled and the waiting
                    // dialog shown by setupComponents is closed.
                    if (name.equals(ContentManager.NOTI_CONTENT_LOAD_DONE)) {
                        m_rootItemsFragment.reloadData(ContentManager.getInstance().getRootItems());
                        hideIndicatorDialog();
                    }
                    else if (name.equals(ContentManager.NOTI_CONTENT_UPDATE_DONE)) {
                        // A pull-to-refresh update also stops the spinner that the swipe gesture
                        // started.
                        m_refreshLayout.setRefreshing(false);
                        m_rootItemsFragment.reloadData(ContentManager.getInstance().getRootItems());
                        hideIndicatorDialog();
                    }
                    else if (name.equals(PlayerService.NOTI_PLAYER_CONNECT_DONE)) {
                        // A missing "status" extra counts as success, so the dialog appears only
                        // for an explicit false together with a non-empty relativePath.
                        boolean is_ok = intent.getBooleanExtra("status", true);
                        final String relativePath = intent.getStringExtra("relativePath");
                        if (is_ok == false && relativePath.length() > 0) {
                            final DownloadManager dm = DownloadManager.getInstance();
                            final ContentManager cm = ContentManager.getInstance();
                            // The failed item is looked up once and captured as final, so both
                            // buttons act on the same entry. If the lookup returns null, the
                            // positive button does nothing and the retry finds no name to match.
                            final Map item = cm.queryMediaPath(relativePath);
                            final String item_name = item != null ? (String)item.get("name") : null;

                            new AlertDialog.Builder(m_weakSelf.get())
                                    .setTitle("")
                                    .setMessage("网络不给力,您可以下载收听或重试?")
                                    .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (item != null) {
                                                // The download uses the item's HTTP URL plus the
                                                // shared HTTP credentials from ContentManager and is
                                                // queued through DownloadManager.
                                                String url = cm.itemHttpUrl(item);
                                                String usr = cm.itemHttpUserName();
                                                String pwd = cm.itemHttpPassword();
                                                dm.downloadItem(item, url, usr, pwd);
                                            }
                                        }
                                    })
                                    .setNegativeButton("重试", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry takes the parent album path as everything
                                            // before the last slash, so "a/b/track" gives "a/b".
                                            // It then scans the album's items for the entry named
                                            // like the failed item and restarts playback at that
                                            // index from position 0.0. A path with no slash, or
                                            // whose only slash is at index 0, retries nothing.
                                            int idx = relativePath.lastIndexOf("/");
                                            if (idx > 0) {
                                                String parentPath = relativePath.substring(0, idx);
                                                Map album = cm.queryMediaPath(parentPath);
                                                if (album != null) {
                                                    ArrayList reload_items = (ArrayList)album.get("items");
                                                    if (reload_items != null) {
                                                        for (int i = 0; i < reload_items.size(); i++) {
                                                            Map i_item = (Map)reload_items.get(i);
                                                            String this_item_name = (String)i_item.get("name");
                                                            if (item_name != null && item_name.equals(this_item_name)) {
                                                                PlayerService.getService().start(album, i, 0.0);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                    else if (name.equals(PlayerFragment.NOTI_SHOW_PLAYLIST)) {
                        // The player asked for its playlist: the album at the given path is shown
                        // through showItem, and paths that resolve to nothing are ignored.
                        String relativePath = intent.getStringExtra("relativePath");
                        Map album = ContentManager.getInstance().queryMediaPath(relativePath);
                        if (album != null)
                            showItem(album);
                    }
                    else if (name.equals(PlayerFragment.NOTI_SHOW_PLAYHISTORYLIST)) {
                        showHistory();
                    }
                }
            }
        };
        // Paired with unregisterNotifications, which onDestroy calls.
        lbm.registerReceiver(m_receiver, filter);
    }
    /**
     * After the first call m_receiver is null, so any later call does nothing.
     */
    protected void  unregisterNotifications() {
        if (m_receiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }
    private void  setupUIItems() {
        m_refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        m_refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Common.Debug.d("onRefresh");
                // A swipe starts an asynchronous refresh. The spinner stops only when the receiver
                // sees NOTI_CONTENT_UPDATE_DONE.
                ContentManager.getInstance().asyncRefresh();
            }
        });
        m_refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);

        // The root fragment starts with whatever root items ContentManager holds before loading
        // completes; reloadData replaces them when the load-done or update-done notification
        // arrives.
        m_rootItemsFragment = new ItemsFragment();
        m_rootItemsFragment.m_isRoot = true;
        m_rootItemsFragment.m_itemsTitle = "";
        m_rootItemsFragment.m_items = ContentManager.getInstance().getRootItems();
        m_rootItemsFragment.m_listener = new ItemsFragment.OnListFragmentInteractionListener() {
            @Override
            public void onListFragmentInteraction(Map item) {
                ClientBaseActivity activity = m_weakSelf.get();
                activity.showItem(item);
            }
        };
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFrame, m_rootItemsFragment, "rootContentFragment");
        // commitAllowingStateLoss lets the transaction go through even after instance state has
        // been saved, which can happen when setup is deferred to the permission callback.
        fragmentTransaction.commitAllowingStateLoss();
    }
    /**
     * Starts PlayerService through Context.startService(Intent); this no-argument overload only
     * builds the intent.
     */
    public void startService() {
        Intent serviceIntent = new Intent(this, PlayerService.class);
        startService(serviceIntent);
    }
    /**
     * Stops PlayerService the same way, using the base context to build the intent.
     */
    public void stopService() {
        Intent serviceIntent= new Intent(getBaseContext(), PlayerService.class);
        stopService(serviceIntent);
    }
    /**
     * The receiver is registered and the waiting dialog shown before the managers load, so a
     * completion notification posted during or after loading finds the receiver and can close the
     * dialog. sAudio receives its context before the managers that use it load, and the player
     * service starts last.
     */
    protected void setupComponents() {
        setupUMeng();
        registerNotifications();

        showIndicatorDialog();
        sAudio.getInstance().setContext(this);
        AdsManager.getInstance().load(this);
        ContentManager.getInstance().load(this);
        DownloadManager.getInstance().load(this);

        startService();
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise this request's answer.
     */
    private static final int PERMISSIONS_CODE_REQUEST_WRITE_EXTERNAL_STORAGE = 23;

    /**
     * Below API 23 permissions are granted at install time, so the flag is set directly. Otherwise
     * a runtime request is made when the permission is missing, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            m_ownedPermissions = true;
            return;
        }
        if (ContextCompat.checkSelfPermission(Common.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_CODE_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            m_ownedPermissions = true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignored once permission is held. Only grantResults[0] is examined because one permission
        // is requested. A denial shows an alert whose single button ends the process with
        // System.exit(1). A grant runs the deferred initComponents here.
        if (m_ownedPermissions == false) {
            if (requestCode == PERMISSIONS_CODE_REQUEST_WRITE_EXTERNAL_STORAGE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_ownedPermissions = true;
                }
                else {
                    new AlertDialog.Builder(this).setTitle("警告")
                            .setMessage("本程序无写入权限,因此无法生成临时文件,即将关闭!")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(1);
                                }})
                            .show();
                }
                if (m_ownedPermissions) {
                    initComponents();
                }
            }
        }
    }
    public void showHistory() {
        // Does nothing when the history list is already the top fragment, recognised by its
        // "historyRecordsItem" tag.
        Fragment frag = Common.FragmentTracker.getInstance().last();
        String tag = frag.getTag();
        if (tag == null || tag.equals("historyRecordsItem") == false) {
            PlayHistoryManager pm = PlayHistoryManager.getInstance();
            PlayHistoryManager.HistoryRecord recs[] = pm.allRecords();
            // A null record array and a list of records that all fail to resolve both end in the
            // same "no history" toast.
            if (recs == null) {
                Toast toast = Toast.makeText(this, "无播放记录", Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                ArrayList<Map> lst = new ArrayList<>();
                for (int i = 0; i < recs.length; i ++) {
                    PlayHistoryManager.HistoryRecord rec = recs[i];
                    // Each record is mapped back to a current content item by its relative path;
                    // records whose path no longer resolves are dropped, so 5 records with 2 stale
                    // paths give 3 rows.
                    Map item = ContentManager.getInstance().queryMediaPath(rec.relativePath);
                    if (item != null)
                        lst.add(item);
                }
                if (lst.size() == 0) {
                    Toast toast = Toast.makeText(this, "无播放记录", Toast.LENGTH_LONG);
                    toast.show();
                }
                else {
                    // ItemsFragment takes a Map[], so the list is copied into an array of the same
                    // size.
                    Map[] items = new Map[lst.size()];
                    for (int i = 0; i < lst.size(); i ++)
                        items[i] = lst.get(i);

                    ItemsFragment historyFragment = new ItemsFragment();
                    historyFragment.m_isRoot = false;
                    historyFragment.m_itemsTitle = "播放历史";
                    historyFragment.m_items = items;
                    historyFragment.m_listener = new ItemsFragment.OnListFragmentInteractionListener() {
                        @Override
                        public void onListFragmentInteraction(Map item) {
                            ClientBaseActivity activity = m_weakSelf.get();
                            activity.showItem(item);
                        }
                    };
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    // add rather than replace keeps the fragment underneath alive, and the
                    // transaction goes on the back stack.
                    ft.add(R.id.contentFrame, historyFragment, "historyRecordsItem");
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }


            }
        }
    }
    @SuppressWarnings("unchecked")
    public void  showItem(Map  item) {
        assert(item != null);
        String  style = (String)item.get("style");
        String  name = (String)item.get("name");
        String  relativePath = (String)item.get("relativePath");

        if (style.equals("items")) {
            ArrayList arr = (ArrayList)item.get("items");
            // An empty or missing child list returns before any fragment is added or refresh is
            // changed.
            if (arr == null || arr.isEmpty())
                return;
            Map[] items = new Map[arr.size()];
            for (int i = 0; i < arr.size(); ++i) {
                items[i] = (Map)arr.get(i);
            }
            ItemsFragment frag = new ItemsFragment();
            frag.m_isRoot = false;
            frag.m_itemsTitle = name;
            frag.m_items = items;
            frag.m_listener = new ItemsFragment.OnListFragmentInteractionListener() {
                @Override
                public void onListFragmentInteraction(Map  item) {
                    m_weakSelf.get().showItem(item);
                }
            };
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            // Each nested screen gets a unique tag from Common, so repeated navigation never
            // collides with an existing tag.
            ft.add(R.id.contentFrame, frag, Common.getInstance().getUniqueTag());
            ft.addToBackStack(null);
            ft.commit();
            m_refreshLayout.setEnabled(false);
        }
        else if (style.equals("album")) {
            // When the player already holds an album, it switches only if the relative paths
            // differ, so reopening the current album keeps its position. Paused playback resumes
            // in both cases. With no album loaded, the item is started directly.
            PlayerService   ps = PlayerService.getService();
            Map     album = ps.getAlbum();
            if (album != null) {
                String  album_relativePath = (String)album.get("relativePath");
                if (album_relativePath.equals(relativePath) == false)
                    ps.startWithAlbum(item);

                if (ps.isPaused())
                    ps.play(false);
            }
            else {
                ps.startWithAlbum(item);
            }

            // The player calls above run before this emptiness check, so an album with no items
            // still starts playback but shows no playlist.
            ArrayList arr = (ArrayList)item.get("items");
            if (arr == null || arr.isEmpty())
                return;

            Map[] items = new Map[arr.size()];
            for (int i = 0; i < arr.size(); ++i) {
                items[i] = (Map)arr.get(i);
            }
            PlaylistFragment  pl_frag = new PlaylistFragment();
            pl_frag.m_itemsTitle = name;
            pl_frag.m_items = items;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            ft.add(R.id.contentFrame, pl_frag, Common.getInstance().getUniqueTag());
            ft.addToBackStack(null);
            ft.commit();
            m_refreshLayout.setEnabled(false);
        }
    }
    /**
     * Runs only after permission is held: managers and the receiver first, then the UI that reads
     * their data, then the splash ad on top.
     */
    private void initComponents() {
        setupComponents();
        setupUIItems();
        AdsManager.getInstance().loadAndShowSplash(this);
    }

    /** |--- menu handling begins ---------------------------------------------------------------*/
    @Override
    public boolean  onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main_menu, menu);
        // The menu items are inflated before delegating, so the superclass result decides whether
        // the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean  onOptionsItemSelected(MenuItem item) {
        int mid = item.getItemId();
        // Routes the three menu actions to the player screen, the history list and the settings
        // activity. Every selection still passes to the superclass.
        if (mid == R.id.action_player) {
            PlayerFragment.show(this);
        }
        else if (mid == R.id.action_history) {
            showHistory();
        }
        else if (mid == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    /** |--- menu handling ends ---------------------------------------------------------------*/

    /** |--- activity lifecycle begins -------------------------------------------------------------- */
    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clientbase_activity);

        // The weak self reference and Common's context are set before requestPermission, which
        // reads the context from Common.
        m_weakSelf = new WeakReference<>(this);
        Common.getInstance().setContext(this);

        requestPermission();

        // If permission is already held, setup runs now; otherwise it waits for
        // onRequestPermissionsResult.
        if (m_ownedPermissions) {
            initComponents();
        }
    }
    @Override
    protected void onDestroy() {
        // The managers persist their state before the receiver is removed and the waiting dialog
        // is dismissed.
        AdsManager.getInstance().save();
        ContentManager.getInstance().save();
        DownloadManager.getInstance().save();
        unregisterNotifications();
        hideIndicatorDialog();
        super.onDestroy();
    }
    @Override
    public void  onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void  onPause() {
        super.onPause();

        // Play history is written on every pause, not only when the activity is destroyed.
        PlayHistoryManager.getInstance().save();

        MobclickAgent.onPause(this);
    }
    @Override
    public void     onStart() {
        super.onStart();
    }
    @Override
    public void     onStop() {
        super.onStop();
    }
    /** |--- activity lifecycle ends ----------------------------------------------------------- */

    @Override
    public void     onBackPressed() {
        // The tracker count includes the root fragment. With more than one fragment, the top one
        // is removed with the same fade animations used when it was added.
        if (Common.FragmentTracker.getInstance().count() > 1) {
            Fragment frag = Common.FragmentTracker.getInstance().last();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            ft.remove(frag);
            ft.commit();
            // Turns pull-to-refresh back on when at most two fragments are tracked, the case where
            // the root plus one pushed screen has its top screen removed.
            if (Common.FragmentTracker.getInstance().count() <= 2) {
                m_refreshLayout.setEnabled(true);
            }
        }
        else {
            // At the root, back sends the task to the background instead of finishing the
            // activity, so the activity and its player service keep running.
            moveTaskToBack(true);
        }
    }
}
