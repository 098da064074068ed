/*
 * Holds the state of one remote-app streaming session in a shared instance. init prepares a
 * CloudInit with the app key. Once that init has succeeded, start stacks a SurfacePlayer and a
 * touch layer on the activity and posts device details to the start URL. On success it opens a
 * ControlConnection to the returned agent address and plays video from the returned streamer
 * address. Touches on the layer reach the control connection only after the second video frame.
 * stop closes the control connection, asks the server to end the session, stops the player and
 * sends a stat record describing how the session ended.
 */
package garvalix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garretix.sdk.common.AssistApi;
import com.garretix.sdk.common.DeviceInfo;
import com.garretix.sdk.common.HttpClient;
import com.garretix.sdk.common.SessionStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamSession {
	private static StreamSession instance;

	public static boolean enabled = true;
	public static StreamSession getInstance(){
		if (instance==null){
			instance = new StreamSession();
		}
		return instance;
	}
	
	private Activity activity;
	private PlayerCallback callback;

	private String sessionId = null;
	private String clientId = null;
	private String streamHost = null;
	private int streamPort;
	private RelativeLayout keyLayer;
	private RelativeLayout touchLayer;
	private SurfacePlayer player;
	private int pendingError = 0;
	private int dragOffsetX, dragOffsetY;
	private String appKey = "";

	private LayoutInflater inflater;
	private long startTime = 0;
	private JSONObject statJson;
	/**
	 * Counts video frames since the last start; the count of 2 is what enables control.
	 */
	private int frameCount = 0;

	private boolean dragged = false;
	private boolean needsLayout = false;
	private boolean controlReady = false;
	private boolean stopped = false;
	private CloudInit initTask;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the instance, so the
	 * first getInstance call must come from a thread that has one, such as the main thread; view
	 * work from network and player callbacks is posted through it.
	 */
	private Handler handler = new Handler();
	
	private ControlConnection controlConn;
	private float downX = 0;
	private float downY = 0;
	private long lastTouchTime = 0;
	private String target;
	/**
	 * These flags pick the end description stop() sends. startFailed stays true until a start
	 * reply has rtn 0, and startRtn keeps a non-zero rtn for that text. streamClosed turns true at
	 * the second frame, and appCrashed turns true when the agent reports a crash.
	 */
	private boolean appCrashed = false;
	private boolean streamClosed = false;
	private boolean startFailed = true;
	private int startRtn = 0;

	/**
	 * Any exception, for example from the package lookup, is swallowed, so the object may hold
	 * only the fields put before it. The version code is sent as a string, and appId ends up as
	 * client_info.via.
	 */
	private JSONObject buildStartParams(String clientId, String target, String appId,String quality,String key){
		JSONObject startParams = new JSONObject();
		try{
			startParams.put("client_id", clientId);
			startParams.put("target", target);
			
			DeviceInfo deviceInfo = DeviceInfo.create(activity, activity.getPackageName(), 
					activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode+"");

			JSONObject clientInfo = new JSONObject();
			clientInfo.put("imei", deviceInfo.imei);
			clientInfo.put("android_id", deviceInfo.androidId);
			clientInfo.put("mac", deviceInfo.mac);
			clientInfo.put("platform", deviceInfo.platform);
			clientInfo.put("app", deviceInfo.app);
			clientInfo.put("ver", deviceInfo.ver);
			clientInfo.put("model", deviceInfo.model);
			clientInfo.put("os", deviceInfo.os);
			clientInfo.put("osv", deviceInfo.osv);
			clientInfo.put("android_ver", deviceInfo.androidVer);
			clientInfo.put("net", deviceInfo.net);
			clientInfo.put("resolution", deviceInfo.resolution);
			clientInfo.put("via", appId);
			
			clientInfo.put("serial", Build.SERIAL);
			clientInfo.put("sdk_ver", Build.VERSION.SDK);
			clientInfo.put("imsi", AssistApi.getImsi(activity));
			
			startParams.put("client_info", clientInfo);
			startParams.put("quality", quality);
			startParams.put("app_key", key);
		}catch(Exception ex){
			
		}
		Log.v("QC",startParams.toString());
		return startParams;
	}

	/** Adds one-pixel black lines along the edges of the content area. */
	public static void addBlackBorders(Activity activity){
		RelativeLayout topBorder = new RelativeLayout(activity);
		topBorder.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,1);
		// Margins of -20 push this line and the last one 20 px past the top and left edges, while
		// the two in between are offset by the full screen width and height; every call adds four
		// more views that nothing here removes.
		param.topMargin = -20;
		
		activity.addContentView(topBorder,param);
		
		
		RelativeLayout leftBorder = new RelativeLayout(activity);
		leftBorder.setBackgroundColor(Color.BLACK);
		param = new RelativeLayout.LayoutParams(
				1,RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = AssistApi.getScreenWidth(activity);
		activity.addContentView(leftBorder,param);

		RelativeLayout bottomBorder = new RelativeLayout(activity);
		bottomBorder.setBackgroundColor(Color.BLACK);
		param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,1);
		param.topMargin = AssistApi.getScreenHeight(activity);
		activity.addContentView(bottomBorder,param);

		RelativeLayout rightBorder = new RelativeLayout(activity);
		rightBorder.setBackgroundColor(Color.BLACK);
		param = new RelativeLayout.LayoutParams(
				1, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = -20;
		activity.addContentView(rightBorder,param);
	}
	
	/**
	 * Posted because it adds views; the key panel and borders are added only when start was called
	 * with needsSoftKey, and playback then begins with the session id from the start reply.
	 */
	private void resumePlayback(final PlayerCallback callback){
		handler.post(new Runnable(){

			@Override
			public void run() {
				if(needsLayout){
					addVirtualKeys();
					addBlackBorders(activity);
				}
				startPlayer(sessionId,callback);
			}
			
		});
	}
	
	/**
	 * Completes the last entry of the list built by startStat with an end time, type 0 and the
	 * description, then sends the whole object; statJson is read without a null check, so
	 * startStat must have run first.
	 */
	private void recordStatEnd(String desc){
		try {
			JSONArray tempList = statJson.getJSONArray(AssistApi.STAT_LIST_KEY);
			JSONObject tempJson = tempList.getJSONObject(tempList.length()-1);
			tempJson = tempJson.getJSONObject("json");

			tempJson.put("endtime", System.currentTimeMillis());
			tempJson.put("type", 0);
			tempJson.put("desc", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendStat();
	}

	/**
	 * Streams in telecontrol mode from the address taken from the start reply's streamer_addr,
	 * with all player events routed to the listener built below.
	 */
	private void startPlayer(String sessionId, PlayerCallback callback){
		player.play(SurfacePlayer.PlayMode.PlayMode_Telecontrol, 
				streamHost, streamPort, 0, sessionId, 1920, 1080, 
				false, createPlayerListener(callback));
	}

	private SurfacePlayer.FrameListener createPlayerListener(final PlayerCallback listener) {
		return new SurfacePlayer.FrameListener() {

			@Override
			public void onVideoFrame(byte[] data, int nLen) {
				frameCount++;
				// control is enabled once the second video frame arrives
				if(frameCount == 2){
					// Runs only on the frame where the count equals 2, so later frames do nothing;
					// setting streamClosed here makes stop() record "close" rather than "no
					// video".
					if(listener!=null){
						listener.onViewAdded(touchLayer);
					}
					controlReady = true;
					streamClosed = true;
				}
			}

			@Override
			public void onVideoSize(int w, int h) {
				if(listener!=null){
					listener.onSize(w,h);
				}
			}

			@Override
			public void onAudioFrame(byte[] data, int length) {
				
			}

			@Override
			public void onStatus(int error) {
				// Every status, whatever its code, becomes a network error 500 ms later; stopped
				// is read when the runnable runs, so a stop() within those 500 ms suppresses it.
				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						if(listener!=null && !stopped){
							listener.onErrorCode(ErrorCode.QCIErr_NETWORK);
						}else{
							Log.v("QC","视频正常切断");
						}
					}
					
				}, 500);
			}
		};
	}
	
	/**
	 * Replaces any earlier stat object with a single entry of type 1, keyed by target with count 1
	 * and a start time; recordStatEnd later adds the end fields to that entry's json object.
	 */
	private void startStat(String target){
		statJson = new JSONObject();
		try {
			JSONArray statArray;
			statArray = new JSONArray();
	
			JSONObject statObj = new JSONObject();
			statObj.put("type", 1);
			statObj.put("key", target);
			statObj.put("count", 1);
	
			JSONObject tempJson = new JSONObject();
			tempJson.put("starttime", System.currentTimeMillis());
			statObj.put("json", tempJson);
			statArray.put(statObj);
			statJson.put(AssistApi.STAT_LIST_KEY, statArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// Lets the virtual key panel be dragged inside the touch layer; a tap without dragging is reported to the callback.
	private View.OnTouchListener createDragListener(){
		return new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View view, MotionEvent event) {
				
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						RelativeLayout.LayoutParams layoutParams = 
								(RelativeLayout.LayoutParams)view.getLayoutParams();
						// Keeps the finger's distance from the panel's corner so the panel does
						// not jump; e.g. leftMargin 120 and rawX 150 give an offset of 30, and a
						// later move to rawX 200 puts left at 170.
						dragOffsetX = x-layoutParams.leftMargin;
						dragOffsetY = y-layoutParams.topMargin;
						dragged = false;
					break;
					
					case MotionEvent.ACTION_MOVE:
						layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
						int left = x-dragOffsetX;
						int top = y-dragOffsetY;
						// These four checks keep the whole panel inside the touch layer.
						if(left<0){
							left = 0;
						}
						if(top<0){
							top = 0;
						}
						if(left+view.getWidth()>touchLayer.getWidth()){
							left = touchLayer.getWidth()-view.getWidth();
						}
						if(top+view.getHeight()>touchLayer.getHeight()){
							top = touchLayer.getHeight()-view.getHeight();
						}
						int dx = layoutParams.leftMargin-left;
						int dy = layoutParams.topMargin-top;
						if(dy<0){
							dy = -dy;
						}
						if(dx<0){
							dx = -dx;
						}
						// Moves of 5 px or less on both axes change nothing and leave dragged
						// false, so a slightly shaky press still counts as a tap on release.
						if(dy<=5 && dx<=5){
							break;
						}
						layoutParams.leftMargin = left;
						layoutParams.topMargin = top;
						dragged = true;
						view.setLayoutParams(layoutParams);
					break;

					case MotionEvent.ACTION_UP:
						if(!dragged){
							if(callback!=null){
								callback.onViewRemoved(keyLayer);
							}
							break;
						}
						// After a drag the panel animates to the position snapToEdge returns, and
						// those params are applied when the animation ends.
						final RelativeLayout.LayoutParams target = AssistApi.snapToEdge(view,touchLayer);
						Animation ani = AssistApi.createMoveAnimation(target, 
								(RelativeLayout.LayoutParams)view.getLayoutParams(), 
								new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {}
									@Override
									public void onAnimationRepeat(Animation animation) {}
									@Override
									public void onAnimationEnd(Animation animation) {
										view.clearAnimation();
										view.setLayoutParams(target);
									}
								});
						view.startAnimation(ani);
					break;
				}
				// Consuming every event keeps MOVE and UP coming to the panel and keeps them from
				// the touch layer's listener, so touches on the panel are never sent to the remote
				// side.
				return true;
			}
		};
	}
	/**
	 * Inflates the layout resolved by the name "virtualkey" and places it at the top, 120 px from
	 * the left, inside the touch layer, which is the area the drag code clamps to.
	 */
	private void addVirtualKeys(){
		inflater = LayoutInflater.from(activity);
		keyLayer = (RelativeLayout)inflater.inflate(
				activity.getResources().getLayout(AssistApi.getLayoutId(activity, "virtualkey")), null);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = 0;
		param.leftMargin = 120;
		keyLayer.setLayoutParams(param);
		keyLayer.setOnTouchListener(createDragListener());
		touchLayer.addView(keyLayer);
	}

	
	private void sendStat(){
		if(statJson==null){
			Log.v("QC","no data 1");
			return;
		}
		try {
			// If the lookup throws, the error is only logged and the stats are still sent.
			JSONArray statList = statJson.getJSONArray(AssistApi.STAT_LIST_KEY);
			// An empty list returns without sending, as a null statJson does above.
			if(statList==null||statList.length()<=0){
				Log.v("QC","no data 2");
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.v("QC",statJson.toString());
		HttpClient.getInstance().sendStat(statJson, "GARRETIX",
				new HttpClient.Callback() {

					@Override
					public void onFailure(int code, String message) {
					}

					@Override
					public void onSuccess(String response) {
						Log.v("QC",response);
					}
				});
	}
	/** 初始化 */
	public void init(String key, String secret, Context appContext, ErrorListener listener) {
		// Bad parameters are reported and counted only when a listener is given. activity is set
		// only by start, so on a first call it is still null here.
		if (key == null || secret == null || appContext == null) {
			if (listener != null) {
				listener.onError(ErrorCode.QCIErr_INITFAILED, "参数错误", "");
				StatReporter.getInstance().report(activity,appKey,-1,"param_err&imei="+AssistApi.getImei(activity)+"&",0);
			}
			return;
		}

		initTask = new CloudInit();
		// appKey is kept for the start request and for failure reports; start reads the state of
		// initTask before doing anything.
		appKey = key;
		initTask.init(1, key, secret, appContext, listener);
	}

	/** 启动并连接
	 * @param target 启动的应用名称
	 * @param quality 画质
	 * @param callback 回调
	 */
	public void start(final String target, final String quality, final String clientId,
			final boolean needsSoftKey,	final Activity activity,final PlayerCallback callback) {
		// Each of these three checks reports through the callback and returns before any view is
		// added, so a start before or during a failed init changes nothing.
		if (initTask == null) {
			if (callback != null) {
				callback.onErrorMessage(ErrorCode.QCIErr_INITING,"请先初始化--init_http");
			}
			return;
		}
		if(initTask.isInitializing()){
			if (callback != null) {
				callback.onErrorMessage(ErrorCode.QCIErr_INITING,"正在初始化--init_http");
			}
			return;
		}
		if (!initTask.isInitialized()) {
			if (callback != null) {
				callback.onErrorMessage(ErrorCode.QCIErr_INITFAILED,"初始化失败--init_http");
				StatReporter.getInstance().report(activity,appKey,-1,"init_http_fail&imei="+AssistApi.getImei(activity)+"&",0);
			}
			return;
		}

		// Per-session state is reset before any view or request, so an earlier session's flags do
		// not leak into the frame count, the touch gating or stop()'s end description.
		this.clientId = clientId;
		this.activity = activity;
		stopped = false;
		needsLayout = needsSoftKey;
		controlReady = false;
		this.target = target;
		frameCount = 0;
		appCrashed = false;
		streamClosed = false;
		startFailed = true;

		FrameLayout.LayoutParams layoutParams = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		this.callback = callback;
		// The player is added first and the touch layer over it, both filling the content area;
		// each start adds a new pair.
		player = new SurfacePlayer(activity);
		activity.addContentView(player, layoutParams);
		touchLayer = new RelativeLayout(activity);
		activity.addContentView(touchLayer, layoutParams);

		touchLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches before the second frame are dropped but still consumed; after it, each
				// event goes out with the layer's current width and height.
				if (controlReady){
					controlConn.sendTouch(activity,event, clientId, touchLayer.getWidth(),
							touchLayer.getHeight());
				}else {
					Log.v("QC","canSendControl = false");
				}
				return true;
			}

		});
		if (callback != null) {
			callback.onLayoutReady(touchLayer);
		}

		JSONObject startParams = buildStartParams(clientId, target, 
				"GarreTix",quality,appKey);
		final String url = HttpClient.getInstance().getStartUrl();
		// Run before the request so recordStatEnd has an entry to complete when the session ends.
		startStat(target);
		Log.d("QC", url + " startParams = " + startParams);
		HttpClient.getInstance().requestStart(url, "GarreTix", startParams, new HttpClient.Callback() {
			@Override
			public void onFailure(int code, String message) {
				Log.v("QC",message);
				if (callback != null) {
					callback.onErrorMessage(ErrorCode.QCIErr_START_FAIL,message+"/"+code);
				}
			}

			@Override
			public void onSuccess(String response) {
				Log.d("QC", response);
				try {
					JSONObject jsonObj = new JSONObject(response);
					// Only rtn 0 counts as started. Any other value is kept in startRtn and
					// reported as no idle device, and any parse error is reported as a start
					// failure with its message.
					int rtn = jsonObj.getInt("rtn");
					if (rtn == 0) {
						startTime = System.currentTimeMillis();

						if (callback != null) {
							callback.onErrorMessage(ErrorCode.QCIErr_START_APP_SUCCESS, "ok");
						}

						startFailed = false;

						sessionId = jsonObj.getString("session_id");
						String streamAddr = jsonObj.getJSONArray("streamer_addr")
								.getString(0);
						// Only the first address of each array is used, split at ':'; e.g.
						// "h:9000" gives host h and port 9000, and a missing or non-numeric port
						// throws into the catch below.
						streamHost = streamAddr.split(":")[0];
						streamPort = Integer.parseInt(streamAddr.split(":")[1]);

						String agentAddr = jsonObj.getJSONArray("agent_addr")
								.getString(0);
						final String agentHost = agentAddr.split(":")[0];
						final int agentPort = Integer.parseInt(agentAddr.split(":")[1]);
						
						SessionStore.getInstance().sessionId = sessionId;
						handler.post(new Runnable(){

							@Override
							public void run() {
								// Opens the control connection and then starts playback, both on
								// the handler's thread, using the agent address parsed above.
								controlConn = new ControlConnection(agentHost, agentPort, clientId,
										"GARRETIX", activity,
										new ControlConnection.Listener() {
											@Override
											public void onResult(Object data) {}
			
											@Override
											public void onAppCrash() {
												// Clearing sessionId stops the retry logic in
												// onReconnectAttempt and onClosed; appCrashed
												// selects the crash description.
												player.stop();
												Log.v("QC","appCrash");
												sessionId = null;
												if (callback != null) {
													callback.onReady();
												}
												appCrashed = true;
											}
			
											@Override
											public void onMessage(String type) {}
			
											@Override
											public void onOpened() {}
			
											@Override
											public void onReconnectAttempt(int attempt) {
												// A null sessionId means stop() or a crash ended the
												// session, so no retry is made. Otherwise it retries
												// every second while attempt is 5 or less, then
												// reports a network error.
												if (sessionId != null) {
													if (attempt <= 5) {
														handler.postDelayed(new Runnable() {
							
															@Override
															public void run() {
																controlConn.connect(true);
															}
														}, 1000);
													} else {
														if (callback != null) {
															callback.onErrorCode(ErrorCode.QCIErr_NETWORK);
														}
													}
												} else {
													Log.v("QC", "close_http");
												}
											}
			
											@Override
											public void onClosed() {
												// While the session is live, a closed control
												// connection is reopened at once, without the
												// attempt limit used by onReconnectAttempt; the
												// posted runnables only log.
												if (sessionId != null) {
													controlConn.connect(true);
													handler.post(new Runnable(){
						
														@Override
														public void run() {
															Log.v("QC","连接断开，重连,有网");
														}
						
													});
												} else {
													handler.post(new Runnable(){
						
														@Override
														public void run() {
															Log.v("QC","close 不重连");
														}
						
													});
			
												}
											}
										});
								controlConn.connect(false);
								resumePlayback(callback);
							}

						});
							
					} else {
						startFailed = true;
						startRtn = jsonObj.getInt("rtn");
						if (callback != null) {
							callback.onErrorMessage(
									ErrorCode.QCIErr_NO_IDLE_DEVICE, "启动错误");
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.v("QC","异常");
					if (callback != null) {
						callback.onErrorMessage(ErrorCode.QCIErr_START_FAIL, String.valueOf(ex.getMessage()));
					}
				}
			}
		});
	}

	/**
	 * Writes the static flag, which all instances share.
	 */
	public void setEnabled(boolean enabled){
		StreamSession.enabled = enabled;
	}
	
	public void stop() {
		// A status the player reports while it stops is not a network error.
		stopped = true;
		if(controlConn!=null){
			controlConn.close();
		}
		// The ids are cleared before the stop request so the reconnect handlers, which test
		// sessionId, do not reopen the control connection. Without both ids nothing is sent,
		// stopped or recorded.
		if (sessionId!=null && clientId!=null){
			JSONObject stopParams = new JSONObject();
			try{
				stopParams.put("session_id", sessionId);
				stopParams.put("client_id", clientId);
			}catch(Exception ex){
				
			}
			sessionId = null;
			clientId = null;
			final String url = HttpClient.getInstance().getStopUrl();
			HttpClient.getInstance().requestStop(url, "GARRETIX", stopParams, new HttpClient.Callback() {
				
				@Override
				public void onSuccess(String response) {
					Log.v("QC",response);
					SessionStore.getInstance().clear();
				}
				
				@Override
				public void onFailure(int code, String message) {
					Log.v("QC",message);
				}
			});
			// Errors from the player are ignored so the stat record below is still sent.
			try {
				player.stop();
			} catch (Exception e) {
			}
			// First match wins: a crash, then video that reached its second frame, then a start
			// that never got rtn 0 (with that code), else a started session that showed fewer than
			// two frames.
			if (appCrashed) {
				recordStatEnd("appCrash");
			} else if (streamClosed) {
				recordStatEnd("close");
			} else if (startFailed) {
				recordStatEnd("start_fail code=" + startRtn);
			} else {
				recordStatEnd("no video");
			}
		}
	}
	
}
