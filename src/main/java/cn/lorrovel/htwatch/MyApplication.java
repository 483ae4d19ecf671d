/*
 * Sets the app up only in its main process, where the process name equals the application id.
 * There it initialises the libraries, reloads the logged-in user by the stored id, and registers
 * activity callbacks and a location receiver; getInstance() stays null in any other process.
 * Counting started activities shows when the app returns to the foreground, which either
 * reconnects the user's device or runs its full operation. seekHelp and the receiver form one
 * flow: seekHelp starts a location request, and the finish broadcast triggers help only within ten
 * minutes.
 */
package cn.lorrovel.htwatch;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.lorrovel.basic.utils.SystemUtils;
import cn.lorrovel.bluetoothle.BluetoothLeApp;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.ble.BleService;
import cn.lorrovel.htwatch.ble.HtDeviceManager;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.ui.activity.MainActivity;
import cn.lorrovel.htwatch.ui.activity.SeekHelpActivity;
import cn.lorrovel.htwatch.ui.activity.SplashActivity;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.LocationHelper;
import cn.sharesdk.framework.ShareSDK;

import com.coolerfall.daemon.Daemon;
import com.facebook.drawee.backends.pipeline.Fresco;

public class MyApplication extends Application {

	private Handler mHandler;
	private User mUser;
	private static MyApplication sInstance;
	private LocationHelper mLocationHelper;
	private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The window is 600000 ms from seekHelp. Zeroing the time makes later broadcasts fail
			// the check, since now minus 0 is far beyond it, until seekHelp runs again.
			if (System.currentTimeMillis() - mSeekHelpTime < 10 * 60 * 1000) {
				mSeekHelpTime = 0;
				SeekHelpActivity.seekHelp();
			}
		}
	};
	private long mSeekHelpTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("roamer","MyApplication onCreate");

		String processName = SystemUtils.getProcessName(this, android.os.Process.myPid());
		if (processName != null) {
			boolean defaultProcess = processName.equals(BuildConfig.APPLICATION_ID);
			if (defaultProcess) {
				initApp();
			}
		}
	}

	private void initApp() {
		sInstance = this;
		PromptDialog.setDefaultBackgroundCorner(5);
		FastVolley.init(this);
		ShareSDK.initSDK(this);
		BluetoothLeApp.init(this);
		Fresco.initialize(this);
		getLocationHelper();

		int userId = ConfigSp.getInstance().getUserId();
		// An id of 0, as written by exitUser, means nobody is logged in.
		if (userId > 0) {
			mUser = UserDao.getInstance().getUserById(userId);
		}

		// The main-looper handler must exist before the callbacks below post delayed work to it,
		// and before setIgnoreAppResume or clearIgnoreAppResume is called.
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}

		registerActivityLifecycleCallbacks(mCallbacks);

		HtDeviceManager manager = HtDeviceManager.getInstance();
		if (mUser != null && mUser.isValid() && mUser.hasDevice()) {
			manager.connect(mUser.getDeviceAddress());
		}

		registerReceiver(mLocationReceiver, new IntentFilter("cn.lorrovel.hfit.htwatch.action.location_finish"));
		Daemon.run(this, BleService.class, 30);
	}

	public void seekHelp() {
		Log.e("roamer","SeekHelp");
		mSeekHelpTime = System.currentTimeMillis();
		getLocationHelper().requestLocation();
	}

	public LocationHelper getLocationHelper() {
		if (mLocationHelper == null) {
			mLocationHelper = new LocationHelper(this);
		}
		return mLocationHelper;
	}

	/**
	 * Counts activities started and not yet stopped; any value above zero means the app is in the
	 * foreground.
	 */
	private int mStartCount = 0;

	private ActivityLifecycleCallbacks mCallbacks = new ActivityLifecycleCallbacks() {

		@Override
		public void onActivityStopped(Activity activity) {
			mStartCount--;
			if (mStartCount == 0) {
				HtDeviceManager.getInstance().dismissDialogIfNecessary();
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// The check runs before the increment, so only the change from 0 to 1, the return to
			// foreground, reaches this block. While the ignore flag is set, that return is
			// skipped; for example, after setIgnoreAppResume(3000) it is skipped for 3000 ms.
			if (mStartCount == 0) {
				if (!mIgnoreAppResume && mUser != null && mUser.isValid()) {
					BleService.toggle(MyApplication.this, true);
					if (mUser.hasDevice()) {
						final HtDeviceManager manager = HtDeviceManager.getInstance();
						// If the device is not ready and nothing is trying, a connection starts.
						// If it is not ready but already trying, the try count restarts. If it is
						// ready, fullOperation runs after one second, unless the starting activity
						// is the splash screen.
						if (!manager.isReady()) {
							if (!manager.isTrying()) {
								manager.connect(mUser.getDeviceAddress());
							} else {
								manager.resetTryTimes();
							}
						} else if (!(activity instanceof SplashActivity)) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									manager.fullOperation();
								}
							}, 1000);
						}
					}
				}
			}
			mStartCount++;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Creating MainActivity applies the same connect decision, without the ignore flag and
			// without the splash exception.
			if (activity instanceof MainActivity) {
				if (mUser != null && mUser.isValid() && mUser.hasDevice()) {
					final HtDeviceManager manager = HtDeviceManager.getInstance();
					if (!manager.isReady()) {
						if (!manager.isTrying()) {
							manager.connect(mUser.getDeviceAddress());
						} else {
							manager.resetTryTimes();
						}
					} else {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								manager.fullOperation();
							}
						}, 1000);
					}
				}
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	};

	public boolean isForeground() {
		return mStartCount > 0;
	}

	public void exitUser() {
		// Id 0 stops the next start from reloading a user, while the name is kept.
		ConfigSp.getInstance().setUserId(0);
		if (mUser != null) {
			ConfigSp.getInstance().setUserName(mUser.getName());
		}
		mUser = null;
	}

	public boolean setLoginUser(User user) {
		boolean success = false;
		if (user != null && user.isValid()) {
			// The stored row with the same guest id supplies the bound device and, if set, the
			// head image, so these survive a fresh login object. For an invalid user or a failed
			// save, false is returned and the current user is kept.
			User temp = UserDao.getInstance().getUserById(user.getGuestId());
			if (temp != null) {
				user.setDeviceAddress(temp.getDeviceAddress());
				user.setDeviceName(temp.getDeviceName());
				if (!TextUtils.isEmpty(temp.getHeadImgPath())) {
					user.setHeadImgPath(temp.getHeadImgPath());
				}
			}

			success = UserDao.getInstance().createOrUpdateUser(user);
			if (success) {
				ConfigSp.getInstance().setUserId(user.getGuestId());
				mUser = user;
			}
		}
		return success;
	}

	public User getLoginUser() {
		return mUser;
	}

	public static MyApplication getInstance() {
		return sInstance;
	}

	private boolean mIgnoreAppResume = false;
	private Runnable mIgnoreRunnable = new Runnable() {
		@Override
		public void run() {
			mIgnoreAppResume = false;
		}
	};

	public void clearIgnoreAppResume() {
		mIgnoreAppResume = false;
		mHandler.removeCallbacks(mIgnoreRunnable);
	}

	public void setIgnoreAppResume(int time) {
		// The pending clear is cancelled first, so only the latest call's delay ends the ignore
		// period.
		mHandler.removeCallbacks(mIgnoreRunnable);
		mIgnoreAppResume = true;
		mHandler.postDelayed(mIgnoreRunnable, time);
	}
}
