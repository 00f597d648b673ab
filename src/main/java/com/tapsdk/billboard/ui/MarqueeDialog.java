/*
 * Shows a scrolling marquee in a dialog window that takes no focus and lets touches pass through
 * to the screen below. onCreateView reads the Marquee and MarqueeConfig from the arguments and
 * paints a faded background. The first onStart picks the landscape or portrait settings, sizes and
 * places the window, and loads the rich text. Every onStart starts scrolling and every onStop
 * stops it, and each step notifies the registered listeners. An orientation change runs the same
 * positioning again.
 */
package com.tapsdk.billboard.ui;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tds.common.utils.UIUtils;

public class MarqueeDialog extends DialogFragment {

    /**
     * Min and max are not dp: configWidth clamps the requested width to them and then scales it by
     * the screen's long side over 812.
     */
    private final int WINDOW_MIN_WIDTH = 120;
    private final int WINDOW_MAX_WIDTH = 520;
    /**
     * In dp; the vertical offset is capped so at least this much height stays on screen.
     */
    private final int CONTENT_MIN_HEIGHT = 50;

    /**
     * Last orientation laid out, so onConfigurationChanged only re-lays out when it really
     * differs.
     */
    private int currentOrientation;
    private MarqueeListener marqueeListener;
    private ViewGroup container;
    private MarqueeTextView marqueeTextView;
    /**
     * Holds a listener given before the text view exists; onStart applies it.
     */
    private MarqueeTextView.ScrollStateChangeListener listener;

    private Marquee content;
    private MarqueeConfig marqueeConfig;

    /**
     * Makes onStart set up only once, so a restart after onStop just resumes scrolling without
     * re-laying out or calling onShow again.
     */
    private boolean hasInitConfigAndData = false;

    private DialogShowStateListener dialogShowStateListener;

    private void configPosition(MarqueeConfig.Orientation orientation) {

        int marginLeft = 0, marginRight = 0, marginTop = 0, marginBottom = 0;
        int width = 0;
        int paddingRight = 0;
        WindowManager.LayoutParams lp = configWindowPosition(orientation);

        if (orientation.screenWidthType.equals(MarqueeConfig.ScrollWidthType.FILL)) {
            width = configWidth(-1);
        } else {
            //指定宽度
            width = configWidth(orientation.scrollWidth);
            // A positive offset widens the window and shifts it through a margin, capped at the
            // screen width. Example: width 300px, offset 100px, screen 350px gives px 50 and
            // window 350.
            if (orientation.horizontalOffset > 0) {
                int px = UIUtils.dp2px(getActivity(), orientation.horizontalOffset);
                int windowWidth = width + px;
                if (windowWidth > UIUtils.getWindowWidth(getActivity())) {
                    px = UIUtils.getWindowWidth(getActivity()) - width;
                    windowWidth = UIUtils.getWindowWidth(getActivity());
                }
                // Only right-anchored positions take the offset as a right margin; all others,
                // centered ones included, use a left margin. Both branches record it as
                // paddingRight, which is subtracted from the text width below.
                if (orientation.position.equals(MarqueeConfig.Position.BOTTOM_RIGHT) || orientation.position.equals(MarqueeConfig.Position.TOP_RIGHT)) {
                    marginRight = px;
                    paddingRight = px;
                } else {
                    marginLeft = px;
                    paddingRight = px;
                }
                width = windowWidth;
            }
        }
        // Bottom positions take the offset as a bottom margin, others as a top margin. Example:
        // screen 800px, min height 100px, offset 750px is cut to 700px.
        if (orientation.verticalOffset > 0) {
            int px = UIUtils.dp2px(getActivity(), orientation.verticalOffset);
            int height = UIUtils.dp2px(getActivity(), CONTENT_MIN_HEIGHT);
            px = Math.min(px, UIUtils.getWindowHeight(getActivity()) - height);
            if (orientation.position.equals(MarqueeConfig.Position.BOTTOM) || orientation.position.equals(MarqueeConfig.Position.BOTTOM_LEFT) || orientation.position.equals(MarqueeConfig.Position.BOTTOM_RIGHT)) {
                marginBottom = px;
            } else {
                marginTop = px;
            }
        }
        // The cast throws unless the container's parent gives it margin layout params.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        margin.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        container.setLayoutParams(margin);
        int hp = UIUtils.dp2px(getActivity(), orientation.horizontalScrollMargin);
        int vp = UIUtils.dp2px(getActivity(), orientation.verticalScrollMargin);
        container.setPadding(hp, vp, hp, vp);
        lp.width = width;
        // Assigning lp.flags drops every earlier flag, so the dim, touch and fullscreen flags must
        // be added after setAttributes. A dim amount of 0 means FLAG_DIM_BEHIND shows no dimming.
        lp.dimAmount = 0;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Text width leaves 20dp plus the side offset. Example: window 400px, 20dp = 40px, offset
        // 100px gives 260px.
        int actualWidth = width - UIUtils.dp2px(getActivity(), 20) - paddingRight;
        marqueeTextView.setWidth(actualWidth);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        // Together with FLAG_NOT_TOUCHABLE this sends touches to the window underneath, while
        // cancel calls above keep the dialog open.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        setFullScreen(getDialog().getWindow());
        // Each layout, including one after rotation, passes the new text width to resetScroll.
        marqueeTextView.resetScroll(actualWidth);
    }

