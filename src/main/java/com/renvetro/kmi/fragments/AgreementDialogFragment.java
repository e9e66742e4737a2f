/*
 * Shows a modal, untitled dialog that loads the use policy page into a custom web view and enables
 * the agree button once that page is scrolled to its end. Pressing the button records the
 * agreement in the application singleton, closes the dialog and calls back the hosting
 * MainActivity. A failure flag kept across one page load's WebViewClient callbacks decides whether
 * the page is shown or replaced by a reload prompt. After the activity is created, the dialog
 * window is resized to nearly fill the screen.
 */
package com.renvetro.kmi.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvetro.kmi.KmiApplication;
import com.renvetro.kmi.MainActivity;
import com.renvetro.kmi.R;
import com.renvetro.kmi.controls.WebViewCustom;

public class AgreementDialogFragment extends DialogFragment {

    private static final String TAG = AgreementDialogFragment.class.getSimpleName();

    private static final String URL_USE_POLICY = "http://www2.vendor.example/cs/ce/mdvpj/kmi_use_policy.htm";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature is requested here, before the view from onCreateView is installed
        // as the dialog's content, because window features must be requested before content is
        // set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close the dialog, so the agree button is the
        // only exit this class provides.
        setCancelable(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with no parent because DialogFragment places the returned view into the dialog
        // itself.
        View view = inflater.inflate(R.layout.fragment_agreement, null);

        final Button agreementButton = (Button) view.findViewById(R.id.agreement);
        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement is recorded before the dialog is dismissed and before the activity
                // callback runs, so the activity is notified only after the agreement is stored.
                KmiApplication.getInstance().agreement();
                dismiss();
                ((MainActivity)getActivity()).onAgreementDialogFragmentResult();
            }
        });

        final WebViewCustom webView = (WebViewCustom) view.findViewById(R.id.webview);
        webView.loadUrl(URL_USE_POLICY);
        // The agree button is enabled only from this listener, which forces the user to scroll to
        // the end of the policy before agreeing.
        webView.setScrollListener(new WebViewCustom.ScrollListener() {
            @Override
            public void onScrolledEnd() {
                agreementButton.setEnabled(true);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Shared by this client's callbacks for one load: onPageStarted clears it, either
            // error callback sets it, and onPageFinished reads it.
            private boolean isFailure = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isFailure = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On failure the page is hidden and a non-cancelable alert with a single reload
                // button is shown. The reload starts a new load, which resets the flag, so a
                // successful retry makes the page visible again.
                if (isFailure) {
                    webView.setVisibility(View.INVISIBLE);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(getContext().getString(R.string.agreement_loaderror));
                    alertDialogBuilder.setPositiveButton(getContext().getString(R.string.reload),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    webView.reload();
                                }
                            });
                    alertDialogBuilder.show();
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older error callback has no request to inspect, so every error it reports
                // marks the load as failed.
                isFailure = true;
            }

            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame error counts as a failure, so a failing image or script does
                // not hide the policy text.
                if (request.isForMainFrame()) {
                    isFailure = true;
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Both sizes are truncated to whole pixels. For example, a 1080 by 1920 screen gives a
        // window of 1058 by 1824.
        params.width = (int) (metrics.widthPixels * 0.98);
        params.height = (int) (metrics.heightPixels * 0.95);
        dialog.getWindow().setAttributes(params);
    }

    public static AgreementDialogFragment newInstance(String param) {
        return new AgreementDialogFragment();
    }
}
