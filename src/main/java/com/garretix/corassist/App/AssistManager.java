/*
 * Keeps the client-side state of one assist (id, key, status, login status, next update time) and
 * sends the cloud requests that create, list, activate, freeze and close it through
 * CloudAssistClient. A shared singleton holds that state together with the box list and unlock
 * data. Request callbacks that change the assist state then call refreshStatus, which shows,
 * updates or cancels one ongoing notification; getAssistList also calls scheduleAlarm to set a
 * wake-up alarm at the next update time. initSdkChecked starts the RecordManager SDK and passes
 * the device id it reports to CloudAssistClient. Callers get results through ResultCallback, after
 * local state is updated, and through EventBus events.
 */
package com.garretix.corassist.App;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import garvalix.ErrorCode;
import garvalix.ErrorListener;
import garvalix.RecordManager;

import com.umeng.analytics.MobclickAgent;
import com.garretix.corassist.R;
import com.garretix.corassist.Activity.BaseActivity;
import com.garretix.corassist.Activity.MainActivity;
import com.garretix.corassist.App.CloudAssistClient.ApiResult;
import com.garretix.corassist.App.CloudAssistClient.ResultCallback;
import com.garretix.corassist.App.CloudAssistClient.TextFlagResult;
import com.garretix.corassist.util.CommonUtil;
import com.garretix.corassist.util.DeviceInfo;
import com.garretix.corassist.util.IdGenerator;
import com.garretix.corassist.util.Logger;
import com.garretix.corassist.common.AppConfig;
import com.garretix.corassist.common.AppConstants;
import com.garretix.corassist.common.AssistEvents;
import com.garretix.corassist.model.AssistItem;
import com.garretix.corassist.common.AssistPrefs;
import com.garretix.corassist.model.ApiModels;
import com.garretix.corassist.model.ApiModels.AssistInfo;
import com.garretix.corassist.model.ApiModels.CreatedAssistInfo;
import com.garretix.corassist.model.ApiModels.AssistQueryItem;
import com.garretix.corassist.model.ApiModels.AssistStatus;
import com.garretix.corassist.model.ApiModels.LoginStatus;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the assistant state, its status notification and the update alarm.
 */
public class AssistManager
{
	/**
	 * Receives the outcome of initSdkChecked; success is reported as
	 * ErrorCode.QCIErr_INIT_SUCCESS.
	 */
	public static interface InitCallback
	{
		public void onResult(ErrorCode error);
	}
	
	private static AssistManager instance;
	/**
	 * Created on the first call; later calls return the same object, so every caller of
	 * getInstance shares the state below.
	 */
	public static AssistManager getInstance()
	{
		if (instance == null) {
			instance = new AssistManager();
		}
		
		return instance;
	}
	
	public int mode = 0;
	
	private boolean initialized = false;
	/**
	 * Set once the SDK listener fires with any result; the five-second timeout in initSdkChecked
	 * reads it to decide whether to show its toast.
	 */
	private boolean initCallbackDone = false;
	private String deviceId;
	private String deviceKey;
	
	private AssistState state = new AssistState();
	/**
	 * Becomes true after the first successful, correctly typed response handled by getAssistList,
	 * and is not cleared in this class.
	 */
	private boolean requested = false;
	private Handler handler = null;
	private ArrayList<AppConstants.BoxItem> boxes = new ArrayList<AppConstants.BoxItem>();
	/**
	 * Index of the box being unlocked, taken from the last box list; -1 means none was found or
	 * the list was cleared.
	 */
	private int unlockingIndex = -1;
	/**
	 * Unlock time of that box in milliseconds; -1 when unknown.
	 */
	private long unlockTime = -1;
	
