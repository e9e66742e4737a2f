/*
 * Application object that tracks Bluetooth state and a JKPP connection broadcast, starts or stops
 * KmiService to match, and forwards each change to registered listeners. onCreate installs
 * logging, then registers a Bluetooth receiver for the process lifetime and lifecycle callbacks
 * that count started activities; the JKPP_STATE_CHANGED receiver is registered only while that
 * count is above zero. Bluetooth turning on starts the service only once the stored agreement is
 * accepted; turning off always stops it. Other code reaches the instance through getInstance and
 * reads the cached JKPP status with isJkppConnected.
 */
package com.renvetro.kmi;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renvetro.jkpptools.LogUtils;
import com.renvetro.jkpptools.ServiceUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class KmiApplication extends Application {
    private final static String TAG = KmiApplication.class.getSimpleName();

    /**
     * Set only after initialize finishes in onCreate and cleared in onTerminate, so getInstance
     * returns null outside that window.
     */
    private static KmiApplication thiz = null;
    private Context context = null;
    private BroadcastReceiver btStateChangeReceiver = null;
    private BroadcastReceiver jkppStateChangeReceiver = null;

    /**
     * Copy-on-write sets ignore duplicate listeners and dispatch over a snapshot, so a listener
     * may unregister itself from its callback without breaking the loop.
     */
    private Set<BtStateChangedListener> btStateChangedListeners = new CopyOnWriteArraySet<>();
    /**
     * Last value from a JKPP broadcast; false until the first one arrives, and left unchanged
     * while no activity is started because the receiver is then unregistered.
     */
    private boolean jkppStatus = false;
    private Set<JkppStateChangedListener> jkppStateChangedListeners = new CopyOnWriteArraySet<>();

    private ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        // Number of started activities: A starts (0 to 1, receiver registered), B starts (2), A
        // stops (1), B stops (0, receiver unregistered).
        private int count = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (count == 0) {
                registerBroadcastReceiver();
            }
            count++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            count--;
            if (count == 0) {
                unregisterBroadcastReceiver();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public static KmiApplication getInstance() {
        return thiz;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.init();
        initialize(this);
        thiz = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        terminate();
        thiz = null;
    }

    public interface BtStateChangedListener {
        void onStateOn();
        void onStateOff();
    }

    public interface JkppStateChangedListener {
        void onConnect();
        void onDisconnect();
    }

    /**
     * Reads versionName for this package and returns an empty string if the lookup fails; it uses
     * context, which is set only between onCreate and onTerminate.
     */
    public String getVersionName() {
        PackageManager pkgManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * True only when the "Accept" entry of the "Agreement" preferences is exactly "true"; a
     * missing entry reads as "false".
     */
    public boolean getAppAvailable() {
        SharedPreferences pref = KmiApplication.this.getSharedPreferences("Agreement", MODE_PRIVATE);
        return (pref.getString("Accept", "false").compareTo("true") == 0);
    }

    /**
     * Marks the agreement accepted; apply() updates the in-memory preferences at once, so
     * getAppAvailable sees true immediately while the disk write happens in the background.
     */
    public void agreement() {
        SharedPreferences pref = KmiApplication.this.getSharedPreferences("Agreement", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Accept", "true");
        editor.apply();
    }

    /**
     * Does nothing unless the agreement is accepted and the adapter is fully on.
     */
    public void startService() {
        if(getAppAvailable() && isBtOn()) {
            Intent intent = new Intent(context, KmiService.class);
            context.startService(intent);
        }
    }

    public void stopService() {
        Intent intent = new Intent(context, KmiService.class);
        context.stopService(intent);
    }

    public boolean isActive() {
        return ServiceUtils.isStartedService(context, KmiService.class);
    }

    public boolean isBtOn() {
        // getDefaultAdapter returns null on a device without Bluetooth; transitional states such
        // as turning on count as off.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return (btAdapter != null && btAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    public void registerBtListener(BtStateChangedListener listener) {
        btStateChangedListeners.add(listener);
    }

    public void unregisterBtListener(BtStateChangedListener listener) {
        btStateChangedListeners.remove(listener);
    }

    /**
     * getting JKPP Connection Status
     * @return: JKPP is connected -> return true. Otherwise return false.
     */
    public boolean isJkppConnected() {
        return jkppStatus;
    }

    public void registerJkppListener(JkppStateChangedListener listener) {
        jkppStateChangedListeners.add(listener);
    }

    public void unregisterJkppListener(JkppStateChangedListener listener) {
        jkppStateChangedListeners.remove(listener);
    }

    /**
     * The JKPP receiver is not registered here; it follows the started-activity count instead.
     */
    private void initialize(Context context) {
        this.context = context;
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        btStateChangeReceiver = new BtStateChangeReceiver();
        registerReceiver(btStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Undoes initialize; the JKPP receiver is left to the activity count.
     */
    private void terminate() {
        unregisterReceiver(btStateChangeReceiver);
        btStateChangeReceiver = null;
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        this.context = null;
    }

    public void onBluetoothOnReceive() {
        startService();
        for (BtStateChangedListener listener : btStateChangedListeners) {
            listener.onStateOn();
        }
    }

    public void onBluetoothOffReceive() {
        stopService();
        for (BtStateChangedListener listener : btStateChangedListeners) {
            listener.onStateOff();
        }
    }

    private void registerBroadcastReceiver() {
        // Receiver for JKPP status changes
        IntentFilter filter = new IntentFilter();
        // Listens only for the "JKPP_STATE_CHANGED" action, and only from senders holding the
        // app's signature permission. The receiver is registered from the activity count and
        // unregistered when the count returns to 0.
        filter.addAction("JKPP_STATE_CHANGED");
        jkppStateChangeReceiver = new JkppStateChangeReceiver();
        registerReceiver(jkppStateChangeReceiver, filter, KmiService.PERMISSION_JKPP_STATE_CHANGED, null);
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(jkppStateChangeReceiver);
        jkppStateChangeReceiver = null;
    }

    public class BtStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // A missing extra reads as ERROR and is ignored, as are the turning-on and turning-off
            // states, so only completed transitions start or stop the service.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                onBluetoothOnReceive();
            }
            else if (state == BluetoothAdapter.STATE_OFF) {
                onBluetoothOffReceive();
            }
        }
    }

    public class JkppStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // The status is stored before listeners run, so a listener calling isJkppConnected
            // sees the new value; a missing "state" extra counts as disconnected.
            jkppStatus = intent.getBooleanExtra("state", false);
            if (jkppStatus) {
                for (JkppStateChangedListener listener : jkppStateChangedListeners) {
                    listener.onConnect();
                }
            }
            else {
                for (JkppStateChangedListener listener : jkppStateChangedListeners) {
                    listener.onDisconnect();
                }
            }
        }
    }

}
