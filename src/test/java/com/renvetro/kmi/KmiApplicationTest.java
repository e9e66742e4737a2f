/*
 * Drives KmiApplication and MainActivity under Robolectric, starting with Bluetooth off and the
 * agreement accepted, so the activity shows its snackbar. Tests switch the shadow adapter's state
 * and send ACTION_STATE_CHANGED to check that KmiService starts and the snackbar hides when
 * Bluetooth turns on, and the reverse when it turns off. They also follow the snackbar's enable
 * request through both results and check that a JKPP_STATE_CHANGED broadcast from another package
 * leaves the connected flag false. The remaining tests cover the version name, isActive and
 * logging.
 */
package com.renvetro.kmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.renvetro.jkpptools.AppLog;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KmiApplicationTest {
    private ShadowApplication app;
    private MainActivity activity;

    @Before
    public void startWithBluetoothOff() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Only the state is set, with no broadcast, so the snackbar seen at start must come from
        // the app reading the adapter itself.
        setBluetooth(BluetoothAdapter.STATE_OFF, false);
        // Accepted before the activity exists, because MainActivity checks the app's availability
        // only in onCreate.
        KmiApplication.getInstance().agreement();
        activity = Robolectric.setupActivity(MainActivity.class);
        settle();
    }

    @Test
    public void bluetoothOnStartsServiceAndHidesSnackbarOffStopsItAndShowsSnackbar() {
        assertTrue(snackbarShown());
        // With Bluetooth off no service start is recorded, even though the agreement is accepted.
        assertNull(app.getNextStartedService());

        setBluetooth(BluetoothAdapter.STATE_ON, true);
        // The state broadcast alone, with no activity callback, must be enough to start
        // KmiService.
        assertEquals(KmiService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertFalse(snackbarShown());

        setBluetooth(BluetoothAdapter.STATE_OFF, true);
        assertEquals(KmiService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(snackbarShown());
    }

    @Test
    public void snackbarActionAsksToEnableBluetoothAndResultReadsTheState() {
        ShadowActivity shadowActivity = shadowOf(activity);
        // The action click hides the snackbar and starts ACTION_REQUEST_ENABLE for a result. A
        // cancelled result leaves Bluetooth off, so the snackbar comes back.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
        assertFalse(snackbarShown());
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        shadowActivity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(snackbarShown());

        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        request = shadowActivity.getNextStartedActivityForResult();
        // The adapter is turned on before RESULT_OK is delivered, since the snackbar is expected
        // to follow the adapter's state when the result arrives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, null);
        settle();
        assertFalse(snackbarShown());
    }

    @Test
    public void jkppStateFromAnotherAppIsIgnored() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // The broadcast goes through a context created for another installed package, and the
        // connected flag must stay false.
        activity.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("JKPP_STATE_CHANGED").putExtra("state", true));
        settle();
        assertFalse(KmiApplication.getInstance().isJkppConnected());
    }

    @Test
    public void versionNameIsTheManifests() {
        assertEquals("1.0", KmiApplication.getInstance().getVersionName());
    }

    @Test
    public void isActiveWhileKmiServiceRuns() {
        assertFalse(KmiApplication.getInstance().isActive());
        // The shadow ActivityManager starts with no running services, so isActive is false until
        // an entry for KmiService is set.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, KmiService.class);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));
        assertTrue(KmiApplication.getInstance().isActive());
    }

    @Test
    public void appLogGoesToAndroidLogFromStart() {
        // The test does no AppLog setup, so the message must reach android.util.Log, which
        // ShadowLog records by tag.
        AppLog.i("KmiApplicationTest", "logged");
        assertEquals("logged", ShadowLog.getLogsForTag("KmiApplicationTest").get(0).msg);
    }

    /**
     * Sets the shadow adapter's state and, when broadcast is true, also sends ACTION_STATE_CHANGED
     * with that state and runs the looper so receivers act on it.
     */
    private void setBluetooth(int state, boolean broadcast) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        if (broadcast) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            settle();
        }
    }

    /**
     * Runs main-looper work due within one simulated second, so posted receivers and delayed UI
     * updates have run before the assertions.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The snackbar text view is found only while a snackbar is attached, and isShown also requires
     * every ancestor to be visible.
     */
    private boolean snackbarShown() {
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text != null && text.isShown();
    }
}
