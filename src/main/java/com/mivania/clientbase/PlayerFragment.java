/*
 * Shows a modal player panel over the current activity that mirrors and drives the shared
 * PlayerService. onCreateView inflates the layout, wires each button and the seek bar in setupUI,
 * and starts a half-second timer whose ticks call updateCtrlUI on the main thread; onDestroyView
 * cancels that timer. updateCtrlUI compares the PlayerState derived from the service with the last
 * one drawn. A change, or a forced call after a button press, redraws everything, while an
 * unchanged state only advances the seek bar and time labels. The seek bar listener and the tick
 * share m_seekBarBeginTouch, so playback progress does not overwrite a drag.
 */
package com.mivania.clientbase;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Opened through the static show method under the tag "pf"; onCreateDialog removes the window
 * title.
 */
public class PlayerFragment extends DialogFragment {
    /**
     * Values of the "name" extra in broadcasts sent with action Common.NOTI_TAG, which let
     * receivers tell the playlist request from the history request.
     */
    public static final String NOTI_SHOW_PLAYLIST = "NOTI_SHOW_PLAYLIST";
    public static final String NOTI_SHOW_PLAYHISTORYLIST = "NOTI_SHOW_PLAYHISTORYLIST";

    /**
     * Kept from onCreateView for showIndicatorDialog, so the waiting dialog can only be built
     * after the view exists.
     */
    private LayoutInflater m_inflater = null;

    /**
     * Non-null only while the waiting dialog is up; hideIndicatorDialog nulls it, so the next show
     * builds a fresh dialog.
     */
    private ProgressDialog m_indicatorDialog = null;
    /**
     * Created in onCreateView and cancelled in onDestroyView; ticks every 500 ms while the view
     * exists.
     */
    private Timer m_checkTimer = null;

    /**
     * Computed on demand by getPlayerState from the service's flags and used only to detect
     * changes between ticks.
     */
    private enum PlayerState {
        NONE_T,
        CONNECTING_T,
        PLAYING_T,
        PAUSED_T,
        STOPPED_T
    }

    /**
     * Written only when updateCtrlUI does a full redraw, so it holds the state the controls
     * currently show.
     */
    private PlayerState m_playerLastState = PlayerState.NONE_T;
    /**
     * Set when a touch on the seek bar begins and cleared once any seek has settled; while it is
     * set, ticks leave the bar and labels alone.
     */
    private boolean m_seekBarBeginTouch = false;

    private ImageView m_playButtonView;
    private ImageView m_playPrevButtonView;
    private ImageView m_playNextButtonView;
    private SeekBar m_playerSeekbar;
    private TextView m_elapsedTimeLabel;
    private TextView m_remainTimeLabel;
    private TextView m_titleLabel;

    private ImageView m_playlistButtonView;
    private ImageView m_autoStopButtonView;
    private ImageView m_historyListButtonView;
    private ImageView m_downloadButtonView;

    /**
     * No current item always gives NONE_T, whatever the other flags say. Connecting is checked
     * before running, so a connecting service reads as CONNECTING_T even if it also reports
     * running. Paused only counts while running.
     */
    private PlayerState getPlayerState () {
        PlayerService ps = PlayerService.getService();
        PlayerState stat;
        Map item = ps.getCurrentItem();
        if (item != null) {
            if (ps.isConnecting()) {
                stat = PlayerState.CONNECTING_T;
            }
            else if (ps.isRunning()) {
                if (ps.isPaused()) {
                    stat = PlayerState.PAUSED_T;
                }
                else {
                    stat = PlayerState.PLAYING_T;
                }
            }
            else {
                stat = PlayerState.STOPPED_T;
            }
        }
        else {
            stat = PlayerState.NONE_T;
        }
        return stat;
    }

