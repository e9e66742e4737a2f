/*
 * Launcher activity that puts KmiFragment in its container. It then starts the app's service at
 * once, or shows the agreement dialog when the app is not yet available.
 */
package com.renvetro.kmi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.renvetro.kmi.fragments.AgreementDialogFragment;
import com.renvetro.kmi.fragments.KmiFragment;

/**
 * Launcher activity. It shows KmiFragment, and the agreement dialog until the use policy is
 * accepted.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG_AGREEMENT = "agreement";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation: after a recreate the fragment manager restores the fragment and
        // the dialog itself, so adding them again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, KmiFragment.newInstance())
                    .commit();
            if (KmiApplication.getInstance().getAppAvailable()) {
                KmiApplication.getInstance().startService();
            } else {
                AgreementDialogFragment.newInstance(null)
                        .show(getSupportFragmentManager(), TAG_AGREEMENT);
            }
        }
    }

    /**
     * Starts the service in the same way onCreate does when the app is already available.
     */
    public void onAgreementDialogFragmentResult() {
        KmiApplication.getInstance().startService();
    }
}
