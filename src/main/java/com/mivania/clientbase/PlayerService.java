package com.mivania.clientbase;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.mivania.saudio.sAudioPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service {
	public static final String NOTI_PLAYER_CONNECTING = "NOTI_PLAYER_CONNECTING";
	public static final String NOTI_PLAYER_CONNECT_DONE = "NOTI_PLAYER_CONNECT_DONE";
	public static final String NOTI_PLAYER_ON_ENDOFDEMUXER = "NOTI_PLAYER_ON_ENDOFDEMUXER";
	public static final String NOTI_PLAYER_ON_NEED_BUFFERING = "NOTI_PLAYER_ON_NEED_BUFFERING";
	public static final String NOTI_PLAYER_ON_PAUSE = "NOTI_PLAYER_ON_PAUSE";
	public static final String NOTI_PLAYER_ON_RESUME = "NOTI_PLAYER_ON_RESUME";

	private Map m_album = null;
	private int m_itemIndex = 0;
	private sAudioPlayer m_player = null;
	private boolean m_isBuffering = false;						//是否正在缓冲状态
	private int m_abortTimes = 0;								//中断次数	
	private double m_playFact = 0.0;							//起始播放位置（0-1.0)
	private BroadcastReceiver m_receiver = null;				//广播接收对象
	private Timer m_checkTimer = null;							//定时器对象
	private long m_autoStopRemainMilliseconds = -1;					//计时器所剩时间
	/**
	 * Static, so the save throttle is shared across service instances.
	 */
	private static long m_last_save_playposition_time = 0;		//上一次保存时间点
	private CallHelper m_callHelper = null;						//电话监听类

	/***
	 * 定时停止播放
	 * @param remain_ms 毫秒计
	 */
	public void setAutoStop(long remain_ms){
		// Zero or negative values are ignored, so this cannot cancel a pending stop. stop() resets
		// the timer to -1.
		if(remain_ms > 0){
			m_autoStopRemainMilliseconds = remain_ms;
		}
	}//end setAutoStop
	
	
	/***
	 * 距离自动停止的时间
	 * @return
	 */
	public long getAutoStopRemainTime(){
		return m_autoStopRemainMilliseconds;
	}//end getAutoStopRemainTime
	
	
	private static long m_lastTickCountTriggeredTime = 0;		//上一次更新时间
	/***
	 * 定时触发的数据更新
	 */
	private void onTickCount(){
		// A tick queued before onDestroy finds no player.
		if(m_player == null || m_player.isOpen() == false){
			return;
		}
		if(isConnecting() == true || isRunning() == false){
			return;
		}
		long currTime = System.currentTimeMillis();
		long elapsed = currTime - m_lastTickCountTriggeredTime;
		// -1 means no auto stop. The value holds milliseconds, as passed to setAutoStop, and
		// counts down by the wall-clock time elapsed since the last full tick.
		if(m_autoStopRemainMilliseconds >= 0){
			m_autoStopRemainMilliseconds -= elapsed;
			if(m_autoStopRemainMilliseconds <= 0){
				stop();
				m_autoStopRemainMilliseconds = -1;
			}
		}//end if
		// The buffering check and history saving below run at most once per second.
		if(elapsed < 1000){
			return;
		}
		
		
		
		m_lastTickCountTriggeredTime = System.currentTimeMillis();
		double currPlayTime = playingDuration();	
		//正常播放下的时间
		double total_duration = duration();
		
		
		// Buffering is set by SMEDIA_NOTI_PLAYER_NEEDBUFFERING, which also pauses the player.
		// Resuming is decided here, once enough data is ahead.
		if(m_isBuffering == true){
			/*是否有数据足够了*/
			double sync_time = m_player.getBufferedTime() - currPlayTime;
			Common.Debug.d("Buffered time : %g", sync_time);
			if(m_player.isPaused() == false){
				m_isBuffering = true;
			}else{
				boolean is_need_resume = false;
				int buffered_size = m_player.getBufferedSize();
				double buffered_time = m_player.getBufferedTime();

				if(is_need_resume == false){
					// Resume once 2097152 bytes (2 MiB) are buffered, or once the buffer reaches
					// more than 10 s past the play position. At position 0 only the size test
					// applies.
					if( buffered_size >= 2097152){
						is_need_resume = true;
					}
					if(currPlayTime != 0.0){
						if(buffered_time - currPlayTime > 10.0){
							is_need_resume = true;
						}
					}
				}
				if(is_need_resume == true ){
					m_isBuffering = false;
					m_player.resume();		
				}
			}
		}else{
			if(m_player.isPaused() == false){
				long curr_milliseconds = System.currentTimeMillis();
				// Progress is saved at most every 2 s, and only while actually playing, not while
				// paused or buffering.
				if(curr_milliseconds - m_last_save_playposition_time > 2000){//每2秒钟保存一次
					PlayHistoryManager pm = PlayHistoryManager.getInstance();
					PlayHistoryManager.HistoryRecord hr = new PlayHistoryManager.HistoryRecord();
					hr.index = m_itemIndex;
					hr.position = currPlayTime;
					hr.duration = total_duration;
					pm.setAlbumHistoryRecord(m_album, hr);
					m_last_save_playposition_time = System.currentTimeMillis();	
				}//end if
			}//end if
		}
	}//end onTickCount
	
	
	/***
	 * 定时器设置
	 */
	private void setupCheckTimer(){
		/*注：挂接到主任务线程中处理 */
		Handler handler = new Handler( ){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					PlayerService.this.onTickCount();
					break;
				}//end switch
				super.handleMessage(msg);
			}//end handleMessage
		};//end handler
		
		TimerTask task = new TimerTask(){
			public void run( ){
				Message message = new Message();
				message.what = 1;
				// The timer thread only posts a message. onTickCount runs on the thread that
				// created the handler in onCreate, the main thread, which is the same thread as
				// the broadcast receiver.
				handler.sendMessage(message);
			}//end run
		};//end task
		m_checkTimer = new Timer(true);
		// The first tick comes after 1 s, then one every 1 s. The daemon timer does not keep the
		// process alive.
		m_checkTimer.schedule(task, 1000, 1000);
		return;
	}//end setupCheckTimer
	
	
	/***
	 * 取消定时器
	 */
	private void cancelCheckTimer(){
		if(m_checkTimer != null){
			m_checkTimer.cancel( );
			m_checkTimer = null;
		}//end if
	}//end cancelCheckTimer
	
	
	/***
	 * 获取当前播放专辑对象
	 * @return 返回Map类型
	 */
	public Map getAlbum( ){ return m_album; }
	
	
	/***
	 * 获取当前播放专辑中正在播放的项索引
	 * @return 返回Int类型
	 */
	public int getCurrentPlayingIndex( ){ return m_itemIndex; }
	
	
	public boolean isConnecting(){
		return m_player.isConnecting();
	}//end isConnecting
	
	
	public boolean isBuffering(){
		return m_isBuffering;
	}//end isBuffering
	
	
	public Map getCurrentItem( ){
		Map item = null;
		// Returns null when there is no album or no item list.
		if(m_album != null && m_itemIndex >= 0){
			ArrayList items = (ArrayList) m_album.get("items");
			if( items != null ){
				item = (Map)items.get(m_itemIndex);
			}//end if
		}//end if
		return item;
	}//end getCurrentItem
	
	
	public String getRelativePath( ){
		Map item = getCurrentItem( );
		// Returns "" rather than null when there is no current item.
		return item != null ? (String)item.get("relativePath") : "";
	}
	
	
	/*
	 * 播放管理类
	 */
	public PlayerService(){
		m_album = null;
		m_itemIndex = 0;
		m_player = null;
	}//end PlayerService
	
	
	/***
	 * 按播放历史播放专辑
	 * @param album Map对象，内部包括items 的ArrayList
	 */
	public void startWithAlbum(Map album){
		PlayHistoryManager pm = PlayHistoryManager.getInstance();
		PlayHistoryManager.HistoryRecord hr = pm.queryAlbumHistoryRecord(album);
		if(hr == null){
			hr = new PlayHistoryManager.HistoryRecord();
			hr.index = 0;
			hr.position = 0;
			hr.duration = 0;
			
			ArrayList items = (ArrayList)album.get("items");
			// The album is rejected without playing if it has no items, or if its first item has
			// no duration.
			if(items == null || items.size() == 0){
				Common.Debug.w("invalid album : %s", (String)album.get("name"));
				return;
			}//end if
			Map item = (Map)items.get(0);
			if(item == null || item.get("duration") == null){
				Common.Debug.w("invalid album : %s", (String)album.get("name"));
				return;
			}//end if
			Number duration = (Number)item.get("duration");
			// Example: a stored duration of 180000000 becomes 180.0.
			hr.duration = duration.doubleValue( ) /1000000;
			pm.setAlbumHistoryRecord(album, hr);
		}//end if
		double fact = 0;
		// Example: position 45 with duration 180 gives a start fraction of 0.25.
		if(hr.duration != 0 && hr.position > 0){
			fact = hr.position / hr.duration;
		}//end if
		start(album, hr.index, fact);
	}//end startWithAlbum
	
	
	/***
	 * 播放项
	 * @param album Map对象，内部包括items 的ArrayList
	 * @param index item索引
	 * @param fact 音频起始播放百分比(0.0-1.0)
	 */
	public void start(Map album, int index, double fact){
		assert(album != null);
		ArrayList items = (ArrayList) album.get("items");
		if(items == null || index >= items.size() ){
			Common.Debug.w("invalid album info"); 
			return ;
		}//end if
		
		// Album identity is compared by reference, so an equal but separate map restarts playback.
		if(album == m_album && index == m_itemIndex && m_player.isRunning() == true){  
			return;
		}//end if
		
		if(m_player.isConnecting() == true){
			Common.Debug.w("Player is connecting"); 
			return;
		}
		
		if(fact < 0){
			fact = 0.0;
		}
		// A fraction at or past the end is pulled back to 0.97 so playback does not open at the
		// very end.
		if(fact >= 1.0){
			fact = 0.97;
		}
		// stop() releases the audio and power managers, so it must run before they are acquired
		// below; in the other order the new acquisition would be released at once.
		stop();
		
		Common.getInstance().getPowerManager().acquire();
		Common.getInstance().getAudioManager().acquire();

		m_album = album;
		m_itemIndex = index;
		Map item = (Map)items.get(index);
		
		ContentManager cm = ContentManager.getInstance();
		DownloadManager dm = DownloadManager.getInstance();
		
		String localPath = cm.itemLocalPath(item);
		String rtmpPath = cm.itemRtmpURL(item);
		
		m_isBuffering = false;
		m_abortTimes = 0;
		// Opening is asynchronous. The start fraction is kept here and only applied when
		// SMEDIA_NOTI_PLAYER_OPEN_DONE arrives with status true.
		m_playFact = fact;	
		Map attr = new HashMap();
		attr.put("path", (String) item.get("relativePath"));
		Common.logEvent(Common.UMENGEvent.PLAY, attr);
		// A finished download is played from the local file. Anything else is streamed from the
		// RTMP address.
		if(dm.fileStatus(item) == DownloadManager.TaskStatus.DOWNLOADED_T){
			m_player.openAsync(localPath);
		}else
			m_player.openAsync(rtmpPath);
		return;
	}//end start
	
	
	/***
	 * 停止播放
	 */
	public void stop(){
		// Aborts every 50 ms until the connection attempt ends. This blocks the calling thread
		// meanwhile.
		while(m_player.isConnecting() == true){
			m_player.abortConnecting();
			SystemClock.sleep(50);
		}//end while
		
		m_playFact = 0.0;
		m_isBuffering = false;
		m_abortTimes = 0;
		m_player.stop();
		m_player.close();
		m_autoStopRemainMilliseconds = -1;
		
		Common.getInstance().getAudioManager().release();
		Common.getInstance().getPowerManager().release();
		return ;
	}//end stop
	
	
	/*
	 * 播放/暂停
	 */
	public void play(boolean is_pause){
		if(m_player.isRunning() == true){
			if(is_pause == true){
				m_player.pause();
			}else{
				m_player.resume();
			}
		}else{
			// When nothing is open, playback restarts the album from its saved history instead of
			// resuming.
			if(m_album != null){
				startWithAlbum(m_album);
			}//end if
		}//end if
	}//end play
	
	public boolean isPaused( ){
		return m_player.isPaused();
	}
	public boolean isRunning( ){
		// Reports false when the player is not open, whatever isRunning would say.
		return m_player.isOpen() ? m_player.isRunning( ) : false;
	}
	
	/***
	 * 播放前一首
	 */
	public void playPrev(){
		if(m_album == null){
			Common.Debug.w("not set album"); 
			return;
		}//end if
		
		ArrayList items = (ArrayList) m_album.get("items");
		if(items == null ){
			Common.Debug.w("invalid album info"); 
			return ;
		}//end if
		
		int idx = m_itemIndex - 1;
		// At the first item this does nothing.
		if(idx >= 0){
			start(m_album, idx, 0.0);
		}//end if
	}//end playPrev
	
	
	/***
	 * 播放下一首
	 */
	public void playNext(){
		if(m_album == null){
			Common.Debug.w("not set album"); 
			return;
		}//end if
		
		ArrayList items = (ArrayList) m_album.get("items");
		if(items == null ){
			Common.Debug.w("invalid album info"); 
			return ;
		}//end if
		
		int idx = m_itemIndex + 1;
		// At the last item this does nothing.
		if(idx < items.size()){
			start(m_album, idx, 0.0);
		}//end if
	}//end playNext
	
	
	/***
	 * 获取已经播放的时间
	 * @return
	 */
	public double playingDuration(){
		return m_player.currentDuration();
	}//end playingDuration
	
	
	/***
	 * 获取当前总时间
	 * @return
	 */
	public double duration(){
		return m_player.duration( );
	}//end duration
	
	
	/*
	 * 定位
	 */
	public void seek(double fact){
		// Seeking is clamped to 0.98 so it never lands exactly at the end.
		if(fact >= 1.0){
			fact = 0.98;
		}//end if
		if(fact < 0.0){
			fact = 0.0;
		}//end if
		m_player.seek(fact);
	}//end seek
	
	public boolean isSeekable( ){/* 可定位？ */
		return m_player.isSeekable();
	}
	
	
	protected void postNotification(String noti_name, boolean status, String itemRelativePath){
		Intent intent = new Intent();
		intent.setAction(Common.NOTI_TAG);
		intent.putExtra("name", noti_name);
		intent.putExtra("status", status);
		
		intent.putExtra("relativePath", itemRelativePath);
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(intent);
		return;
	}//end postNotification 
	
	
	/***
	 * 播放事件通知分发
	 */
	protected void registerNotifications( ){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(sAudioPlayer.NOTI_TAG);
		m_receiver = new BroadcastReceiver(){
			@Override 
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				Common.Debug.d("PlayerService::BroadcastReceiver::Intent::getAction()::%s", intent.getAction());
				if(action.equals(sAudioPlayer.NOTI_TAG) == true){
					String name = intent.getStringExtra("name");
					boolean status = intent.getBooleanExtra("status", true);
					
					// Taken before any branch below stops or starts playback, so the notification
					// names the item the event belongs to.
					String relativePath = getRelativePath();
					Common.Debug.w("PlayerService::BroadcastReceiver::Intent::name : %s, status : %s", name,status == true ? "true" : "false");
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_OPEN) == true){
						postNotification(NOTI_PLAYER_CONNECTING, status, relativePath);
						return;
					}//end if
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_OPEN_DONE) == true){
						m_isBuffering = false;
						m_abortTimes = 0;
						if(status == true){
							m_player.start(m_playFact);
						}else{
							stop();
							Map attr = new HashMap();
							attr.put("path", relativePath);
							Common.logEvent(Common.UMENGEvent.PLAY_FAILED, attr);
						}//end if
						postNotification(NOTI_PLAYER_CONNECT_DONE, status, relativePath);
						return;
					}//end if
							
					if(name.equals(sAudioPlayer.NOTI_PLAYER_START) == true){
						m_isBuffering = false;
						m_abortTimes = 0;
						return;
					}//end if
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_COMPLETED) == true){
						m_isBuffering = false;
						m_abortTimes = 0;
						// Read before stop(), which closes the player. Auto-advance only happens
						// if playback was not paused. playNext uses m_itemIndex, which stop()
						// leaves unchanged; the auto-stop time that stop() clears goes on with it.
						boolean should_play_next = !isPaused();
						long auto_stop = m_autoStopRemainMilliseconds;
						stop();
						if(should_play_next == true){
							playNext();
							m_autoStopRemainMilliseconds = auto_stop;
						}//end if
						return;
					}//end if
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_ABORT) == true){
						m_abortTimes += 1;
						// Read before stop() closes the player. Playback is only restarted from
						// saved history if it was not paused. The count and the auto-stop time,
						// which stop() and start() clear, are kept across the restart.
						boolean should_restart = !isPaused();
						if(m_abortTimes < 3){
							int abort_times = m_abortTimes;
							long auto_stop = m_autoStopRemainMilliseconds;
							stop();
							if(should_restart == true){
								startWithAlbum(m_album);
								m_autoStopRemainMilliseconds = auto_stop;
							}//end if
							m_abortTimes = abort_times;
						}else{
							stop();
							m_abortTimes = 0;
						}//end if
						
						return;
					}//end if

					if(name.equals(sAudioPlayer.NOTI_PLAYER_NEEDBUFFERING)){
						m_isBuffering = true;
						if(m_player.isPaused( ) == false){
							m_player.pause();
						}//end if
						postNotification(NOTI_PLAYER_ON_NEED_BUFFERING, status, relativePath);
						return;
					}//end if
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_DEMUXERONEOF)){
						// The demuxer reached the end of input, so no more data will arrive.
						// Resume now instead of waiting for the buffer thresholds.
						if(m_isBuffering == true){
							m_isBuffering = false;
							m_player.resume();
							postNotification(NOTI_PLAYER_ON_ENDOFDEMUXER, status, relativePath);
						}//end if
						return;
					}//end if
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_PAUSED)){
						postNotification(NOTI_PLAYER_ON_PAUSE, status, relativePath);						
						return;
					}//end if
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_RESUME)){
						m_isBuffering = false;
						postNotification(NOTI_PLAYER_ON_RESUME, status, relativePath);
						return;
					}//end if
					
					if(name.equals(sAudioPlayer.NOTI_PLAYER_NEED_RESTART) == true){
						m_isBuffering = false;
						m_abortTimes = 0;
						long auto_stop = m_autoStopRemainMilliseconds;
						stop();
						startWithAlbum(m_album);
						m_autoStopRemainMilliseconds = auto_stop;
						return;
					}//end if
				}//end if
				
				return;
			}//end onReceive
		};//end receiver
		lbm.registerReceiver(m_receiver, filter);
		
		m_callHelper = new CallHelper(this);
		m_callHelper.start();
		return;
	}//end registerNotifications
	
	
	protected void unregisterNotifications( ){
		m_callHelper.stop();
		m_callHelper = null;
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		if(m_receiver != null){
			lbm.unregisterReceiver(m_receiver);
			m_receiver = null;
		}//end if
		return;
	}//end unregisterNotifications
	
	
	//---------------------------------------
	// interfaces
	private static PlayerService m_instance = null;
	
	
	public static PlayerService getService( ){
		return m_instance;
	}//end getService
	
	
	@Override 
	public void onCreate( ){
		m_instance = this;
		// The player must exist before the receiver and timer are set up, since both use it.
		m_player = new sAudioPlayer(this);
		m_player.init();
		
		// History is loaded before any tick or start can read or save it.
		PlayHistoryManager.getInstance().load(this);
		
		registerNotifications();
		setupCheckTimer();
		//将service置于前台，不会随手机内存空间不足随意停止
		Notification note=new Notification(0, null,
                System.currentTimeMillis());
        note.flags|=Notification.FLAG_NO_CLEAR;
        startForeground(42, note);
	}//end onCreate
	
	
	@Override 
	public void onDestroy( ){
		// The timer is cancelled first; a tick it had already queued finds m_player null below.
		cancelCheckTimer( );
		unregisterNotifications();
		// History is saved before the player is torn down; stop() releases what start() acquired.
		PlayHistoryManager.getInstance().save();		
		stop();
		m_player.uninit();
		m_player = null;
		m_instance = null;
	}//end onDestroy
	
	
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId){
		// The system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}//end onStartCommand
	
	
	@Override 
	public IBinder onBind(Intent intent){
		// Binding is not supported. Callers use getService(), which returns null before onCreate
		// and after onDestroy.
		return null;
	}//end onBind

	
	@Override 
	public boolean onUnbind(Intent intent){
		return false;
	}//end onUnbind
	
	
	@Override 
	public void onRebind(Intent intent){
		
	}//end onRebind
}//end class
