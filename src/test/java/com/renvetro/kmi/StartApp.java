/*
 * Launches the app's launcher activity, runs every service it asks for, then prints which dialog,
 * status views and snackbar text are on screen.
 */
package com.renvetro.kmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): runs the app in Robolectric as Android would and prints what the
 * screen shows. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        // The activity comes from the manifest's launcher entry rather than a fixed class, as a
        // home screen would find it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String activityName = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        // setup drives the activity through create, start and resume.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(activityName), launcher).setup().get();
        // Drains the started-service queue until empty, so services requested while another is
        // starting are run too; each gets flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
            System.out.println("Service started: " + intent.getComponent().getClassName());
        }
        // Runs work posted during startup so the printed state is final.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        String dialog = "none";
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only dialog fragments whose dialog is showing count; if several are, the last one
            // listed is printed.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing()) {
                dialog = fragment.getClass().getSimpleName();
            }
        }
        System.out.println("Dialog up: " + dialog);
        View root = activity.getWindow().getDecorView();
        System.out.println("Please-connect view: " + visibility(root.findViewById(R.id.please_connect_view)));
        System.out.println("Connecting view: " + visibility(root.findViewById(R.id.connecting_view)));
        // Lookup of the design library's snackbar text view; it is null when no snackbar was
        // created.
        TextView snackbar = root.findViewById(android.support.design.R.id.snackbar_text);
        System.out.println("Snackbar: " + (snackbar != null && snackbar.isShown() ? snackbar.getText() : "none"));
    }

    /**
     * INVISIBLE and GONE both print as "hidden"; a null view throws.
     */
    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