    /**
     * Returns a pixel width. A negative width means fill and takes the maximum. Example: long side
     * 1624 gives scale 2.0, so 100 is raised to 120 and gives 240px; 600 drops to 520, gives
     * 1040px and is then capped at a 900px screen width.
     */
    private int configWidth(int width) {
        int wWidth;
        int windowLongLength = UIUtils.getWindowLongLength(getActivity());
        float scale = windowLongLength * 1.0F / 812.0F;

        if (width < 0) {
            width = WINDOW_MAX_WIDTH;
        } else {
            if (width < WINDOW_MIN_WIDTH) {
                width = WINDOW_MIN_WIDTH;
            }
            if (width > WINDOW_MAX_WIDTH) {
                width = WINDOW_MAX_WIDTH;
            }
        }
        wWidth = (int) (scale * width);
        wWidth = Math.min(UIUtils.getWindowWidth(getActivity()), wWidth);
        return wWidth;
    }

    /**
     * Returns the window's own attribute object with only gravity changed; the caller sets width
     * and flags and reapplies it. Any position other than the five named ones falls back to bottom
     * end.
     */
    private WindowManager.LayoutParams configWindowPosition(MarqueeConfig.Orientation orientation) {
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.gravity = orientation.position.equals(MarqueeConfig.Position.TOP) ? Gravity.TOP | Gravity.CENTER_HORIZONTAL :
                orientation.position.equals(MarqueeConfig.Position.TOP_LEFT) ? Gravity.TOP | Gravity.START :
                        orientation.position.equals(MarqueeConfig.Position.TOP_RIGHT) ? Gravity.TOP | Gravity.END :
                                orientation.position.equals(MarqueeConfig.Position.BOTTOM) ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL :
                                        orientation.position.equals(MarqueeConfig.Position.BOTTOM_LEFT) ? Gravity.BOTTOM | Gravity.START :
                                                Gravity.BOTTOM | Gravity.END;
        return lp;
    }

