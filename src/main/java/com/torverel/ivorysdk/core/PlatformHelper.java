/*
 * Tracks the app's whitelisted activities through the Android lifecycle and component callbacks,
 * and turns their transitions into system events emitted through Ivory_Java. It also offers
 * helpers for logging, manifest meta-data, preference-backed user data, URL opening and consent.
 * All state lives in the single enum constant, and Initialize must run first because the
 * whitelist, the application and every preference helper depend on it. Three flags shared across
 * the callbacks (background, pending orientation change and pending recreation) keep a
 * configuration change's teardown and rebuild from emitting launch or focus events. They also
 * delay the orientation-changed event until the next layout.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.torverel.ivorysdk.core.Ivory_Java.SystemEvents;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with one constant serves as a process-wide singleton; the instance registers itself for
 * both callback interfaces during Initialize.
 */
public enum PlatformHelper implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{
	Instance;

	private static final String LOG_TAG = "IvorySDK";
	/**
	 * Set only by the first Initialize call that passes a non-null application; later calls keep
	 * it.
	 */
	private Application _application = null;
	/**
	 * The activity treated as current for focus events: cleared when it is destroyed, then set by
	 * the next whitelisted create (if still null) or by a resume of another whitelisted activity.
	 */
	private Activity  _activity = null;
	/**
	 * Entries are matched against getLocalClassName exactly; every lifecycle callback reads this
	 * list, so Initialize must have set it before any activity is created.
	 */
	private List<String> _activityWhitelist = null;
	/**
	 * Whitelisted activities created and not yet destroyed, in creation order; GetActivities hands
	 * out this live list itself.
	 */
	private ArrayList<Activity> _activities = new ArrayList<>();
	private ArrayList<IvoryActivityLifecycleListener> _ivoryActivityLifecycleListeners = new ArrayList<>();
	private PlatformHelper.DeviceType _deviceType = DeviceType.Unknown;
	private PlatformHelper.DeviceOrientationType _deviceOrientationType = DeviceOrientationType.Unknown;
	/**
	 * Set when the current activity stops without a configuration change; cleared when it starts
	 * again.
	 */
	private boolean _applicationIsInBackground = false;
	/**
	 * Set when an orientation change must wait for the current activity to be resumed before it
	 * can be reported.
	 */
	private boolean _orientationWillChange = false;
	/**
	 * Set when the current activity is torn down for a configuration change, so its replacement's
	 * create, start and resume emit no launch or focus events; cleared on that resume.
	 */
	private boolean _activityWillRecreate = false;

	private boolean IsActivityWhitelisted(Activity activity)
	{
		return _activityWhitelist.contains(activity.getLocalClassName());
	}

	public void AddIvoryActivityLifecycleListener(IvoryActivityLifecycleListener listener)
	{
		// Duplicates are ignored. Listeners must not add or remove listeners from inside a
		// callback, because the callbacks loop over this list with a for-each iterator.
		if (!_ivoryActivityLifecycleListeners.contains(listener)) {
			_ivoryActivityLifecycleListeners.add(listener);
		}
	}

	public ArrayList<Activity> GetActivities()
	{
		return _activities;
	}

	public Activity GetActivity()
	{
		// Falls back to the most recently created activity still alive, e.g. between the current
		// activity's destruction and the next resume.
		return _activity != null ? _activity : (_activities.isEmpty() ? null : _activities.get(_activities.size() - 1));
	}

	public Application GetApplication()
	{
		return _application;
	}

	public String GetDeviceLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Ordinals: Unknown 0, Portrait 1, Landscape 2, so reordering the enum changes the values
	 * returned.
	 */
	public int GetDeviceOrientationType() { return _deviceOrientationType.ordinal(); }

	public int GetDeviceType()
	{
		// Ordinals: Unknown 0, Phone 1, Tablet 2.
		return _deviceType.ordinal();
	}