	public AssistManager()
	{
		
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void init(final Context context)
	{
		Logger.setTag(AppConstants.LOG_TAG);
		// Handler() binds to the calling thread's Looper, so init must run on a thread that has
		// one, normally the main thread.
		handler = new Handler();
		CloudAssistClient.ensureHandler();
	}
	
	public void initSdk(Context context, InitCallback callback)
	{
		initSdkChecked(context, callback, false);
	}

	public void initSdkChecked(final Context context, final InitCallback callback, boolean reinitialize)
	{
		// If init was never called, a main-thread handler is used so the timeout and callback
		// posts below still have a thread to run on.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		if (reinitialize || !initialized) {
			// Recording is switched off when AppConfig.debugMode is set and on otherwise.
			RecordManager.getInstance().setRecordEnabled(!AppConfig.debugMode);
			// Timeout guard: after five seconds, shows a toast if the SDK listener has not fired
			// yet, and does nothing otherwise.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!initCallbackDone) {
						Toast.makeText(context, "SDK初始化超时", Toast.LENGTH_LONG).show();
					}
				}
			}, 5*1000);
			RecordManager.getInstance().startRecording("YOUR_APP_ID", "GARRETIX", context, new ErrorListener() {
				
				@Override
				public void onError(final ErrorCode errorCode, String deviceID, String deviceKey) {
					// Marked even on failure, so any listener result suppresses the timeout toast.
					initCallbackDone = true;
					if (errorCode == ErrorCode.QCIErr_INIT_SUCCESS) {
						initialized = true;
						Log.i(AppConstants.LOG_TAG, "DeviceID : " + deviceID);
						
						AssistManager.this.deviceId = deviceID;
						AssistManager.this.deviceKey = deviceKey;
						// The device id is handed to CloudAssistClient before fetchServerTime,
						// which sends its request through that client.
						CloudAssistClient.setDeviceId(deviceID);
						fetchServerTime(context);
					} else {
						// Failures are recorded as analytics events; a register-server error
						// records an extra, more specific event.
						MobclickAgent.onEvent(context, "Request_InitSdkFail");
						if (errorCode == ErrorCode.QCIErr_REGISTER_SERVER_ERROR) {
							MobclickAgent.onEvent(context, "Request_InitSdkRegisteError");
						}
					}
					
					// The callback is posted rather than called directly, so it runs on the
					// handler's thread whatever thread the SDK listener used.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onResult(errorCode);
						}
					});
				}
			});
		} else {
			// Already initialised and no reinitialise asked: success is reported asynchronously
			// without restarting the SDK.
			if (callback != null) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onResult(ErrorCode.QCIErr_INIT_SUCCESS);
					}
				});
			}
		}
	}
	
	/**
	 * Requests the server time once, if none has been stored yet.
	 */
	public void fetchServerTime(final Context context)
	{
		// A stored value of 0 means no server time yet. On success the result is cast to
		// LongResult and its value saved; a failure saves nothing, so the next call tries again.
		if (AssistPrefs.getServerTime(context) == 0L) {
			CloudAssistClient.login(1, new ResultCallback() {
				@Override
				public void onResult(int resultCode, ApiResult result) {
					if (result.isSuccess()) {
						CloudAssistClient.LongResult timeResult = (CloudAssistClient.LongResult) result;
						AssistPrefs.setServerTime(context, timeResult.value);
					}
				}
			});
		}
	}
	
	/**
	 * Stores the new login status and reloads the assist list after a successful login.
	 * @param lStatus
	 */
	public void onStatusChanged(Context context, LoginStatus lStatus) {
		// Only a successful login triggers getAssistList; refreshStatus runs at once with the
		// current state and runs again when that request returns.
		this.state.loginStatus = lStatus;
		if (lStatus == LoginStatus.S_SUCC) {
			getAssistList(context, null);
		}
		refreshStatus(context);
	}
	
	private BaseActivity activity = null;
	public void setActivity(BaseActivity act)
	{
		activity = act;
	}
	
	public void removeActivity(BaseActivity act)
	{
		// Only the activity that was set can clear itself, so a newer activity set in between is
		// kept.
		if (activity == act) {
			activity = null;
		}
	}
	
	/**
	 * Null until the first successful loadAssistList; afterwards the same list object is cleared
	 * and refilled, so callers holding it see the new contents.
	 */
	public ArrayList<AssistItem> assistList;
	
	public void loadAssistList(CloudAssistClient.ResultCallback callback)
	{
		CloudAssistClient.loadAssistList(new ResultCallback() {
			@Override
			public void onResult(int resultCode, ApiResult result) {
				if (result.isSuccess()) {
					if (result instanceof CloudAssistClient.AssistListResult) {
						ArrayList<AssistInfo> resultData = ((CloudAssistClient.AssistListResult) result).assists;
						if (assistList == null)
							assistList = new ArrayList<>();
						else
							assistList.clear();
						
						for (int i = 0; i < resultData.size(); i++) {
							AssistInfo item = resultData.get(i);
							String name = item.getName();
							String  description = item.getDescription();
							int     kind = item.getKind();
							String  id = item.getId();
							// Any nonzero flag marks the item as new; for example flag 2 gives
							// true and 0 gives false.
							boolean flagNew = item.getFlag() != 0;
							
							assistList.add(new AssistItem(id, kind, name, description, flagNew ));
						}
					}
				}
				
				// The caller's callback runs on failure too, and also when the result is not an
				// AssistListResult, in which case assistList is left unchanged.
				if (callback != null) {
					callback.onResult(resultCode, result);
				}
			}
		});
	}

	public int getAssistCount()
	{
		// Gives 0 before the first successful load.
		return assistList == null ? 0 : assistList.size();
	}
	
	public boolean setRequestCard(String cardName, CloudAssistClient.ResultCallback callback)
	{
		CloudAssistClient.setRequestCard(cardName, callback);
		return true;
	}
	
	/**
	 * Fixed id, so each notify replaces the same notification and cancel removes it.
	 */
	private final int notificationId = 0x1340;
	private Notification notification = null;
	private void refreshNotification(Context context)
	{
		// Updates the existing notification's content views in place and reposts it; does nothing
		// when no notification is shown.
		if (notification != null) {
			updateViews(notification.contentView);
			getNotificationManager(context).notify(notificationId, notification);
		}
	}
	
	private NotificationManager notificationManager = null;
	
	private NotificationManagerCompat getNotificationManager(Context context)
    {
        return NotificationManagerCompat.from(context);
    }
	
	public PendingIntent getActivityIntent(Context context, int notificationId)
	{
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity; the request code comes from
        // IdGenerator.nextId() and the notificationId argument is not used.
        return PendingIntent.getActivity(context, IdGenerator.nextId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	public void cancelNotification(Context context)
	{
		if (notification != null) {
			getNotificationManager(context).cancel(notificationId);
            // Clearing the reference makes refreshStatus build a fresh notification the next time
            // it shows one.
            notification = null;
		}
	}
	
	/**
	 * Local copy of the single assist's server state; both time fields are kept in milliseconds.
	 */
	private static class AssistState
	{
		public ApiModels.AssistStatus status;
		public ApiModels.LoginStatus loginStatus;
		public String assistId;
		public String assistKey;
		public long nextUpdateTime;
		public long lockTime;
		
		public AssistState()
		{
			reset();
		}
		
		/**
		 * Empty ids mean no assist: hasAssistId becomes false, which hides the notification and
		 * lets createAssistWithData send a request.
		 */
		public void reset()
		{
			assistId = "";
			assistKey = "";
			status = ApiModels.AssistStatus.S_CLOSED;
			loginStatus = ApiModels.LoginStatus.S_UNINIT;
			nextUpdateTime = 0;
			lockTime = 0;
		}
		
		public void updateFrom(CreatedAssistInfo info)
		{
			status = info.getStatus();
			assistId = info.getAssistId();
			assistKey = info.getAssistKey();
			loginStatus = info.getLoginStatus();
			// Server values are in seconds; for example 120 becomes 120000 ms.
			nextUpdateTime = info.getNextUpdateTime() * 1000L;
			lockTime = info.getLockTime() * 1000L;
		}
		
		public void setActiveStatus(boolean isActive)
		{
			// Turning off always yields S_FREEZED; S_AUTO_FREEZED reaches this class only through
			// updateFrom.
			status = isActive ? AssistStatus.S_ACTIVE : AssistStatus.S_FREEZED;
		}
		
		public boolean hasAssistId()
		{
			return !TextUtils.isEmpty(assistId);
		}
		
		public boolean isActive()
		{
			return status == AssistStatus.S_ACTIVE;
		}
		
		public boolean isFrozen()
		{
			return status == AssistStatus.S_FREEZED;
		}
		
		public boolean isAutoFrozen()
		{
			return status == AssistStatus.S_AUTO_FREEZED;
		}
		
		public boolean isLoginSucceeded()
		{
			return loginStatus == LoginStatus.S_SUCC;
		}
	}
	
	private Notification buildNotification(Context context)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		RemoteViews viewNotification;
		
		// When Build.USER equals that string a separate layout is used; both layouts must contain
		// the text and ope_button views that updateViews and the click intent target.
		if (Build.USER.equals("smartcm")) {
			viewNotification = new RemoteViews(context.getPackageName(), R.layout.ctrl_status_notification_smartcm);;
		} else {
			viewNotification = new RemoteViews(context.getPackageName(), R.layout.ctrl_status_notification);
		}
		
		updateViews(viewNotification);

		// The button starts AssistService with the extras Source 1 and this notification id.
		viewNotification.setOnClickPendingIntent(R.id.ope_button, getServiceIntent(context, notificationId));
		// The raw icon stream is decoded for the large icon and closed only after the builder
		// chain has used it.
		InputStream icon = context.getResources().openRawResource(R.drawable.xiaoi_notification_icon);
		// Ongoing, not auto-cancelled and with no default sound, vibration or lights, so it stays
		// until cancelNotification; the ticker shows the current status text.
		builder.setContent(viewNotification)
		  .setContentIntent(getActivityIntent(context, notificationId))
          .setWhen(System.currentTimeMillis())
          .setTicker(getStatusText())
          .setOngoing(true)
          .setLargeIcon(BitmapFactory.decodeStream(icon))
          .setSmallIcon(R.drawable.xiaoi_notification_icon)
          .setAutoCancel(false)
          .setDefaults(0);
		CommonUtil.closeStream(icon);
		
		return builder.build();
	}
	
	private void updateViews(RemoteViews views)
	{
		// The status text is set first, then the button icon: stop while active, start otherwise.
		views.setTextViewText(R.id.text, getStatusText());
		
		if (state.isActive()) {
			views.setImageViewResource(R.id.ope_button, R.drawable.xiaoi_notification_stop);
		} else {
			views.setImageViewResource(R.id.ope_button, R.drawable.xiaoi_notification_start);
		}
	}
	
	public PendingIntent getServiceIntent(Context context, int notificationId)
	{
        Intent intent = new Intent(context, AssistService.class);
        intent.putExtra("Source", 1);
        intent.putExtra("NotificationId", notificationId);
        return PendingIntent.getService(context, IdGenerator.nextId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

	private void showNotification(Context context)
	{
		// Built from scratch and kept, so later refreshes can update this object in place.
		notification = buildNotification(context);
		getNotificationManager(context).notify(notificationId, notification);
	}
	
	public void refreshStatus(Context context)
	{
		// Shown only while the assist is enabled in AssistPrefs and an assist id exists; otherwise
		// any shown notification is removed.
		if (AssistPrefs.isAssistEnabled(context) && state.hasAssistId()) {
			if (notification == null) {
				showNotification(context);
			} else {
				refreshNotification(context);
			}
		} else {
			cancelNotification(context);
		}
	}
	
	private long alarmTime = 0;
	private PendingIntent alarmIntent = null;

	/**
	 * EventBus delivers each posted AssistBindEvent here on the main thread when this object is
	 * registered; the stored activity, possibly null, is handed to the event's target.
	 */
	public void onEventMainThread(AssistEvents.AssistBindEvent event) {
		event.target.setActivity(activity);
	}

	public void scheduleAlarm(Context context)
	{
		// An earlier alarm is cancelled first, so this object keeps at most one pending alarm, and
		// none while the assist is not active.
		cancelAlarm(context);
		
		if (!state.isActive()) {
			return;
		}
		
		// Never schedule the alarm sooner than one minute from now.
		long now = System.currentTimeMillis();
		alarmTime = state.nextUpdateTime;
		// Example: now 1,000,000 ms and nextUpdateTime 1,030,000 give a 30,000 ms gap, so
		// alarmTime becomes 1,060,000. A nextUpdateTime of 0 also gives now plus one minute.
		if (alarmTime - now <= 60*1000) {
			alarmTime = now + 60*1000;
		}
		
		String timestr = CommonUtil.formatTime(alarmTime);
		Log.i(AppConstants.LOG_TAG, "DoSetAlarm : " + timestr);
		
		Intent intent = new Intent(context, AlamReceiver.class);
		// The formatted time goes to AlamReceiver in the "time" extra.
		intent.putExtra("time", timestr);
		alarmIntent = PendingIntent.getBroadcast(context, IdGenerator.nextId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
         
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
	}
	
	public void cancelAlarm(Context context)
	{
		Log.i(AppConstants.LOG_TAG, "DoCancelAlarm");
		
		// Only the PendingIntent stored by scheduleAlarm can be cancelled; with none stored only
		// the log line runs.
		if (alarmIntent != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(alarmIntent);
			alarmIntent = null;
		}
	}
	
	/**
	 * Gathers device identifiers and build details into the UploadInfo sent when an assist is
	 * created; the language field is the region in lower case.
	 */
	private ApiModels.UploadInfo buildRequest(Context context) {
		ApiModels.UploadInfo.Builder builder = ApiModels.UploadInfo.newBuilder()
				.setAndroidId(CommonUtil.getAndroidId(context))
				.setDeviceId(CommonUtil.getDeviceId(context))
				.setMacAddress(CommonUtil.getMacAddress(context))
				.setSubscriberId(CommonUtil.getSubscriberId(context))
				.setPlatform("android")
				.setSdkVersion(String.valueOf(Build.VERSION.SDK_INT))
				.setModel(Build.MODEL)
				.setOsVersion(Build.VERSION.RELEASE)
				.setLanguage(DeviceInfo.getRegion(context).toLowerCase())
				.setSerial(Build.SERIAL);
		
		return builder.build();
	}

	public boolean createAssist(final Context context, final String assistKey, final ResultCallback callback) {
		// Same as createAssistWithData without user data.
		return createAssistWithData(context, assistKey, null, callback);
	}
	
	public boolean createAssistWithData(final Context context, final String assistKey, byte[] userData, final ResultCallback callback)
	{
		// With an existing id nothing is sent and the callback is never called; true is returned
		// either way.
		if (state.hasAssistId()) {
			// assistId already exist.
			return true;

		} else {
			
			MobclickAgent.onEvent(context, "Request_CreateAssist");
			CloudAssistClient.uploadAssistData(assistKey, userData, buildRequest(context), new CloudAssistClient.ResultCallback() {
				
				@Override
				public void onResult(int resultCode, ApiResult result) {
					if (result.isSuccess()) {
						// The success result is cast to TextFlagResult, and its text becomes the
						// new assist id; the state starts active, with login uninitialised and
						// nextUpdateTime 0.
						CloudAssistClient.TextFlagResult textFlagResult = (TextFlagResult) result;
						state.assistId = textFlagResult.text;
						state.assistKey = assistKey;
						state.status = AssistStatus.S_ACTIVE;
						state.loginStatus = LoginStatus.S_UNINIT;
						state.nextUpdateTime = 0;
						
						final String logStr = "AssistId : " + state.assistId;
						Log.i(AppConstants.LOG_TAG, logStr);
					} else {
						MobclickAgent.onEvent(context, "Request_CreateAssistFail");
					}
					
					// The callback runs after the state update, on success and failure alike.
					if (callback != null) {
						callback.onResult(resultCode, result);
					}
				}
			});	
		}
		return true;
	}
	
	public int getAssistList(Context context, ResultCallback callback)
	{
		MobclickAgent.onEvent(context, "Request_GetAssist");
		Log.i(AppConstants.LOG_TAG, "GetAssistList");
		// Returns whatever CloudAssistClient.createAssist returns for the request.
		return CloudAssistClient.createAssist(new CloudAssistClient.ResultCallback() {
			@Override
			public void onResult(int resultCode, ApiResult result) {
				if (result.isSuccess()) {
					if (result instanceof CloudAssistClient.CreateAssistResult) {
						ArrayList<CreatedAssistInfo> assistList = ((CloudAssistClient.CreateAssistResult) result).assists;
						// Use the last assist whose login status has been initialised.
						CreatedAssistInfo assistInfo = null;
						// Example: entries [A uninit, B succ, C uninit] select B. If every entry
						// is uninit or the list is empty, the state is reset instead.
						for (int i = assistList.size() -1; i >= 0; --i) {
							CreatedAssistInfo inf = assistList.get(i);
							if (inf.getLoginStatus() != LoginStatus.S_UNINIT)  {
								assistInfo = inf;
								break;
							}
						}
						
						if (assistInfo != null)
						{
							// The chosen entry replaces every state field, and the alarm is
							// rescheduled from its next update time.
							state.updateFrom(assistInfo);
							Logger.log(null, "RequestAssistInfo Succeed!  AssistId(%s)  ststus(%s) login status(%s)", new Object[]{state.assistId, state.status.toString(), state.loginStatus.toString()});
							final String time = CommonUtil.formatDateTime(state.nextUpdateTime);
							Logger.log(null, "NextUpdateTime(%d) (%s) ", new Object[]{Long.valueOf(state.nextUpdateTime), time});
							scheduleAlarm(context);
						}
						else
						{
							Logger.log((Object)"no assist");
							// With no usable assist the state is reset and any pending alarm is
							// cancelled.
							state.reset();
							cancelAlarm(context);
						}

						// The event carries the assist id, which is empty after a reset.
						EventBus.getDefault().post(new AssistEvents.AssistInfoChangedEvent(state.assistId));
						refreshStatus(context);
						
						requested = true;
					}
				} else {
					MobclickAgent.onEvent(context, "Request_GetAssistFail");
				}
				// The caller's callback runs for every response, after any state update.
				if (callback != null) {
					callback.onResult(resultCode, result);
				}
			}
		});
	}
	
	public boolean getBoxList(final Context context, final ResultCallback callback)
	{
		MobclickAgent.onEvent(context, "Request_GetBoxList");
		Logger.log(null, new Object[]{"App.GetBoxList"});
		CloudAssistClient.fetchGameAssist(state.assistId, new ResultCallback()
		{
			@Override
			public void onResult(int resultCode, ApiResult result)
			{
				if (result.isSuccess()) {
					Logger.log(null, new Object[]{"App.GetBoxList Succeed"});
					// Box list and unlock data are wiped before refilling, so each successful
					// response replaces earlier data.
					boxes.clear();
					unlockingIndex = -1;
					unlockTime = -1;
					CloudAssistClient.AssistDataResult aDataResult = (CloudAssistClient.AssistDataResult) result;
					List<AssistQueryItem> listBoxInfo = aDataResult.items;
					
					if (listBoxInfo == null) {
						Logger.log(null, new Object[]{"listBoxInfo == null"});
					} else {
						Logger.log(null, new Object[]{"box info size: " + String.valueOf(listBoxInfo.size())});
						// The box whose index equals total is the one being unlocked; the loop
						// does not stop, so with duplicate indexes the last match wins. For
						// example 90 unlock seconds become 90000 ms. A negative total leaves both
						// values at -1.
						if (aDataResult.total >= 0) {
							for (AssistQueryItem item : listBoxInfo) {
								if (item.getBoxIndex() == aDataResult.total) {
									unlockingIndex = item.getUnlockIndex();
									unlockTime = item.getUnlockSeconds() * 1000L;
									String timeStr = CommonUtil.formatTime(unlockTime);
									Logger.log(null, "unlocking box index(%d) unlock time(%d) (%s)", new Object[]{Integer.valueOf(item.getBoxIndex()), Long.valueOf(unlockTime), timeStr});
								}
							}
						}
						
					    // Every item is appended, the unlocking one included.
					    for (AssistQueryItem item : listBoxInfo) {
					    	Logger.log(null, "%d- type(%s)  status(%s) ", new Object[]{Integer.valueOf(item.getBoxIndex()), item.getType().toString(), item.getStatus().toString()});
					    	boxes.add(new AppConstants.BoxItem(item));
					    }
					}
				} else {
					MobclickAgent.onEvent(context, "Request_GetBoxListFail");
				}
				if (callback != null) {
					callback.onResult(resultCode, result);
				}
			}
		});
		return true;
	}
	
	public List<AppConstants.BoxItem> getBoxes()
	{
		// Returns the internal list itself, which getBoxList, closeAssist and freezeAssist clear
		// and refill.
		return boxes;
	}
	
	public boolean disableRequestCard(final ResultCallback callback)
	{
		CloudAssistClient.disableRequestCard(callback);
		return true;
	}
	
	public int getUnlockingIndex()
	{
		return unlockingIndex;
	}
	
	public boolean getRequestCard(final ResultCallback callback) {
		CloudAssistClient.getRequestCard(callback);
		return true;
	}
	
	public boolean closeAssist(final Context context, final ResultCallback callback)
	{
		// Without an assist id nothing is sent, the callback is not called and true is still
		// returned.
		if (state.hasAssistId()) {
			MobclickAgent.onEvent(context, "Request_CloseAssist");
			CloudAssistClient.fetchCardDetail(state.assistId, new CloudAssistClient.ResultCallback ()
			{
				@Override
				public void onResult(int resultCode, ApiResult result) {
					if (result.isSuccess()) {
						// On success box data and assist state are cleared; refreshStatus then
						// removes the notification because the id is now empty, and getRequestCard
						// is sent with a callback that ignores its result.
						boxes.clear();
						unlockingIndex = -1;
						unlockTime = -1;
						state.reset();
						refreshStatus(context);
						getRequestCard(new CloudAssistClient.ResultCallback() {
															  
								@Override
								public void onResult(int resultCode, ApiResult result) {
								}
						});
					} else {
						MobclickAgent.onEvent(context, "Request_CloseAssistFail");
					}
					
					if (callback != null) {
						callback.onResult(resultCode, result);
					}
				}
			});
		}
		return true;
	}
	
	public boolean activateAssist(final Context context, final ResultCallback callback)
	{
		// Sent only when not already active, that is closed, frozen or auto-frozen; otherwise true
		// is returned without a callback.
		if (!state.isActive()) {
			MobclickAgent.onEvent(context, "Request_ActiveAssist");
			CloudAssistClient.fetchAssistDetail(state.assistId, new CloudAssistClient.ResultCallback ()
			{
				@Override
				public void onResult(int resultCode, ApiResult result) {
					if (result.isSuccess()) {
						state.setActiveStatus(true);
						refreshStatus(context);
						EventBus.getDefault().post(new AssistEvents.AssistActiveEvent(state.assistId));
					} else {
						MobclickAgent.onEvent(context, "Request_ActiveAssistFail");
					}
					if (callback != null) {
						callback.onResult(resultCode, result);
					}
				}
			});
		}
		return true;
	}
	
	public boolean freezeAssist(final Context context, final ResultCallback callback)
	{
		// Sent whenever the status is not S_FREEZED, so an auto-frozen or closed assist still
		// sends the request.
		if (!state.isFrozen()) {
			MobclickAgent.onEvent(context, "Request_FreezeAssist");
			CloudAssistClient.fetchAssistSummary(state.assistId, new CloudAssistClient.ResultCallback ()
			{
				@Override
				public void onResult(int resultCode, ApiResult result)
				{
					if (result.isSuccess()) {
						// On success box data is cleared and the status set to S_FREEZED before
						// the notification refresh and the AssistStopEvent.
						boxes.clear();
						unlockingIndex = -1;
						unlockTime = -1;
						state.setActiveStatus(false);
						refreshStatus(context);
						EventBus.getDefault().post(new AssistEvents.AssistStopEvent(state.assistId));
					} else {
						MobclickAgent.onEvent(context, "Request_FreezeAssistFail");
					}
					if (callback != null) {
						callback.onResult(resultCode, result);
					}
				}
			});
		}
		return true;
	}
	
	public String getAssistId() {
		return state.assistId;
	}
	
	public ApiModels.AssistStatus getAssistStatus() {
		return state.status;
	}
	
	public ApiModels.LoginStatus getLoginStatus() {
		return state.loginStatus;
	}
	
	public long getNextUpdateTime() {
		return state.nextUpdateTime;
	}
	
	public boolean isRequested()
	{
		// True once getAssistList has handled a successful response.
		return requested;
	}

	public boolean hasAssist() { return state.hasAssistId(); }
	
	public boolean isActive()
	{
		return state.isActive();
	}
	
	public boolean isFrozen()
	{
		return state.isFrozen();
	}
	
	public boolean isAutoFrozen()
	{
		return state.isAutoFrozen();
	}
	
	public boolean isLoginSucceeded()
	{
		return state.isLoginSucceeded();
	}
	
	public long getUnlockTime() {
		// In milliseconds; -1 when no unlocking box is known.
		return unlockTime;
	}
	
	private String getStatusText()
	{
		// Stays null for any status other than active, auto-frozen or frozen, for example S_CLOSED
		// after a reset.
		String status = null;
		if (state.isActive()) {
			// While active, a next update less than a minute away or already past gives the
			// updating text; otherwise the text includes the formatted update time.
			if (state.nextUpdateTime < System.currentTimeMillis() + 60*1000) {
				status = "小艾正在更新数据";
			} else {
				status = String.format("小艾将于%s再次检测宝箱", CommonUtil.formatTime(state.nextUpdateTime));
			}
		} else if (state.isAutoFrozen()) {
			status = "宝箱开完了，小艾已暂停开箱。";
		} else if (state.isFrozen()) {
			status = "您已暂停助手,记得开启哦";
		}
		return status;
	}

	public void resetState() {
		// Clears only the local assist state; the notification and alarm stay until refreshStatus
		// or cancelAlarm runs.
		state.reset();
	}
}
