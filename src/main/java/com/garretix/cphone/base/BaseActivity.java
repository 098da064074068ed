/*
 * Base screen that drives app startup for its subclasses: onCreate makes the window fullscreen,
 * starts the init check and may show an update dialog. Startup runs from checkAppInit to initApp
 * on the application object if needed, then checkUserInfo, requestLogin and runTasks. Each queued
 * request marks its TaskInfo done on success, and when all are done onTaskSucceed syncs other
 * devices' configs and fetchDeviceInfo ends in onSessionReady and the onDataLoaded hook. A failed
 * step shows a dialog that cannot be cancelled: retry re-enters the chain and exit finishes the
 * activity. Lifecycle callbacks keep the application's activity list, its current activity and the
 * resumed flag in step.
 */
package com.garretix.cphone.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import garvalix.ErrorCode;

import com.garretix.apputil.ToastUtils;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.GarreTix.GarreTixErrorText;
import com.garretix.cphone.core.AppConstants;
import com.garretix.cphone.core.Analytics;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.core.ToastHelper;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.core.net.ApiRequest;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.core.model.ConfigItem;
import com.garretix.cphone.core.model.ConfigList;
import com.garretix.cphone.core.model.DeviceInfo;
import com.garretix.cphone.core.model.DeviceListResponse;
import com.garretix.cphone.update.LiveUpdateDialog;
import com.garretix.cphone.update.SessionRefresher;
import com.garretix.cphone.update.UpdateChecker;
import com.garretix.cphone.update.UpdateType;
import com.garretix.cphone.widget.DialogCallback;
import com.garretix.cphone.widget.MessageDialogBuilder;
import com.garretix.cphonepro.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

	protected static String LogTag = AppConstants.logTag;
	/**
	 * Set to the shared AppSession in onCreate and null until then, so none of the startup methods
	 * may run before onCreate.
	 */
	protected AppSession dataManager = null;
	/**
	 * Main-looper handler created in onCreate; posts through it run on the UI thread, so dialogs
	 * and onSessionReady run there even when reached from network callbacks.
	 */
	protected Handler mainHandler = null;
	/**
	 * Read once in onCreate, so a subclass must set it before onCreate runs, for example in a
	 * field initializer.
	 */
	protected boolean initOnCreate = true; // 是否在onCreate时就check初始化
	/**
	 * Copied into each TaskInfo when the task list is first built, and in checkUserInfo it forces
	 * a login even for a session that is already logged in.
	 */
	protected boolean forceUpdate = false;

	/**
	 * Built once by buildTaskList and kept across retries, so tasks already marked done are not
	 * sent again.
	 */
	protected ArrayList<TaskInfo> taskList = null;
	/**
	 * True from onStart until onStop or onDestroy; onPause leaves it set.
	 */
	private boolean resumed = false;

	/**
	 * Time in ms of the last HOME press that showed the hint toast; 0 means there has been none
	 * yet.
	 */
	private long lastBackPressTime = 0;

	protected boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * Pushes each config item with updateConfig only when the device reports needSync and has
	 * configs; the requests get a null callback, so their results are not checked.
	 */
	private void syncDevice(DeviceInfo device) {
		ConfigList configs = device.getConfigs();
		if (device.needSync() && !configs.isEmpty()) {
			ApiService service = ApiService.getInstance();
			String deviceId = device.getDeviceId();
			for (ConfigItem item : configs.getItems()) {
				service.updateConfig(deviceId, item.getKey(), item.getValue())
						.enqueue(null);
			}
		}
	}

	/**
	 * Queries every device in the session by id; success calls onSessionReady, and failure shows
	 * the load-error dialog, whose retry calls runTasks.
	 */
	private void fetchDeviceInfo() {
		// 设备信息
		ArrayList<String> deviceIds = new ArrayList<String>();
		for (int i = 0; i < dataManager.getDevices().size(); i++) {
			deviceIds.add(dataManager.getDevices().get(i).getDeviceId());
		}

		ApiService.getInstance().queryDevices(deviceIds)
				.enqueue(new ApiCallback<DeviceListResponse>() {
					@Override
					public void onResult(ApiResponse response,
											DeviceListResponse result) {
						if (response.isSuccess()) {
							dataManager.setCurrentDeviceId(dataManager
									.getCurrentDeviceId());
							onSessionReady();
						} else {
							showLoadError("专业设备信息", response);
						}
					}
				});
	}

	/**
	 * Shows the dialog for a forced update, or for a recommended one the user has not skipped;
	 * posting it to the main handler runs the fragment transaction after onCreate returns.
	 */
	protected void checkAppUpdate() {
		UpdateChecker checker = UpdateChecker.getInstance();
		UpdateType type = checker.getUpdateType();
		if (type == UpdateType.Force
				|| (type == UpdateType.Recommend && !checker
						.isRecommendSkipped())) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					LiveUpdateDialog update = LiveUpdateDialog.newInstance();
					update.show(getSupportFragmentManager());
				}
			});
		}

	}

	/**
	 * Reached from fetchDeviceInfo, from checkUserInfo when no login is needed, and after login
	 * code 209; a logged-in session first pushes the current device's pending configs.
	 */
	protected void onSessionReady() {
		if (dataManager.isLoggedIn()) {
			syncDevice(dataManager.getCurrentDevice());
		}

		onDataLoaded();
	}

	/**
	 * Both branches lead to checkUserInfo, directly or after a successful initApp.
	 */
	protected void checkAppInit() {
		if (ThisApplication.getInstance().hasInit()) {
			Logger.logDebug("check init.  app inited.  checkUserInfo -> "
					+ AppSession.getInstance().describe());
			checkUserInfo();
		} else {
			Logger.logDebug("check init.  app not inited.  initApp");
			initApp();
		}
	}

	protected void initApp() {
		ThisApplication app = ThisApplication.getInstance();
		Logger.logDebug("do init app");
		// The result may be the QCIErr_TIMEOUT from the application's 6-second check; the failure
		// dialog's retry calls initApp again.
		app.initialize(new ThisApplication.InitCallback() {
			@Override
			public void onInitResult(ErrorCode result) {

				Logger.logInfo(LogTag, new Object[]{"init app complete " + result.toString()});

				if (result == ErrorCode.QCIErr_INIT_SUCCESS) {
					checkUserInfo();
				} else {
					// 初始化失败
					String info = String.format("模块初始化失败(%s)",
							GarreTixErrorText.describeError(result));
					Logger.logDebug(info);
					MessageDialogBuilder
							.create()
							.setTitle("加载失败")
							.setMessage(info)
							.addMessage(result.toString())
							.addButton("重试")
							.addButton("退出")
							.setCallback(new DialogCallback() {
								@Override
								public void onPositive() {
									initApp();
								}

								@Override
								public void onNegative() {
									finish();
								}
							}).build().setCancelable(false)
							.show(getSupportFragmentManager());
				}
			}
		});
	}

	/**
	 * Example: registered=true, loggedIn=true, forceUpdate=false takes the posted path with no
	 * network tasks, and registered=false does too. Posting makes onSessionReady run after the
	 * caller returns.
	 */
	protected void checkUserInfo() {

		boolean registered = dataManager.isRegistered();
		boolean hasLogin = dataManager.isLoggedIn();

		Logger.logDebug(LogTag,
				"checkUserInfo. registered(%b)  hasLogin(%b) forceUpdate(%b)  ",
				registered, hasLogin, forceUpdate);

		if (dataManager.isRegistered() && (!dataManager.isLoggedIn() || forceUpdate)) {
			requestLogin();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onSessionReady();
				}
			});
		}
	}

	protected void requestLogin() {
		Logger.logInfo(LogTag, new Object[]{"has registered.  request login"});
		// Login is sent with two retries, and success starts the data tasks.
		ApiService.getInstance().login().setRetryTimes(2)
				.enqueue(new ApiCallback<Void>() {
					@Override
					public void onResult(ApiResponse response, Void result) {

						Logger.logDebug(LogTag, new Object[]{"request login complete. "
								+ response.getMessage()});

						if (response.isSuccess()) {
							runTasks();
						} else {
							ToastHelper.logError("login error "
									+ response.getMessage());
							// Code 209 shows the logout message and goes to onSessionReady without
							// running the tasks; any other failure opens the login retry dialog.
							if (response.getCode() == 209) {
								ToastUtils.showLongToast(getResources().getText(R.string.logout_msg));
								onSessionReady();
							}else {
								showLoginError();
							}
						}
					}
				});
	}

	/**
	 * Three tasks always, plus two outside the pro edition, so the list holds 3 or 5 entries.
	 */
	protected void buildTaskList() {
		if (taskList == null) {
			taskList = new ArrayList<TaskInfo>(4);

			ApiService service = ApiService.getInstance();

			taskList.add(new TaskInfo(service.deviceListRequest(), "设备信息",
					forceUpdate));
			taskList.add(new TaskInfo(service.desktopRequest(), "桌面",
					forceUpdate));
			taskList.add(new TaskInfo(service.fetchTaskList(), "任务",
					forceUpdate));

			if (!DeviceMode.isProEdition()) {
				taskList.add(new TaskInfo(service.userConfigRequest(), "个人配置",
						forceUpdate));
				taskList.add(new TaskInfo(service.fetchProfile(), "个人信息",
						forceUpdate));
			}
		}
	}

	/**
	 * Sends every unfinished task at once. Each success goes to onTaskSucceed and each failure
	 * opens its own load-error dialog, whose retry again sends only tasks not yet done.
	 */
	protected void runTasks() {
		buildTaskList();

		for (final TaskInfo task : taskList) {
			if (!task.done) {
				task.request.setRetryTimes(2)
						.setForceRefresh(task.forceRefresh)
						.enqueue(new ApiCallback() {
							@Override
							public void onResult(ApiResponse response,
									Object result) {
								if (response.isSuccess()) {
									onTaskSucceed(task);
								} else {
									showLoadError(task.title, response);
								}
							}
						});
			}
		}
	}

	protected void showLoginError() {
		MessageDialogBuilder.create().setTitle("登录失败").setMessage("请重试")
				.addButton("重试").addButton("退出")
				.setCallback(new DialogCallback() {
					@Override
					public void onPositive() {
						requestLogin();
					}

					@Override
					public void onNegative() {
						finish();
					}
				}).build().setCancelable(false)
				.show(getSupportFragmentManager());
	}

	/**
	 * Recounts the done flags on every call, so a task reported twice is counted once.
	 */
	protected void onTaskSucceed(TaskInfo task) {
		task.done = true;

		int count = 0;
		for (TaskInfo info : taskList) {
			if (info.done) {
				count++;
			}
		}

		Logger.logInfo(LogTag, "onTaskSucceed. %s.  succeed count(%d) ",
				task.title, count);

		// With all tasks done (for example 5 of 5), it fetches configs for every other device with
		// a non-empty id, then calls fetchDeviceInfo without waiting for those requests.
		if (count >= taskList.size()) {
			// 请求当前设备以外的设备配置
			ApiService service = ApiService.getInstance();

			String currentId = dataManager.getCurrentDeviceId();

			for (DeviceInfo device : dataManager.getDevices()) {
				final String deviceId = device.getDeviceId();
				// Read before the request, so the callback uses the flag as it was when the query
				// was sent.
				final boolean needSync = device.needSync();
				if (!TextUtils.isEmpty(deviceId)
						&& !deviceId.equals(currentId)) {
					service.queryConfig(deviceId).enqueue(
							new ApiCallback<ConfigList>() {
								@Override
								public void onResult(ApiResponse response,
										ConfigList configs) {
									// Only devices flagged needSync get their fetched items pushed
									// back with updateConfig.
									if (needSync && response.isSuccess() && !configs.isEmpty()) {
										ApiService service = ApiService.getInstance();
										for (ConfigItem item : configs) {
											service.updateConfig(deviceId, item.getKey(), item.getValue()).enqueue(null);
										}

									}
								}
							});
				}
			}

			fetchDeviceInfo();
		}
	}

	/**
	 * Hook for subclasses, called at the end of onSessionReady; empty here.
	 */
	protected void onDataLoaded() {

	}

	protected void postToMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	protected void postToMainThreadDelayed(Runnable runnable, long delay) {
		mainHandler.postDelayed(runnable, delay);
	}

	protected void removeFromMainThread(Runnable runnable) {
		mainHandler.removeCallbacks(runnable);
	}

	/**
	 * Shared by the task requests and fetchDeviceInfo; retry calls runTasks, which sends only
	 * tasks not yet done.
	 */
	protected void showLoadError(final String name, ApiResponse response) {
		ToastHelper.logError("请求" + name + "失败. " + response.getMessage());

		MessageDialogBuilder.create().setTitle("加载" + name + "失败")
				.setMessage("请重试").addButton("重试").addButton("退出")
				.setCallback(new DialogCallback() {
					@Override
					public void onPositive() {
						runTasks();
					}

					@Override
					public void onNegative() {
						finish();
					}
				}).build().setCancelable(false)
				.show(getSupportFragmentManager());
	}

	protected void logEvent(String event) {
		Analytics.record(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// dataManager and mainHandler must exist before checkAppInit and checkAppUpdate, which
		// both use them.
		dataManager = AppSession.getInstance();
		mainHandler = new Handler(Looper.getMainLooper());

		if (initOnCreate) {
			checkAppInit();
		}

		checkAppUpdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThisApplication.getInstance().removeActivity(this);
		resumed = false;
	}

	/**
	 * A HOME press within 1500 ms of the recorded time returns false; otherwise it records the
	 * time, shows a hint and returns true to consume the key. Example: presses at 10000 and 11200
	 * ms differ by 1200, so the second returns false. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean nextDo = true;
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			long thisTime = System.currentTimeMillis();
			if (lastBackPressTime!=0 && thisTime - lastBackPressTime <= 1500) {
				nextDo = false;
			} else {
				lastBackPressTime = thisTime;
				ToastUtils.showShortToast("再按一次返回系统桌面");
			}
		} else {
			nextDo = super.onKeyDown(keyCode, event);
		}

		return nextDo;
	}

	/**
	 * The application clears its current activity only if it is still this one, so the screen that
	 * resumes next is not cleared.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		ThisApplication.getInstance().unregisterCurrentActivity(this);
	}

	/**
	 * Makes this the application's current activity, which receives its EventBus activity events,
	 * and posts a session refresh to run after the resume completes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		resumed = true;
		ThisApplication.getInstance().registerCurrentActivity(this);

		postToMainThread(new Runnable() {
			@Override
			public void run() {
				SessionRefresher.getInstance().refresh();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		ThisApplication.getInstance().addActivity(this);
		resumed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
	}

	/**
	 * One startup request with its dialog title and refresh flag; done is set only by
	 * onTaskSucceed and is never cleared.
	 */
	protected class TaskInfo {
		ApiRequest request;
		String title;
		boolean forceRefresh;
		boolean done = false;

		TaskInfo(ApiRequest r, String title, boolean forceRefresh) {
			this.request = r;
			this.title = title;
			this.forceRefresh = forceRefresh;
		}
	}

}