    /**
     * Called with true after setup and after each button press, and with false from every timer
     * tick.
     */
    protected void updateCtrlUI (boolean force_update) {
        PlayerService ps = PlayerService.getService();
        PlayerState stat = getPlayerState();
        // Same state as last drawn and not forced: only the moving parts are refreshed.
        if (!force_update && stat == m_playerLastState) {
            if (stat == PlayerState.PLAYING_T || stat == PlayerState.PAUSED_T) {
                // Skipped during a drag, so the user's position stays visible, and while
                // buffering, when the reported position is not advancing.
                if (!m_seekBarBeginTouch && !ps.isBuffering()) {
                    long totalDuration = (long)ps.duration();
                    long currDuration = (long)ps.playingDuration();
                    long remainDuration = totalDuration - currDuration;
                    // A zero position leaves the bar and labels as they were rather than resetting
                    // them to zero.
                    if (currDuration > 0) {
                        m_playerSeekbar.setProgress((int)currDuration);
                        m_elapsedTimeLabel.setText(Common.Str.SecondsToString(currDuration));
                        m_remainTimeLabel.setText(Common.Str.SecondsToString(remainDuration));
                    }
                }
            }

            // Closes a waiting dialog that is still open after no state change has been seen, as
            // soon as the service is no longer connecting.
            if (m_indicatorDialog != null && !ps.isConnecting()) {
                hideIndicatorDialog();
            }
        }
        else {
            m_playerLastState = stat;

            Map item = ps.getCurrentItem();
            if (item != null) {
                String name = (String)item.get("name");
                // Drops only the last extension, for example "song.mp3" becomes "song" and
                // "a.b.mp3" becomes "a.b"; a name with no dot is kept whole.
                int idx = name.lastIndexOf(".");
                if (idx >= 0) {
                    name = name.substring(0, idx);
                }
                if (ps.isConnecting()) {
                    m_playerSeekbar.setEnabled(false);
                    m_playerSeekbar.setMax(0);
                    m_playerSeekbar.setProgress(0);
                    m_playerSeekbar.setEnabled(false);
                    m_elapsedTimeLabel.setText("00:00:00");
                    m_remainTimeLabel.setText("00:00:00");
                    m_titleLabel.setText(name);
                    m_playButtonView.setImageResource(R.drawable.player_btn_pause_selector);
                    // Posted rather than called, so the dialog appears after this redraw returns.
                    // It relies on m_inflater, which onCreateView sets before setupUI triggers the
                    // first forced update.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            showIndicatorDialog();
                        }
                    });
                }
                else if (ps.isRunning()) {
                    // Only a seekable stream gets a live bar; otherwise the bar is zeroed and
                    // disabled but the title is still shown.
                    if (ps.isSeekable()) {
                        m_playerSeekbar.setEnabled(true);
                        long totalDuration = (long)ps.duration();
                        long currDuration = (long)ps.playingDuration();
                        long remainDuration = totalDuration - currDuration;
                        // Max and progress use the same units as the labels, for example duration
                        // 300 at position 120 gives a bar at 120 of 300 with labels for 120
                        // elapsed and 180 remaining.
                        m_playerSeekbar.setMax((int) totalDuration);
                        m_playerSeekbar.setProgress((int) currDuration);
                        m_playerSeekbar.setEnabled(true);
                        m_elapsedTimeLabel.setText(Common.Str.SecondsToString(currDuration));
                        m_remainTimeLabel.setText(Common.Str.SecondsToString(remainDuration));
                        m_titleLabel.setText(name);
                    }
                    else {
                        m_playerSeekbar.setMax(0);
                        m_playerSeekbar.setProgress(0);
                        m_playerSeekbar.setEnabled(false);
                        m_elapsedTimeLabel.setText("00:00:00");
                        m_remainTimeLabel.setText("00:00:00");
                        m_titleLabel.setText(name);
                    }
                    // Once running, any waiting dialog from the connecting phase is closed here.
                    hideIndicatorDialog();
                    if (ps.isPaused()) {
                        m_playButtonView.setImageResource(R.drawable.player_btn_play_selector);
                    }
                    else {
                        m_playButtonView.setImageResource(R.drawable.player_btn_pause_selector);
                    }
                }
                else {
                    m_playerSeekbar.setMax(0);
                    m_playerSeekbar.setProgress(0);
                    m_playerSeekbar.setEnabled(false);
                    m_elapsedTimeLabel.setText("00:00:00");
                    m_remainTimeLabel.setText("00:00:00");
                    m_titleLabel.setText(name);
                    m_playButtonView.setImageResource(0);
                    m_playButtonView.setImageResource(R.drawable.player_btn_play_selector);
                }
            }
            else {
                // No current item: everything is cleared, including the title.
                m_playerSeekbar.setMax(0);
                m_playerSeekbar.setProgress(0);
                m_playerSeekbar.setEnabled(false);
                m_elapsedTimeLabel.setText("00:00:00");
                m_remainTimeLabel.setText("00:00:00");
                m_titleLabel.setText("");
                m_playButtonView.setImageResource(0);
                m_playButtonView.setImageResource(R.drawable.player_btn_play_selector);
            }
        }
    }

    /**
     * Binds all views from the inflated layout, attaches their listeners, and ends with a forced
     * updateCtrlUI so the controls match the service before the first tick.
     */
    protected void setupUI (View parentView) {
        m_playButtonView = (ImageView)parentView.findViewById(R.id.PlayButtonView);
        m_playPrevButtonView = (ImageView)parentView.findViewById(R.id.PlayPrevButtonView);
        m_playNextButtonView = (ImageView)parentView.findViewById(R.id.PlayNextButtonView);
        m_playerSeekbar = (SeekBar)parentView.findViewById(R.id.PlayerSeekBar);
        m_elapsedTimeLabel = (TextView)parentView.findViewById(R.id.ElapsedTimeLabel);
        m_remainTimeLabel = (TextView)parentView.findViewById(R.id.RemainTimeLabel);
        m_titleLabel = (TextView)parentView.findViewById(R.id.TitleLabel);
        m_playlistButtonView = (ImageView)parentView.findViewById(R.id.PlaylistButtonView);
        m_autoStopButtonView = (ImageView)parentView.findViewById(R.id.AutoStopButtonView);
        m_historyListButtonView = (ImageView)parentView.findViewById(R.id.HistoryListButtonView);
        m_downloadButtonView = (ImageView)parentView.findViewById(R.id.DownloadButtonView);

        m_playButtonView.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                PlayerService ps = PlayerService.getService();
                // Passes the inverse of the current paused flag; the post-seek code resumes a
                // paused player with play(false). The forced update swaps the icon at once instead
                // of waiting for the next tick.
                ps.play(!ps.isPaused());
                updateCtrlUI(true);
            }
        });

        m_playPrevButtonView.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                PlayerService ps = PlayerService.getService();
                ps.playPrev();
                updateCtrlUI(true);
            }
        });

        m_playNextButtonView.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                PlayerService ps = PlayerService.getService();
                ps.playNext();
                updateCtrlUI(true);
            }
        });

        m_playerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
            // Last position the user dragged to, or -1 when no user move has happened since the
            // current touch began.
            int m_lastPos = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Common.Debug.d("onProgressChanged : is user : %s, pos : %d", fromUser ? "true" : "false", progress);
                // Changes made by updateCtrlUI arrive with fromUser false and are ignored, so only
                // a drag updates the labels here.
                if (fromUser) {
                    m_lastPos = progress;

                    PlayerService ps = PlayerService.getService();
                    long totalDuration = (long)ps.duration();
                    long currDuration = m_lastPos;
                    // The remaining time is recomputed from the drag position, for example
                    // dragging to 120 on a 300 duration shows 180 remaining.
                    long remainDuration = totalDuration - currDuration;
                    m_elapsedTimeLabel.setText(Common.Str.SecondsToString(currDuration));
                    m_remainTimeLabel.setText(Common.Str.SecondsToString(remainDuration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Common.Debug.d("onStartTrackingTouch");
                m_lastPos = -1;
                // From here until the seek settles, ticks stop moving the bar.
                m_seekBarBeginTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Common.Debug.d("onStopTrackingTouch");

                boolean seeked = false;
                // A seek happens only if the user actually moved the thumb during this touch and
                // the player is running and seekable.
                if (m_lastPos >= 0) {
                    final PlayerService ps = PlayerService.getService();
                    if (ps.isRunning()) {
                        if (ps.isSeekable()) {
                            // A zero duration would make the fraction below meaningless, so no
                            // seek is attempted.
                            if ((long)ps.duration() > 0) {
                                double fact = m_lastPos / ps.duration();
                                ps.seek(fact);
                                seeked = true;

                                // Resumes a paused player after the seek and only then lets ticks
                                // update the bar again, so the bar does not jump back to the old
                                // position in between.
                                Runnable delayRun = new Runnable() {
                                    @Override
                                    public void run () {
                                        PlayerService ps = PlayerService.getService();
                                        if (ps.isPaused()) {
                                            ps.play(false);
                                        }

                                        m_seekBarBeginTouch = false;
                                    }
                                };
                                // The one-second delay gives the service time to report the new
                                // position before ticks resume.
                                new Handler().postDelayed(delayRun, 1000);
                            }
                        }
                    }
                }
                // No seek was made, so progress updates must resume right away
                if (!seeked) {
                    m_seekBarBeginTouch = false;
                }
            }
        });

        m_autoStopButtonView.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                final PlayerService ps = PlayerService.getService();
                String title = "定时关闭";
                // Milliseconds, hence the division by 1000 before formatting as seconds below.
                long remain_time = ps.getAutoStopRemainTime();
                // When nothing is running the remaining time is ignored, so the title stays the
                // default one.
                if (!ps.isRunning()) {
                    remain_time = -1;
                }
                if (remain_time > 0) {
                    title = "剩余时间 : " + Common.Str.SecondsToString(remain_time/1000);
                }
                // Entry order matches the index checks in the click handler: indexes 0 to 3 are
                // timed choices and 4 turns the timer off.
                final String[] items = {"15分钟","30分钟", "60分钟","90分钟","关闭"};
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A choice made while nothing is running is dropped without
                                // setting a timer or logging.
                                if (ps.isRunning()) {
                                    String timeStr = "";
                                    if (i == 0) {
                                        timeStr = "15分钟";
                                        // Durations are passed in milliseconds, for example 15 *
                                        // 60 * 1000 = 900000.
                                        ps.setAutoStop(15 * 60 * 1000);
                                    } else if (i == 1) {
                                        timeStr = "30分钟";
                                        ps.setAutoStop(30 * 60 * 1000);
                                    } else if (i == 2) {
                                        timeStr = "60分钟";
                                        ps.setAutoStop(60 * 60 * 1000);
                                    } else if (i == 3) {
                                        timeStr = "90分钟";
                                        ps.setAutoStop(90 * 60 * 1000);
                                    } else if (i == 4) {
                                        timeStr = "关闭";
                                        ps.setAutoStop(-1);
                                    }

                                    // The chosen entry's label is sent as the "Time" attribute of
                                    // the usage event.
                                    Map attr = new HashMap();
                                    attr.put("Time", timeStr);
                                    Common.logEvent(Common.UMENGEvent.USING_AUTOSTOP, attr);
                                }
                            }
                        })
                        .setNegativeButton("确定", null)
                        .show();

                // The alert is built on the activity, not this fragment, so it stays open after
                // the panel is dismissed.
                dismiss();
            }
        });

        m_playlistButtonView.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                // Runs 500 ms after the dismiss below, when the fragment has no activity any more.
                // It only broadcasts when the album has a relativePath.
                final Activity act = getActivity();
                // The handler belongs to the main thread that runs this click, so the runnable
                // also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        PlayerService ps = PlayerService.getService();
                        Map album = ps.getAlbum();
                        if (album != null) {
                            String relativePath = (String)album.get("relativePath");
                            if (relativePath != null) {
                                Intent intent = new Intent();
                                intent.setAction(Common.NOTI_TAG);
                                intent.putExtra("name", NOTI_SHOW_PLAYLIST);
                                intent.putExtra("status", true);
                                intent.putExtra("relativePath", relativePath);
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(act);
                                lbm.sendBroadcast(intent);
                            }
                        }
                    }
                }, 500);
                dismiss();
            }
        });

        m_historyListButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The activity is captured before dismiss for the same reason as in the playlist
                // handler; this broadcast is sent unconditionally.
                final Activity act = getActivity();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        Intent intent = new Intent();
                        intent.setAction(Common.NOTI_TAG);
                        intent.putExtra("name", NOTI_SHOW_PLAYHISTORYLIST);
                        intent.putExtra("status", true);
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(act);
                        lbm.sendBroadcast(intent);
                    }
                }, 500);

                dismiss();
            }
        });

        m_downloadButtonView.setOnClickListener(new View.OnClickListener () {
            public void onClick(View view) {
                // The activity is captured before dismiss, as in the other delayed handlers, for
                // use by the ad shown after queuing the download.
                final Activity act = getActivity();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run () {
                        PlayerService ps = PlayerService.getService();
                        Map item = ps.getCurrentItem();
                        if (item != null) {
                            ContentManager cm = ContentManager.getInstance();
                            DownloadManager dm = DownloadManager.getInstance();

                            // The URL comes from the item, but the user name and password come
                            // from the content manager, not from the item.
                            String url = cm.itemHttpUrl(item);
                            String usr = cm.itemHttpUserName();
                            String pwd = cm.itemHttpPassword();

                            // The item is queued only if it is still current when the 500 ms delay
                            // ends.
                            dm.downloadItem(item, url, usr, pwd);

                            AdsManager ads = AdsManager.getInstance();
                            ads.showAdInstlView(act);
                        }
                    }
                }, 500);

                dismiss();
            }
        });

        // First full draw; it also records m_playerLastState so later ticks can detect changes.
        updateCtrlUI(true);
    }

    /**
     * Reuses an open dialog if there is one, but inflates a new progress layout on each call.
     */
    protected void showIndicatorDialog() {
        if (m_indicatorDialog == null) {
            m_indicatorDialog = new ProgressDialog(getActivity(), R.style.WaitingProgressDialogStyle);
        }

        View progress_view = m_inflater.inflate(R.layout.progress_waiting, null);

        // The content view is set after show, replacing the layout the dialog creates when it is
        // first shown.
        m_indicatorDialog.show();
        m_indicatorDialog.setContentView(progress_view);
        // Back cannot close it; only hideIndicatorDialog, driven by the service leaving the
        // connecting state, removes it.
        m_indicatorDialog.setCancelable(false);
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and nothing happens.
     */
    protected void hideIndicatorDialog() {
        if (m_indicatorDialog != null) {
            m_indicatorDialog.dismiss();
            m_indicatorDialog = null;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Unforced, so most ticks only move the seek bar and labels.
     */
    private void onTickCount() {
        updateCtrlUI(false);
    }

    private void setupCheckTimer () {
        // The handler is bound to the thread running setupCheckTimer, the main thread from
        // onCreateView, so ticks reach the views on that thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1 : {
                        onTickCount();
                    } break;
                }
                super.handleMessage(msg);
            }
        };
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer thread does not touch views; it only posts message 1, which the
                // handler above maps to onTickCount.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        // Daemon timer, so its thread does not keep the process alive.
        m_checkTimer = new Timer(true);
        // First tick after 500 ms, then every 500 ms.
        m_checkTimer.schedule(task, 500, 500);
    }

    private void cancelCheckTimer () {
        if (m_checkTimer != null) {
            m_checkTimer.cancel();
            m_checkTimer = null;
        }
    }

    /**
     * m_inflater must be set before setupUI, because the forced update there can post
     * showIndicatorDialog.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_inflater = inflater;

        View v = inflater.inflate(R.layout.fragment_player, container, false);
        setupUI(v);
        // Started here and cancelled in onDestroyView, so the tick never runs on a destroyed view.
        setupCheckTimer();

        final Activity act = getActivity();
        Runnable delayRun = new Runnable() {
            @Override
            public void run () {
                AdsManager ads = AdsManager.getInstance();
                ads.showAdInstlView(act);
            }
        };
        // The activity is captured now for the ad shown two seconds after the panel opens.
        new Handler().postDelayed(delayRun, 2000);

        return v;
    }

    public void onDestroyView() {
        // Cancelled before the views go away, so no further ticks are queued for them.
        cancelCheckTimer();
        super.onDestroyView();
    }

    /**
     * The title feature is requested here, before DialogFragment gives the dialog its content.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Each call creates a new instance and shows it with the activity's support fragment manager.
     */
    public static void show (AppCompatActivity activity) {
        PlayerFragment pf = new PlayerFragment();
        pf.show(activity.getSupportFragmentManager(), "pf");
    }
}
