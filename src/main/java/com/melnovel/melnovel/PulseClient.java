/*
 * Keeps the most recently constructed activity in a static field so that static helpers can reach
 * it. The Bluetooth, Bluetooth smart and fake-location managers are each created once, on first
 * use, and share the application context. Two of them also share the activity's Handler. Most
 * helpers that go through the instance check it for null first, and then do nothing or return
 * false. TESTMODE decides which wrist device name is reported, and only in test mode do the fake
 * GPS and backgrounding helpers act.
 */
package com.melnovel.melnovel;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import org.qtproject.qt5.android.bindings.QtActivity;

/*
 * Android activity holding helper functions that are called from Qt.
 */

public class PulseClient extends QtActivity {
    /**
     * The TAG used by the logging in this class.
     */
    private static final String TAG = "PulseClient";
    /**
     * Set in the constructor, so a newly created activity replaces the previous one. Every static
     * helper below that needs a Context or a manager reaches it through this field.
     */
    private static PulseClient m_instance;

    private PulseBluetoothManager btManager = null;
    private PulseFakeLocationManager fakeLmManager = null;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity. It is
     * passed to both managers that take one, so their posted work runs on that thread.
     */
    private Handler mHandler = null;
    
    /**
     * Stays null until the first onResume, unlike the other managers, which wait for their first
     * getter call.
     */
    private PulseBtSmartManager pulseSmartManager = null;

    public static final String PACKAGE_NAME = "com.melnovel.melnovel";

    public static final int REQUEST_ENABLE_BT = 1;
    public static final String DEFAULT_WRIST_DEVICE_BT_NAME = "MelnoVel";

    /**
     * Public, static and mutable. It gates the test device name, fake GPS start and stop, and
     * sendAppToBackground.
     */
    public static boolean TESTMODE = false;
    public static String testWristDeviceName = DEFAULT_WRIST_DEVICE_BT_NAME;

    public PulseClient() {
        Log.d(TAG, "PulseClient");
        m_instance = this;

        // Create a Handler for the Main thread
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called only for its side effect: the first resume creates the smart manager, and later
        // resumes return the same object.
        getBtSmartManager();
    }

    /**
     * Only the GPS provider is checked, so a device locating through the network alone reports
     * false here. This needs m_instance to be set before the call.
     */
    public static boolean locationEnabled() {
        LocationManager manager = (LocationManager) m_instance.getSystemService(Context.LOCATION_SERVICE);
        boolean isLocEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	Log.d(TAG, "ZCJAVA !!!! location is " + isLocEnabled);

        return isLocEnabled;
    }

    /**
     * Turns the adapter on only when it is off. The boolean result of enable() is discarded, so
     * callers get no feedback.
     */
    public static void enableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled() == false) {
           bluetoothAdapter.enable();
        }
    }

    /**
     * Lazy getters all follow this pattern: build on first call, then return the same object on
     * every later call.
     */
    public PulseBtSmartManager getBtSmartManager() {
    	if (pulseSmartManager == null) {
        	pulseSmartManager = new PulseBtSmartManager(getApplicationContext());
    	}
    	return pulseSmartManager;
    }
    
    public PulseBluetoothManager getBtManager() {
        if (btManager == null) {
            btManager = new PulseBluetoothManager(mHandler, getApplicationContext());
        }
        return btManager;
    }
    
    public PulseFakeLocationManager getFakeLmManager() {
        if (fakeLmManager == null) {
            fakeLmManager = new PulseFakeLocationManager(getApplicationContext(), mHandler);
        }
        return fakeLmManager;
    }
    
    /**
     * With TESTMODE false this always returns "MelnoVel". With it true it returns whatever
     * setTestWristDeviceName last stored, which starts out as the same default.
     */
    public static String getWristDeviceName() {
        if (TESTMODE == false) {
            return DEFAULT_WRIST_DEVICE_BT_NAME;
        } else {
            return testWristDeviceName;
        }
    }
    
    /**
     * Outside test mode the name is ignored, so it must be set after TESTMODE is turned on or it
     * has no effect.
     */
    public static void setTestWristDeviceName(String devName) {
        if (TESTMODE) {
            testWristDeviceName = devName;
        }

    }

    public static void setLandscape() {
        Log.d(TAG, "setLandscape");
        if (m_instance != null) {
            m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void setPortrait() {
        Log.d(TAG, "setPortrait");
        if (m_instance != null) {
            m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    public static void pairMelnoVelDevice() {
        if (m_instance != null) {
            m_instance.getBtManager().pairDevice();
        }
    }

    public static void unpairMelnoVelDevice() {
        Log.d(TAG, "unpairMelnoVelDevice");
        if (m_instance != null) {
            m_instance.getBtManager().removePairedDevice();

        }
    }

    public static boolean isMelnoVelDevicePaired() {
        if (m_instance != null) {
            return m_instance.getBtManager().hasPulseDevicePaired();
        }
        return false;

    }
    
    /**
     * Any exception from the package manager is swallowed and the result stays false. A missing
     * instance gives false too.
     */
    public static boolean hasBTLE() {
        Log.d(TAG, "BTLEcheck");
        boolean hasBtle = false;
        if (m_instance != null) {
            try {
                hasBtle = m_instance.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            } catch (Exception e) {
            }
        }
        return hasBtle;
    }

    public static boolean isAppInstalled(String packageName) {
        boolean isInstalled = false;
        if (m_instance != null) {
            PackageManager pm = m_instance.getApplicationContext().getPackageManager();
            try {
                // Only the lookup's success matters: NameNotFoundException leaves isInstalled
                // false, and the returned info is unused.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return isInstalled;
    }
    
    public static void startFakeGpsProvider() {
        if (TESTMODE && m_instance != null) {
            m_instance.getFakeLmManager().startFakeGpsProvider();
        }
    }

    public static void stopFakeGpsProvider() {
        if (TESTMODE && m_instance != null) {
            m_instance.getFakeLmManager().stopFakeGpsProvider();
        }
    }
    
    public static void sendAppToBackground() {
        if (TESTMODE && m_instance != null) {
            Log.d(TAG, "sendAppToBackground");
            m_instance.sendAppToBackgroundImpl();
        }
    }
    
    /**
     * Starts the home screen with a MAIN/HOME intent. This pushes the activity to the background
     * without finishing it.
     */
    public void sendAppToBackgroundImpl() {
        Log.d(TAG, "sendAppToBackgroundImpl");

        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Only logs, and only in test mode: nothing is brought to the foreground.
     */
    public static void sendAppToForeground() {
        if (TESTMODE && m_instance != null) {
            Log.d(TAG, "sendAppToForeground not used!");
        }
    }

    public static boolean isInTestMode() {
        return TESTMODE;
    }
}
