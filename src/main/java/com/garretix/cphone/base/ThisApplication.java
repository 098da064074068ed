/*
 * Process-wide application object that sets up logging, crash reporting, analytics, update checks
 * and push, and owns the SDK init state that BaseActivity waits on. onCreate configures the
 * libraries and gives the session its channel, version and signature. initialize logs into the
 * player SDK, races the result against a 6-second timeout and, on success, stores the client id,
 * registers push with it as alias and sets the init flag. It also tracks started activities and
 * the one in front, which receives EventBus activity events. The constructor stores the static
 * instance returned by getInstance.
 */
package com.garretix.cphone.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import garvalix.ErrorCode;
import garvalix.ErrorListener;
import garvalix.PlayerManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.facebook.stetho.Stetho;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.meiqia.core.c.l;
import com.meiqia.meiqiasdk.g.g;
import com.garretix.apputil.AssetUtils;
import com.garretix.apputil.DeviceUtils;
import com.garretix.apputil.FileUtils;
import com.garretix.apputil.PackageUtils;
import com.garretix.apputil.ToastUtils;
import com.garretix.apputil.log.Logger;
import com.garretix.corassist.common.AssistEvents;
import com.garretix.cphone.core.ApiUrls;
import com.garretix.cphone.core.AppConstants;
import com.garretix.cphone.core.Analytics;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.core.StoragePaths;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.upload.LogUploader;
import com.garretix.cphone.update.UpdateChecker;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ThisApplication extends Application {

	public interface InitCallback {
		void onInitResult(ErrorCode result);
	}

	private static final String LogTag = AppConstants.logTag;

	/**
	 * Assigned in the constructor and returned by getInstance from then on.
	 */
	private static ThisApplication m_instance = null;

	private String m_version;
	/**
	 * Read from manifest metadata in onCreate; selects the SDK key in getAppKey.
	 */
	private boolean m_isProEdition = false;
	public static ThisApplication getInstance() {
		return m_instance;
	}

	/**
	 * Holds the pending timeout of the current initialize call. The timeout nulls it when it
	 * fires, and the SDK result nulls it after cancelling, so a mismatch with the captured
	 * runnable means the timeout was already delivered.
	 */
	Runnable m_checkSdkTimeoutRunnable = null;
	//设置别名失败，尝试10次
	private int m_setAliasTryTimes = 0;
	/**
	 * Client id from the last successful SDK login; empty until then.
	 */
	private String m_clientId = "";

	private Handler m_handler = null;
	private AppSession m_dataManager = null;
	/**
	 * Set only after a successful SDK login and cleared by uninit.
	 */
	private boolean m_bInit = false;

	/**
	 * Cache for getChannel; null until the first lookup.
	 */
	private String m_channelName = null;

	/**
	 * Runs before attachBaseContext and onCreate, so the session is only fetched here; its init
	 * happens in initialize.
	 */
	public ThisApplication() {
		m_instance = this;

		com.garretix.apputil.AppGlobals.init(this, false);

		m_dataManager = AppSession.getInstance();
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Runs before onCreate; MultiDex is installed here, before code from secondary dex files
		// loads.
		super.attachBaseContext(base);
		MultiDex.install(base);
		Beta.installTinker();
	}

	private void initJpush(String clientId) {
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		setJpushAlias(clientId);
	}

	private void reportEvent(String event) {
		Analytics.record(event);
	}


	/**
	 * Registers the client id as alias and the channel as the only tag. On result 6002 it retries
	 * after 30 s while fewer than 10 attempts have been made, so there are at most 10 attempts;
	 * other results stop the retries.
	 */
	private void setJpushAlias(final String clientId) {
		final Set<String> tagSet = new HashSet<String>();
		tagSet.add(getChannel());
		m_setAliasTryTimes ++;
		JPushInterface.setAliasAndTags(ThisApplication.this, clientId, tagSet,
				new TagAliasCallback() {
					@Override
					public void gotResult(int i, String alias,
							Set<String> set) {
						if (i == 6002) {
							m_handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (m_setAliasTryTimes < 10) {
										setJpushAlias(clientId);
									}
								}
							}, 30*1000);
						}
					}
				});
	}

	/**
	 * Filled by BaseActivity.onStart and emptied by BaseActivity.onDestroy.
	 */
	private ArrayList<BaseActivity> m_activityList = new ArrayList<>();

	/**
	 * Set in BaseActivity.onResume and cleared in onPause only when unchanged, so it can be null
	 * between screens.
	 */
	private BaseActivity m_currentActivity = null;

	public BaseActivity getCurrentActivity() {
		return m_currentActivity;
	}

	public Iterable<BaseActivity> activityStack() {
		return m_activityList;
	}

	public void clearActivityStack() {
		m_activityList.clear();
	}

	public void addActivity(BaseActivity activity) {
		m_activityList.add(activity);
	}

	public void removeActivity(BaseActivity activity) {
		m_activityList.remove(activity);
	}

	public void registerCurrentActivity(BaseActivity topActivity) {
		m_currentActivity = topActivity;
	}

	public void unregisterCurrentActivity(BaseActivity topActivity) {
		if (m_currentActivity == topActivity) {
			m_currentActivity = null;
		}
	}

	public String getAppKey() {
		return isProEdition() ? "YOUR_PRO_APP_KEY" : "YOUR_APP_KEY";
	}

	/**
	 * Gson target for the channel.config asset; only the ChannelName key is read.
	 */
	private static class ChannelConfig {
		@SerializedName("ChannelName")
		public String channelName;
	}

	/**
	 * Lookup order: cached field, then AppSettings, then "ChannelName" in the channel.config
	 * asset, then "garretix". Only a value found in the asset is written back to AppSettings. The
	 * default is recomputed in each new process.
	 */
	public String getChannel() {
		if (TextUtils.isEmpty(m_channelName)) {

			m_channelName = AppSettings.getInstance().getChannel();

			if (TextUtils.isEmpty(m_channelName)) {
				String content = AssetUtils.readAsset("channel.config");
				Gson gson = new Gson();
				ChannelConfig config = gson.fromJson(content,
						ChannelConfig.class);
				// A null from Gson leaves the field empty, and the default below applies.
				if (config != null) {
					m_channelName = config.channelName;
				}

				if (TextUtils.isEmpty(m_channelName)) {
					m_channelName = "garretix";
				} else {
					AppSettings.getInstance().setChannel(m_channelName);
				}
			}

			Logger.logInfo(AppConstants.logTag, new Object[]{"channel name ->" + m_channelName});
		}

		return m_channelName;
	}

	public boolean hasInit() {
		return m_bInit;
	}

	/**
	 * Formats to 2.11.127 on the first call and caches it.
	 */
	public String getVersion()
	{
		if( m_version == null)
		{
			m_version = String.format("%s.%d", "2.11", 127);
		}
		return m_version;
	}

	public void initialize(final InitCallback callback) {

		// When init has already succeeded, success is still posted through the handler, so the
		// callback always runs later on the main thread and never inside this call.
		if (m_bInit) {
			Logger.logInfo(LogTag,
					new Object[]{"ClientId ------=>" + m_clientId});

			m_handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onInitResult(ErrorCode.QCIErr_INIT_SUCCESS);
				}
			});

		} else {
			Logger.logInfo( "initialize data manager");
			// Session init runs only on this path, once per successful init.
			m_dataManager.init(this);

			Logger.logInfo("call init garretix sdk");
			PlayerManager.getInstance().setDebug(DeviceMode.isIntranet());
			final long startTime = System.currentTimeMillis();
			reportEvent("Request_InitSdk");
			// 超时检测
			final Runnable checkTimeout = m_checkSdkTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					// Acts only when no success has been recorded; nulling the field tells the
					// result handler that the timeout was delivered.
					if (!m_bInit) {
						m_checkSdkTimeoutRunnable = null;
						ToastUtils.showLongToast("初始化超时");
						if (callback != null) {
							callback.onInitResult(ErrorCode.QCIErr_TIMEOUT);
						}
					}
				}
			};
			m_handler.postDelayed(m_checkSdkTimeoutRunnable, 6000);

			PlayerManager.getInstance().login(this.getAppKey(), "GARRETIX",
					this, new ErrorListener() {
						@Override
						public void onError(final ErrorCode result, final String clientId,
								final String sessionInfo) {
							final long usedTime = System.currentTimeMillis()
									- startTime;
							Logger.logInfo(LogTag,
									"qi cloud sdk init complete. result(%s)  usedTime(%d) clientId(%s)" ,
									result.toString(), usedTime, String.valueOf(clientId));

							// SDK results are handled on the main thread. The timeout is cancelled
							// first, before any state changes. A result that comes after this
							// call's timeout was reported still sets the state, but the callback,
							// which already had the timeout, is not called again.
							m_handler.post(new Runnable() {
								@Override
								public void run() {

									final boolean timedOut = m_checkSdkTimeoutRunnable != checkTimeout;
									if (!timedOut)
									{
										m_handler.removeCallbacks(m_checkSdkTimeoutRunnable);
										m_checkSdkTimeoutRunnable = null;
									}

									if (result == ErrorCode.QCIErr_INIT_SUCCESS) {
										m_clientId = clientId;
										Logger.logInfo(LogTag,
												new Object[]{"ClientId ------=>"
														+ m_clientId});

										initJpush(clientId);

										m_dataManager.setClientInfo(clientId,
												sessionInfo);

										m_bInit = true;
									} else {
										// A register-server error records an extra event before
										// the general failure event.
										if (result == ErrorCode.QCIErr_REGISTER_SERVER_ERROR) {
											reportEvent("Request_InitSdkRegisterError");
										}
										reportEvent("Request_InitSdkFail");
										if (DeviceMode.isIntranet()) {
											ToastUtils.showLongToast("当前连接内网服务器,请确认是否连接正确的路由器");
										}
									}

									Log.i(LogTag,
											"garretix init_http "
													+ result.toString());
									if (callback != null && !timedOut)
										callback.onInitResult(result);
								}
							});
						}
					});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//判断是否是pro版本
		try {
			// Pro edition means the manifest meta-data AppType equals pro; a NameNotFoundException
			// leaves it false.
			m_isProEdition = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA).metaData.getString("AppType","").equals("pro");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(DeviceMode.isProEdition()) {
			// bugly初始化
			Bugly.init(this, "YOUR_BUGLY_PRO_APP_ID", false);
		}else {
			Bugly.init(this, "YOUR_BUGLY_APP_ID", false);
		}

		//stetho调试工具初始化
		Stetho.initializeWithDefaults(this);
		// The handler is created here, so initialize and setJpushAlias depend on onCreate having
		// run.
		m_handler = new Handler(Looper.getMainLooper());

		StoragePaths.init();

		// init log
		String logDir = StoragePaths.getRootDir() + "/log";
		FileUtils.createDirectory(logDir);
		Logger.setLogPath(logDir);
		Logger.init(this, Log.DEBUG,
				LogUploader.getInstance());
		Logger.setTag(AppConstants.logTag);
		Logger.setLevel(2);

		g.a = false;
		g.a(this, DeviceMode.isProEdition()?"YOUR_MEIQIA_PRO_APP_KEY":"YOUR_MEIQIA_APP_KEY", new l() {
			@Override
			public void a(int i, String s) {
			}

			@Override
			public void a(String s) {
			}
		});

		Analytics.init(this);
		UpdateChecker.getInstance().init(this, StoragePaths.getRootDir());

		// The channel and version go into the update URL, the session's app info and the analytics
		// config.
		String channel = getChannel();
		String url = ApiUrls.buildUrl(DeviceUtils.getUniqueId(), m_dataManager.getSessionId(), channel, getVersion());

		UpdateChecker.getInstance().setUrl(url);

		String sig = PackageUtils.getPackageSignature("com.garretix.cphonepro");
		m_dataManager.setAppInfo(channel, getVersion(), sig);

		MobclickAgent.UMAnalyticsConfig config;

		if( DeviceMode.isProEdition())
		{
			config = new MobclickAgent.UMAnalyticsConfig(this, "YOUR_ANALYTICS_PRO_APP_KEY",
					channel, MobclickAgent.EScenarioType.E_UM_NORMAL);
		}else{
			config = new MobclickAgent.UMAnalyticsConfig(this, "YOUR_ANALYTICS_APP_KEY",
					channel, MobclickAgent.EScenarioType.E_UM_NORMAL);
		}


		config.mChannelId = channel;
		config.mIsCrashEnable = true;
		MobclickAgent.startWithConfigure(config);
		MobclickAgent.setDebugMode(true);
		// Registers onEventMainThread, which EventBus calls on the main thread.
		EventBus.getDefault().register(this);
	}

	public boolean isProEdition() {
		return m_isProEdition;
	}

	public void onEventMainThread(AssistEvents.ActivityEvent payload) {
		// Passes the resumed BaseActivity to handle; it is null when no BaseActivity is in front.
		payload.payload.handle(m_currentActivity);
	}

	/**
	 * Logs out of the SDK and releases the session; clearing m_bInit makes the next initialize run
	 * the full login again.
	 */
	public void uninit() {

		// 释放SDK
		PlayerManager.getInstance().logout();

		// 释放DataManager
		m_dataManager.release();

		m_bInit = false;
	}
}