    /**
     * Keeps the RGB of the configured background color and replaces its alpha with the given 0–255
     * value; 80 is about 31% opacity.
     */
    private int getColor(int alpha) {
        int originColor = marqueeConfig.contentBackgroundColor;
        int red = (originColor >> 16) & 0xFF;
        int green = (originColor >> 8) & 0xFF;
        int blue = (originColor >> 0) & 0xFF;
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * A null bundle leaves content and marqueeConfig unset. The keys must match those the caller
     * used.
     */
    private void parseArgument(Bundle arguments) {
        if (arguments == null) {
            return;
        }
        content = (Marquee) arguments.getSerializable("detail");
        marqueeConfig = (MarqueeConfig) arguments.getSerializable("marqueeConfig");
    }

    /**
     * Builds three layers: a fade from transparent into the alpha-80 color, a solid middle inset
     * by the fade width on both sides, and the reverse fade.
     */
    private void setContentBackground() {
        int gradientWidth = UIUtils.dp2px(getActivity(), 30.3f);
        GradientDrawable start = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                getColor(0),
                getColor(80)
        });
        start.setSize(gradientWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        GradientDrawable end = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                getColor(80),
                getColor(0)
        });
        end.setSize(gradientWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColor(80));
        LayerDrawable containerBackground = new LayerDrawable(new Drawable[]{start, background, end});

        // Layer gravity exists only from API 23, so older devices don't pin the fade layers to the
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            containerBackground.setLayerGravity(0, Gravity.START);   //start for left padding and left background
            containerBackground.setLayerGravity(2, Gravity.END);    //end for right padding and right background
        }
        containerBackground.setLayerInset(1, gradientWidth, 0, gradientWidth, 0);
        container.setBackground(containerBackground);
    }

    private void setFullScreen(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The hide-navigation and immersive flags are added to the ones set for P and later.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    /**
     * Arguments are parsed before the background is set because getColor reads marqueeConfig.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.billboard_marquee_dialog, container, false);
        this.container = view.findViewById(R.id.ll_marquee_container);
        marqueeTextView = view.findViewById(R.id.mtv_marquee);
        parseArgument(getArguments());
        setContentBackground();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!hasInitConfigAndData) {
            currentOrientation = getResources().getConfiguration().orientation;
            configPosition(currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? marqueeConfig.horizontal : marqueeConfig.vertical);

            if (listener != null) {
                marqueeTextView.setScrollStateChangeListener(listener);
            }

            // A null font path selects the system font.
            String typePath = marqueeConfig.useSystemFont ? null : marqueeConfig.customFont;
            if (marqueeListener != null) {
                // onShow fires before the text is set, once per setup and again from
                // resetMarqueData.
                marqueeListener.onShow(content, marqueeConfig);
            }
            marqueeTextView.setRichText(content, marqueeConfig.icon.url, typePath, marqueeConfig.repeatCount, marqueeConfig.defaultTextColor);
            hasInitConfigAndData = true;
        }
        // Runs on every start, paired with stopScroll in onStop.
        marqueeTextView.startScroll();

        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterForeground();
        }
    }

    /**
     * onStop fires on each stop, such as going to the background, not only on dismissal, so
     * onClose may be called more than once.
     */
    @Override
    public void onStop() {
        super.onStop();
        marqueeTextView.stopScroll();
        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterBackground();
        }

        if (marqueeListener != null) {
            marqueeListener.onClose();
        }

    }

    /**
     * Holds one listener; a later call replaces it.
     */
    public void registerShowStateListener(DialogShowStateListener listener) {
        this.dialogShowStateListener = listener;
    }

    interface DialogShowStateListener {
        void onEnterForeground();

        void onEnterBackground();
    }

    /**
     * Clearing the listeners first keeps the stop during teardown from calling onEnterBackground
     * or the scroll callback. onClose still fires through marqueeListener. Dismissing with state
     * loss allowed works even after the activity has saved its state.
     */
    public void clearAndDismiss() {
        marqueeTextView.setScrollStateChangeListener(null);
        listener = null;
        dialogShowStateListener = null;
        dismissAllowingStateLoss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Re-lays out only on a real change and once the config is loaded.
        if (orientation != currentOrientation) {
            if (marqueeConfig != null) {
                currentOrientation = orientation;
                MarqueeConfig.Orientation target = orientation == Configuration.ORIENTATION_LANDSCAPE ? marqueeConfig.horizontal : marqueeConfig.vertical;
                configPosition(target);
            }
        }
    }

    /**
     * New content applies only while the text view exists and the dialog is showing; otherwise the
     * call does nothing. It reuses the current config and restarts scrolling without re-laying out
     * the window.
     */
    public void resetMarqueData(Marquee marquee) {
        if (marqueeTextView != null && getDialog().isShowing()) {
            content = marquee;
            String typePath = marqueeConfig.useSystemFont ? null : marqueeConfig.customFont;
            if (marqueeListener != null) {
                marqueeListener.onShow(marquee, marqueeConfig);
            }
            marqueeTextView.setRichText(content, marqueeConfig.icon.url, typePath, marqueeConfig.repeatCount, marqueeConfig.defaultTextColor);
            marqueeTextView.startScroll();
        }
    }

    public void setMarqueeListener(MarqueeListener marqueeListener) {
        this.marqueeListener = marqueeListener;
    }

    /**
     * Applies the listener directly if the view exists; otherwise it is stored and applied in
     * onStart.
     */
    public void setScrollStateChangeListener(MarqueeTextView.ScrollStateChangeListener listener) {
        if (marqueeTextView != null) {
            marqueeTextView.setScrollStateChangeListener(listener);
        } else {
            this.listener = listener;
        }
    }
}
