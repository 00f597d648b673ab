/*
 * Shows a web page full screen inside a dialog, with a close button that animates before it
 * dismisses. The page URL comes from the fragment arguments under "url" and is loaded in
 * onViewCreated into the WebView that onCreateView inflated. onStart then makes the dialog window
 * full screen and immersive. When the dialog is dismissed, any registered ShowStateCallback is
 * told, and onDestroyView destroys the WebView.
 */
package com.tapsdk.billboard.ui;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.tapsdk.billboard.R;

public class TapBillboardWebFragment extends DialogFragment {

    private ImageButton closeButton;

    /**
     * Package-private and set through setShowStateCallback; while it is null, a dismissal notifies
     * no one.
     */
    ShowStateCallback showStateCallback;

    private WebView webView;

    /**
     * Lets whoever shows this dialog learn that it was dismissed by any route, not only through
     * the close button.
     */
    protected interface ShowStateCallback {
        void onDismiss();
    }

    /**
     * Does nothing when there is no dialog. Otherwise it sizes the window to the screen and
     * removes the decor padding and background so the page reaches every edge, then hides the
     * status and navigation bars.
     */
    private void setFullScreen() {
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = window.getDecorView();
            // Without zero padding, the default dialog decor leaves an inset frame around the
            // page.
            decorView.setPadding(0, 0, 0, 0);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // On Android 9 and up these layout flags let the content lay out beneath the system
            // bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // The MATCH_PARENT width and height take effect only once the attributes are written
            // back here.
            window.setAttributes(layoutParams);
            // The immersive flags are added last, to the ones already set, so the layout flags
            // set above stay.
            window.getDecorView().setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.billboard_third_web, container, false);
        webView = view.findViewById(R.id.wv_third_webview);
        closeButton = view.findViewById(R.id.wv_third_close);
        // Touch is handled by hand so the button can shrink on press and grow before closing.
        // Returning true consumes every event, so the dialog closes only through the animation
        // listener below.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // On press the view's own scale property drops to 0.8.
                    closeButton.setScaleX(0.8f);
                    closeButton.setScaleY(0.8f);
                } else if (action == MotionEvent.ACTION_UP) {
                    // The view keeps its 0.8 property scale, and the animation multiplies it from
                    // 1 to 1.25 around the centre. The button therefore visibly grows from 0.8
                    // back to 1.0 (0.8 × 1.25) over 200 ms, and fill-after holds that last frame
                    // until the dialog goes away.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.25f, 1, 1.25f, closeButton.getWidth() / 2f, closeButton.getHeight() / 2f);
                    scaleAnimation.setDuration(200);
                    scaleAnimation.setRepeatCount(0);
                    scaleAnimation.setFillAfter(true);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Dismisses with state loss allowed, so closing does not throw if the
                            // host's state has already been saved.
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    closeButton.startAnimation(scaleAnimation);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture only restores full size; nothing is dismissed.
                    closeButton.setScaleX(1.0f);
                    closeButton.setScaleY(1.0f);
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base dismissal, so the callback sees a dialog that is already dismissed.
        if (showStateCallback != null) {
            showStateCallback.onDismiss();
        }
    }

    /**
     * The dialog's window is gone by now; destroying the WebView ends its page's scripts too.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, once the dialog and its window exist, so the full-screen settings
        // are applied again each time the fragment returns.
        setFullScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must hold a "url" string, set before the dialog is shown.
        Bundle args = getArguments();
        String url = args.getString("url");
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
            // All file access is off, including from file URLs, so the page cannot read local
            // files. JavaScript and DOM storage are on for the page's own use.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowFileAccess(false);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportMultipleWindows(true);
            // Scripts may not open new windows on their own, even though multiple windows are
            // supported.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            // Setting a WebViewClient keeps navigation inside this WebView instead of handing
            // links to another app. The override returns the default answer, false, so every link
            // loads here.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    return super.shouldOverrideUrlLoading(view, request);
                }

            });
            webView.loadUrl(url);
        }
    }

    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public void setShowStateCallback(ShowStateCallback showStateCallback) {
        this.showStateCallback = showStateCallback;
    }

}
