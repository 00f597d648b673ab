/*
 * Checks under Robolectric that the web dialog fragment loads the URL from its arguments and
 * dismisses itself only once a press on its close view is released. The looper is drained before
 * any view is looked up, each touch is followed by 300 ms of looper time, and a one-slot array
 * counts calls of the show-state callback.
 */
package com.tapsdk.billboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.tapsdk.billboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TapBillboardWebFragmentTest {

    @Test
    public void loadsTheUrlAndClosesWhenThePressIsReleased() {
        // setup() takes the activity through to resumed, so its fragment manager can commit the
        // dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapBillboardWebFragment fragment = new TapBillboardWebFragment();
        Bundle args = new Bundle();
        args.putString("url", "https://billboard.example/notice");
        fragment.setArguments(args);
        int[] dismissed = {0};
        fragment.setShowStateCallback(() -> dismissed[0]++);
        fragment.show(activity.getFragmentManager(), "web");
        // Runs the queued show transaction so the dialog and its views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://billboard.example/notice",
                shadowOf((WebView) fragment.getDialog().findViewById(R.id.wv_third_webview)).getLastLoadedUrl());
        View close = fragment.getDialog().findViewById(R.id.wv_third_close);
        long now = SystemClock.uptimeMillis();
        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Compared exactly: the press alone leaves the view scaled to 0.8, and the callback has
        // not run.
        assertEquals(0.8f, close.getScaleX(), 0f);
        assertEquals(0, dismissed[0]);

        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, dismissed[0]);
        // The tag lookup gives null only if dismissal removed the fragment, not just hid its
        // dialog.
        assertNull(activity.getFragmentManager().findFragmentByTag("web"));
    }
}
