/*
 * Exercises MarqueeTextView on its own, as a 200×40 content view in a Robolectric activity. Its
 * text is set through setRichText with an optional icon URL, a repeat count and red as the text
 * colour. Time moves by idling the main looper, and scrollX shows whether the text moves, stops,
 * resumes, wraps or runs the other way. A scroll state listener counts the finished laps.
 */
package com.tapsdk.billboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;

import com.tapsdk.billboard.BillboardTestSupport;
import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.Marquee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MarqueeTextViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private MarqueeTextView show(String iconUrl, int repeat) {
        MarqueeTextView view = new MarqueeTextView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 40));
        Announcement announcement = new Announcement();
        announcement.content = "Hello";
        // The Marquee is copied from an Announcement that has only its content set.
        view.setRichText(new Marquee(announcement), iconUrl, null, repeat, Color.RED);
        return view;
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idleUntilWrap(MarqueeTextView view) {
        // Idles in 100 ms steps until scrollX drops below its last value, that is, until the text
        // wraps back, giving up after 100 steps.
        for (int last = view.getScrollX(), i = 0; i < 100 && view.getScrollX() >= last; i++) {
            last = view.getScrollX();
            idleFor(100);
        }
    }

    @Test
    public void showsPlainTextOrTheDefaultIconWhenTheIconFails() throws Exception {
        // Without an icon URL the text is exactly Hello, with a red span over all five characters.
        MarqueeTextView plain = show(null, 1);
        idleFor(100);
        assertEquals("Hello", plain.getText().toString());
        assertEquals(Color.RED, ((Spanned) plain.getText()).getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());

        // An icon URL that cannot be loaded falls back to the default drawable in a span, then a
        // space and the text. The text is set later, so the test waits for it.
        MarqueeTextView withIcon = show("no url", 1);
        BillboardTestSupport.waitUntil(() -> withIcon.length() > 0);
        assertTrue(withIcon.getText().toString().endsWith(" Hello"));
        DynamicDrawableSpan icon = ((Spanned) withIcon.getText()).getSpans(0, 2, DynamicDrawableSpan.class)[0];
        assertEquals(R.drawable.tds_billboard_ic_default_marquee,
                shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void scrollsStopsTurnsAndFinishesAfterItsLaps() {
        MarqueeTextView view = show(null, 2);
        int[] finished = {0};
        view.setScrollStateChangeListener(() -> finished[0]++);
        view.setScrollSpeed(2);
        idleFor(100);
        int start = view.getScrollX();
        idleFor(200);
        assertTrue(view.getScrollX() > start);

        // stopScroll freezes scrollX over 200 ms. startScroll then moves it on from where it
        // stopped.
        view.stopScroll();
        int stopped = view.getScrollX();
        idleFor(200);
        assertEquals(stopped, view.getScrollX());
        view.startScroll();
        idleFor(200);
        assertTrue(view.getScrollX() > stopped);

        // each lap ends with the text back at the start: after the second the view reports it
        idleUntilWrap(view);
        // After the first wrap nothing is reported yet. The second wrap ends both laps and fires
        // the listener once.
        assertEquals(0, finished[0]);
        idleUntilWrap(view);
        assertEquals(1, finished[0]);

        // left to right, one lap: the text first moves right, then the view reports the lap once
        MarqueeTextView leftToRight = show(null, 1);
        finished[0] = 0;
        leftToRight.setScrollStateChangeListener(() -> finished[0]++);
        leftToRight.setScrollDirection(MarqueeTextView.SCROLL_DIRECTION_LEFT_TO_RIGHT);
        idleFor(300);
        int before = leftToRight.getScrollX();
        idleFor(100);
        // In this direction scrollX falls as the text moves right.
        assertTrue(leftToRight.getScrollX() < before);
        assertEquals(0, finished[0]);
        // Waits up to 50 steps of 100 ms for the lap to end, then 1 s more to show it is reported
        // only once.
        for (int i = 0; i < 50 && finished[0] == 0; i++) {
            idleFor(100);
        }
        idleFor(1000);
        assertEquals(1, finished[0]);
    }
}