	public String GetManifestValue(String name)
	{
		try {
			// Any meta-data type is returned through toString, so an integer entry comes back as
			// its decimal text; a missing key or failed lookup yields null.
			Bundle metaData = _application.getPackageManager().getApplicationInfo(_application.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.get(name) != null) {
				return metaData.get(name).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean GetUserData(String name, boolean defaultValue)
    {
	    // Every user-data helper shares the default preferences file, so all types share one key
	    // space; reading a key with a getter of another type throws ClassCastException.
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
	    if (preferences != null) {
	    	return preferences.getBoolean(name, defaultValue);
		}
	    return defaultValue;
    }

	public boolean HasGDPRConsent()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
		if (preferences != null) {
			// A stored consent flag wins outright; otherwise a mediation helper is asked
			// reflectively, and consent counts as given only when it reports that no dialog is
			// needed.
			if (preferences.getBoolean("has_gdpr_consent", false)) {
				return true;
			} else {
				try {
					Class<?> adMediatorBridge = Class.forName("com.torverel.ivorysdk.mopub.MoPubAdMediatorBridgeHelper");
					Method shouldShowConsentDialog = adMediatorBridge.getMethod("ShouldShowConsentDialog");
					// Invoked with a null receiver, so the method must be static; a missing class
					// or method or any thrown error falls through to false.
					Boolean result = (Boolean) shouldShowConsentDialog.invoke(null);
					return result != null && !result;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	void Initialize(Application application, List<String> activityWhitelist)
	{
		_activityWhitelist = activityWhitelist;

		// Only the first call with a non-null application registers callbacks and measures the
		// screen, but the whitelist is replaced on every call.
		if (_application == null && application != null) {
			_application = application;

			_application.registerComponentCallbacks(this);
			_application.registerActivityLifecycleCallbacks(this);
			try {
				// Throws UnsatisfiedLinkError when no loaded native library provides it; that is
				// logged and setup goes on without it.
				Initialize();
			} catch (UnsatisfiedLinkError e) {
				LogWarning("Native core not loaded: " + e.getMessage());
			}

			WindowManager windowManager = (WindowManager) _application.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
				// Converts pixels to physical inches, e.g. 1200 px at 240 xdpi gives 5 and 1920 px
				// at 320 ydpi gives 6; 25 + 36 = 61 >= 49, so that device is a tablet.
				float x = metrics.widthPixels/metrics.xdpi;
				float y = metrics.heightPixels/metrics.ydpi;
				// A screen diagonal of 7 inches or more counts as a tablet
				_deviceType = x * x + y * y >= 7 * 7 ? DeviceType.Tablet : DeviceType.Phone;
				// Uses rotation from the display's natural orientation rather than the current
				// width and height: 0 and 180 map to Portrait, 90 and 270 to Landscape.
				switch (windowManager.getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						_deviceOrientationType = DeviceOrientationType.Portrait;
						break;
					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						_deviceOrientationType = DeviceOrientationType.Landscape;
						break;
					default:
						_deviceOrientationType = DeviceOrientationType.Unknown;
						break;
				}
			}
		}
	}

	public void Log(String message)
	{
		Log.i(LOG_TAG, message);
	}

	public void LogError(String message)
	{
		Log.e(LOG_TAG, message);
	}

	public void LogWarning(String message)
	{
		Log.w(LOG_TAG, message);
	}

	public void OpenURL(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Opens the URL as a separate task and document that stays out of the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Started from the application context rather than an activity, which needs NEW_TASK. The
		// event is emitted only after startActivity returns without throwing.
		_application.startActivity(intent);

		Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_URL_Opened);
	}

	public void RemoveIvoryActivityLifecycleListener(IvoryActivityLifecycleListener listener)
	{
		_ivoryActivityLifecycleListeners.remove(listener);
	}

	public void SetUserData(String name, boolean value)
	{
		// apply writes to disk asynchronously, but the new value is visible to the getters at
		// once.
		PreferenceManager.getDefaultSharedPreferences(_application).edit().putBoolean(name, value).apply();
	}

	public void ShowPrivacyCenter()
	{
		// The privacy center's screens belong to the native core, which is not here: show the
		// privacy policy instead.
		Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView();
	}

	public void StartConsentProcess(ConsentProcessListener listener)
	{
		// No consent form can be shown without the native core, so the process ends at once with
		// the consent the user has given so far.
		boolean consentGiven = true;
		// ANDs every category, so a single category without ConsentGiven makes the result false.
		for (Ivory_Java.ConsentCategory category : Ivory_Java.ConsentCategory.values()) {
			consentGiven &= Ivory_Java.Instance.Consents.GetUserConsentStatus(category) == Ivory_Java.ConsentStatus.ConsentGiven;
		}
		// The listener runs synchronously, before this method returns.
		listener.OnConsentProcessCompleted(consentGiven);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{
		// Non-whitelisted activities are neither tracked nor reported.
		if (!IsActivityWhitelisted(activity)) return;

		if (!_activities.contains(activity)) _activities.add(activity);
		if (_activity == null) {
			// Launch is reported only for the first current activity of a fresh start: an activity
			// rebuilt after rotation finds the recreation flag still set, and one created after
			// the app was backgrounded finds the background flag set.
			if (!_applicationIsInBackground && !_activityWillRecreate) Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_APPLICATION_StartedFromLaunch);
			_activity = activity;
		}
		for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
			listener.OnActivityCreated(activity, bundle);
		}

		JSONObject json = new JSONObject();
		// Each window event carries a JSON object holding the activity's local class name under
		// "name".
		try { json.put("name", activity.getLocalClassName()); } catch (JSONException ex) { ex.printStackTrace(); }
		Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_WINDOW_Created, json.toString());
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		if (!IsActivityWhitelisted(activity)) return;

		_activities.remove(activity);
		// When the current activity is destroyed for a configuration change, the flag stays set so
		// its replacement's create, start and resume count as recreation.
		if (_activity == activity) {
			if (_activity.isChangingConfigurations()) {
				_activityWillRecreate = true;
			}
			_activity = null;
		}
		for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
			listener.OnActivityDestroyed(activity);
		}

		JSONObject json = new JSONObject();
		try { json.put("name", activity.getLocalClassName()); } catch (JSONException ex) { ex.printStackTrace(); }
		Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_WINDOW_Destroyed, json.toString());
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if (!IsActivityWhitelisted(activity)) return;

		if (_activity == activity) {
			// Pause, save-state, stop and destroy each set the flag, so whichever of them sees the
			// configuration change is enough.
			if (_activity.isChangingConfigurations()) {
				_activityWillRecreate = true;
			}
		}
		for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
			listener.OnActivityPaused(activity);
		}

