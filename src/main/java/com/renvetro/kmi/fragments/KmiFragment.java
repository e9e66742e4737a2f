/*
 * Main screen that shows either a please-connect panel or a connecting panel, depending on the
 * connection state held by KmiApplication. It also shows an indefinite snackbar while Bluetooth is
 * off, with an action that asks the system to turn Bluetooth on. The panels and snackbar are
 * captured in onViewCreated. Listeners registered in onResume and removed in onStop then drive the
 * same display methods that onResume uses to sync with the current state. Both panels run looping
 * animations that start only after layout has measured their images.
 */
package com.renvetro.kmi.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmi.KmiApplication;
import com.renvetro.kmi.R;

public class KmiFragment extends Fragment {

    private static final String TAG = KmiFragment.class.getSimpleName();

    /**
     * Matched in onActivityResult to recognise the return from the system enable-Bluetooth
     * request.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 0;

    /**
     * These stay null until onViewCreated assigns them, and the listeners and display methods use
     * them without checks.
     */
    private View pleaseConnectView = null;
    private View connectingView = null;
    private Snackbar snackbar = null;

    /**
     * Mirrors Bluetooth state onto the snackbar: it is hidden when Bluetooth turns on and shown
     * when Bluetooth turns off.
     */
    private KmiApplication.BtStateChangedListener btlistener =
            new KmiApplication.BtStateChangedListener() {
        @Override
        public void onStateOn() {
            snackbar.dismiss();
        }

        @Override
        public void onStateOff() {
            snackbar.show();
        }
    };
    /**
     * Switches panels on connection events: a connect shows the connecting panel and a disconnect
     * shows the please-connect panel.
     */
    private KmiApplication.JkppStateChangedListener jkpplistener =
            new KmiApplication.JkppStateChangedListener() {
        @Override
        public void onConnect() {
            displayConnecting();
        }

        @Override
        public void onDisconnect() {
            displayPleaseConnect();
        }
    };

    public static KmiFragment newInstance() {
        return new KmiFragment();
    }

    public KmiFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kmi, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pleaseConnectView = view.findViewById(R.id.please_connect_view);
        connectingView = view.findViewById(R.id.connecting_view);
        setPleaseConnectAnimation(view);
        setConnectingAnimation(view);
        createSnackbar(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        KmiApplication.getInstance().registerBtListener(btlistener);
        KmiApplication.getInstance().registerJkppListener(jkpplistener);
        // After registering, the screen is synced with the current state, so changes made while no
        // listener was registered are still reflected.
        updateDisplayStatus();
        updateSnackbarDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();
        KmiApplication.getInstance().unregisterBtListener(btlistener);
        KmiApplication.getInstance().unregisterJkppListener(jkpplistener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // The actual adapter state is checked rather than resultCode, so the snackbar follows
            // whatever state Bluetooth ends up in.
            if (KmiApplication.getInstance().isBtOn()) {

                // BT is on
                snackbar.dismiss();
            } else {

                // BT is still off
                snackbar.show();
            }
        }
    }

    private void setPleaseConnectAnimation(View view) {

        final FrameLayout pleaseConnectView = (FrameLayout) view.findViewById(R.id.please_connect_view);
        // The listener waits for a layout pass because getWidth and getHeight return zero before
        // the views are measured.
        pleaseConnectView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ImageView textView  = (ImageView) pleaseConnectView.findViewById(R.id.ani_textbase);
                        ImageView lightView = (ImageView) pleaseConnectView.findViewById(R.id.ani_textlight);
                        float textAspectRatio = (float) textView.getWidth() / textView.getHeight();
                        float sweepDistance = 0;

                        // Limit the sweep range when the text image is wider than its 6.2 aspect ratio
                        if (textAspectRatio > 6.2) {

                            // For example, a 700 by 100 text image has a ratio of 7, so its usable
                            // width is capped at 620. With a 100 pixel wide light, the sweep is
                            // (620 - 100) / 2 = 260.
                            sweepDistance = (textView.getHeight() * 6.2F - lightView.getWidth()) / 2.0F;
                        } else {

                            // This is integer arithmetic, so an odd difference rounds down. For
                            // example, (501 - 100) / 2 gives 200.
                            sweepDistance = (textView.getWidth() - lightView.getWidth()) / 2;
                        }
                        // The light moves horizontally from -sweepDistance to +sweepDistance
                        // relative to its laid-out position, taking 3 seconds per pass. Each
                        // repeat restarts from the left, because the repeat mode is left at its
                        // default.
                        TranslateAnimation animation = new TranslateAnimation(
                                -sweepDistance, sweepDistance, 0, 0);
                        animation.setDuration(3000);
                        animation.setRepeatCount(Animation.INFINITE);
                        lightView.startAnimation(animation);
                    }
                }
        );
    }

    private void setConnectingAnimation(View view) {

        final FrameLayout connectingView = (FrameLayout) view.findViewById(R.id.connecting_view);
        connectingView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ImageView connectOverView = (ImageView) connectingView.findViewById(R.id.connecting_over);
                        // REVERSE makes the overlay fade in over one second and then out over one
                        // second, producing a continuous pulse.
                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(1000);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.REVERSE);
                        connectOverView.startAnimation(animation);
                    }
                }
        );
    }

    private void createSnackbar(View view) {
        // LENGTH_INDEFINITE keeps the snackbar on screen until code dismisses it, either from the
        // listener, onActivityResult, updateSnackbarDisplay or the action.
        snackbar = Snackbar.make(view, R.string.bt_unavailable, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSnackbarView));
        TextView tvText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        // The text view is looked up by a library-defined id, so its color is set only if the
        // lookup finds it.
        if (tvText != null)
            tvText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSnackbarText));
        snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorSnackbarText));
        // The action hides the snackbar and launches the system prompt. The outcome arrives in
        // onActivityResult, which shows the snackbar again if Bluetooth is still off.
        snackbar.setAction(R.string.set, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            }
        });
    }

    private void updateSnackbarDisplay() {
        if (KmiApplication.getInstance().isBtOn()) {
            snackbar.dismiss();
        } else {
            snackbar.show();
        }
    }

    private void updateDisplayStatus() {
        if (KmiApplication.getInstance().isJkppConnected()) {
            displayConnecting();
        } else {
            displayPleaseConnect();
        }
    }

    private void displayPleaseConnect() {
        // Exactly one panel is visible at a time. INVISIBLE, unlike GONE, keeps the hidden panel
        // laid out and sized.
        pleaseConnectView.setVisibility(View.VISIBLE);
        connectingView.setVisibility(View.INVISIBLE);
    }

    private void displayConnecting() {
        pleaseConnectView.setVisibility(View.INVISIBLE);
        connectingView.setVisibility(View.VISIBLE);
    }
}
