/*
 * Robolectric tests of MainActivity's first launch with the Bluetooth adapter forced on. They
 * check that the please-connect view is shown with the agreement on top and no service started.
 * They check that the agree button works only after the policy page is scrolled, and that agreeing
 * starts KmiService and lets later launches skip the agreement. They also check that a failed page
 * load hides the page behind an alert whose button reloads it.
 */
package com.renvetro.kmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvetro.kmi.fragments.KmiFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shadow of the test application, used to read the queue of started services; each
     * getNextStartedService call takes one entry off the queue.
     */
    private ShadowApplication app;

    @Before
    public void bluetoothOn() {
        // Runs before each activity is created, so the activity sees Bluetooth already on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartShowsPleaseConnectAndAgreement() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        KmiFragment fragment = (KmiFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.please_connect_view).getVisibility());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.connecting_view).getVisibility());
        assertNotNull(agreementView(activity));
        // Nothing may start KmiService until the agreement is accepted.
        assertNull(app.getNextStartedService());
    }

    @Test
    public void agreementAfterScrollToEndStartsServiceAndLaterStartsSkipIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Button agree = agreementView(activity).findViewById(R.id.agreement);
        // The button stays disabled until the page is scrolled; scrolling to y 100 here stands for
        // reaching the end.
        assertFalse(agree.isEnabled());

        agreementView(activity).findViewById(R.id.webview).scrollTo(0, 100);
        assertTrue(agree.isEnabled());
        agree.performClick();
        // Lets posted main-thread work, such as removing the dialog and starting the service,
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Acceptance is kept on the application object, which the second launch below reads in the
        // same test.
        assertTrue(KmiApplication.getInstance().getAppAvailable());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("agreement"));
        assertEquals(KmiService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        MainActivity later = Robolectric.setupActivity(MainActivity.class);
        assertNull(later.getSupportFragmentManager().findFragmentByTag("agreement"));
        // The entry from the first launch was taken at the check above, so this one must come from
        // the second launch.
        assertEquals(KmiService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedPageLoadShowsAlertWhoseButtonReloads() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = agreementView(activity).findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Replays a failed load in the order a WebView reports it: started, error, then finished.
        client.onPageStarted(webView, "http://policy", null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://policy");
        client.onPageFinished(webView, "http://policy");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one reload proves the positive button triggers it once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A load with no error in between must show the page again.
        client.onPageStarted(webView, "http://policy", null);
        client.onPageFinished(webView, "http://policy");
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    /**
     * Throws NullPointerException when no fragment tagged "agreement" exists, so callers need the
     * agreement to be up.
     */
    private static View agreementView(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("agreement").getView();
    }
}