		JSONObject json = new JSONObject();
		try { json.put("name", activity.getLocalClassName()); } catch (JSONException ex) { ex.printStackTrace(); }
		Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_WINDOW_WillHide, json.toString());
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		if (!IsActivityWhitelisted(activity)) return;

		if (_activity == activity) {
			// After a rotation, the new instance becomes current in create, start skips focus
			// events, and this resume only consumes the flag instead of emitting GainedFocus.
			if (_activityWillRecreate) {
				_activityWillRecreate = false;
			} else {
				Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_APPLICATION_GainedFocus);
			}

			if (_orientationWillChange) {
				_orientationWillChange = false;
				// Waits for the first layout of the content view so the event fires after the new
				// layout exists; the listener removes itself, so it fires once.
				_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
						Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_DEVICE_OrientationChanged);
					}
				});
			}
		} else {
			// Another whitelisted activity resuming becomes current without focus events, so
			// switching screens inside the app does not report focus changes.
			_activity = activity;
		}
		for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
			listener.OnActivityResumed(activity);
		}

		JSONObject json = new JSONObject();
		try { json.put("name", activity.getLocalClassName()); } catch (JSONException ex) { ex.printStackTrace(); }
		Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_WINDOW_Shown, json.toString());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{
		if (!IsActivityWhitelisted(activity)) return;

		if (_activity == activity) {
			// Unlike the other callbacks, this one emits no window event.
			if (_activity.isChangingConfigurations()) {
				_activityWillRecreate = true;
			} else {
				Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
			}
		}
		for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
			listener.OnActivitySaveInstanceState(activity, bundle);
		}
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		if (!IsActivityWhitelisted(activity)) return;

		// After a real stop, starting the current activity emits StartedFromBackground and then
		// WillGainFocus; both are skipped during recreation.
		if (_activity == activity && !_activityWillRecreate) {
			if (_applicationIsInBackground) {
				_applicationIsInBackground = false;
				Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_APPLICATION_StartedFromBackground);
			}

			Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_APPLICATION_WillGainFocus);
		}
		for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
			listener.OnActivityStarted(activity);
		}

		JSONObject json = new JSONObject();
		try { json.put("name", activity.getLocalClassName()); } catch (JSONException ex) { ex.printStackTrace(); }
		Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_WINDOW_WillShow, json.toString());
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		if (!IsActivityWhitelisted(activity)) return;

		if (_activity == activity) {
			// Marking the app as backgrounded suppresses the launch event in create and
			// WillLoseFocus in onTrimMemory until the next start.
			if (_activity.isChangingConfigurations()) {
				_activityWillRecreate = true;
			} else {
				Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_APPLICATION_LostFocus);
				_applicationIsInBackground = true;
			}
		}
		for (IvoryActivityLifecycleListener listener : _ivoryActivityLifecycleListeners) {
			listener.OnActivityStopped(activity);
		}

		JSONObject json = new JSONObject();
		try { json.put("name", activity.getLocalClassName()); } catch (JSONException ex) { ex.printStackTrace(); }
		Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_WINDOW_Hidden, json.toString());
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		// When the activity does not handle orientation changes itself, it gets recreated and the change is reported on resume
		switch (configuration.orientation) {
			// Each branch emits WillChange and stores the new orientation only when it differs, so
			// a configuration change that keeps the same orientation reports nothing.
			case Configuration.ORIENTATION_LANDSCAPE:
				if (_deviceOrientationType != DeviceOrientationType.Landscape) {
					Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
					_deviceOrientationType = DeviceOrientationType.Landscape;
					if (_activity == null) {
						_orientationWillChange = true;
					} else {
						try {
							// configChanges is the manifest's bitmask; without CONFIG_ORIENTATION
							// the activity will be recreated, so the report waits for resume,
							// otherwise it waits for the next layout.
							int flags = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA).configChanges;
							if ((flags & ActivityInfo.CONFIG_ORIENTATION) == 0) {
								_orientationWillChange = true;
							} else {
								_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
										Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_DEVICE_OrientationChanged);
									}
								});
							}
						} catch (PackageManager.NameNotFoundException e) {
							// If the lookup fails, neither path is taken, so no OrientationChanged
							// is emitted for this change.
							e.printStackTrace();
						}
					}
				}
				break;
			// Same steps as the landscape branch, for portrait.
			case Configuration.ORIENTATION_PORTRAIT:
				if (_deviceOrientationType != DeviceOrientationType.Portrait) {
					Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
					_deviceOrientationType = DeviceOrientationType.Portrait;
					if (_activity == null) {
						_orientationWillChange = true;
					} else {
						try {
							int flags = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA).configChanges;
							if ((flags & ActivityInfo.CONFIG_ORIENTATION) == 0) {
								_orientationWillChange = true;
							} else {
								_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
										Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_DEVICE_OrientationChanged);
									}
								});
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			// Covers ORIENTATION_UNDEFINED and any other value, which are stored as Unknown.
			default:
				if (_deviceOrientationType != DeviceOrientationType.Unknown) {
					Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_DEVICE_OrientationWillChange);
					_deviceOrientationType = DeviceOrientationType.Unknown;
					if (_activity == null) {
						_orientationWillChange = true;
					} else {
						try {
							int flags = _application.getPackageManager().getActivityInfo(_activity.getComponentName(), PackageManager.GET_META_DATA).configChanges;
							if ((flags & ActivityInfo.CONFIG_ORIENTATION) == 0) {
								_orientationWillChange = true;
							} else {
								_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										_activity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
										Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_DEVICE_OrientationChanged);
									}
								});
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				break;
		}
	}

	@Override
	public void onTrimMemory(int level)
	{
		// UI_HIDDEN means all of the app's UI has been hidden; WillLoseFocus is emitted only when
		// not already backgrounded and not in the middle of a recreation.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && !_applicationIsInBackground && _activity != null && !_activity.isChangingConfigurations()) {
			Ivory_Java.Instance.Events.SystemEmit(SystemEvents.PLATFORM_APPLICATION_WillLoseFocus);
		}
	}

	@Override
	public void onLowMemory()
	{

	}

	public void SetUserData(String name, int value)
	{
		PreferenceManager.getDefaultSharedPreferences(_application).edit().putInt(name, value).apply();
	}

	public int GetUserData(String name, int defaultValue)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
		if (preferences != null) {
			return preferences.getInt(name, defaultValue);
		}
		return defaultValue;
	}

	public void SetUserData(String name, long value)
	{
		PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(name, value).apply();
	}

	public void SetUserData(String name, float value)
	{
		PreferenceManager.getDefaultSharedPreferences(_application).edit().putFloat(name, value).apply();
	}

	public long GetUserData(String name, long defaultValue)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
		if (preferences != null) {
			return preferences.getLong(name, defaultValue);
		}
		return defaultValue;
	}

	public void SetUserData(String name, double value)
	{
		// SharedPreferences has no double type, so the raw 64-bit pattern is stored as a long;
		// reading the same key with the long getter returns those bits rather than the value.
		PreferenceManager.getDefaultSharedPreferences(_application).edit().putLong(name, Double.doubleToRawLongBits(value)).apply();
	}

	public void SetUserData(String name, String value)
	{
		PreferenceManager.getDefaultSharedPreferences(_application).edit().putString(name, value).apply();
	}

	public float GetUserData(String name, float defaultValue)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
		if (preferences != null) {
			return preferences.getFloat(name, defaultValue);
		}
		return defaultValue;
	}

	public double GetUserData(String name, double defaultValue)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
		if (preferences != null) {
			// The default goes through the same bit conversion and back, so it comes out unchanged
			// when the key is absent.
			return Double.longBitsToDouble(preferences.getLong(name, Double.doubleToRawLongBits(defaultValue)));
		}
		return defaultValue;
	}

	public String GetUserData(String name, String defaultValue)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_application);
		if (preferences != null) {
			return preferences.getString(name, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Calling this before a native library provides it throws UnsatisfiedLinkError, which the
	 * public Initialize catches.
	 */
	private native void Initialize();

	/**
	 * Callbacks reach listeners only for whitelisted activities, after this class has updated its
	 * own state and before the window event is emitted.
	 */
	public interface IvoryActivityLifecycleListener
	{
		void OnActivityCreated(Activity activity, Bundle savedInstanceState);

		void OnActivityDestroyed(Activity activity);

		void OnActivityPaused(Activity activity);

		void OnActivityResumed(Activity activity);

		void OnActivitySaveInstanceState(Activity activity, Bundle outState);

		void OnActivityStarted(Activity activity);

		void OnActivityStopped(Activity activity);
	}

	public interface ConsentProcessListener
	{
		void OnConsentProcessCompleted(boolean consentGiven);
	}

	/**
	 * Exposed to callers only as ordinals through GetDeviceType.
	 */
	public enum DeviceType
	{
		Unknown,
		Phone,
		Tablet
	}

	/**
	 * Exposed to callers only as ordinals through GetDeviceOrientationType.
	 */
	public enum DeviceOrientationType
	{
		Unknown,
		Portrait,
		Landscape
	}
}
