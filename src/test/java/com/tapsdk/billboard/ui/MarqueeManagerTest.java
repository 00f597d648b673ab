/*
 * Drives the MarqueeManager instance from getInstance against one BillboardServer started for the
 * whole class. Each test uses its own device id, so read ids on the server don't mix. The start
 * helper configures the manager, registers a listener and begins fetching, and awaitMarquee waits
 * for the MarqueeDialog fragment to show text. tearDown stops fetching and clears listeners so
 * nothing carries into the next test. The tests cover the show-and-mark-read queue, a config
 * handed in directly with its font and icon fetched early, stopping and unregistering, and the
 * dialog following rotation and pausing in the background.
 */
package com.tapsdk.billboard.ui;

import static com.tapsdk.billboard.BillboardTestSupport.awaitMarquee;
import static com.tapsdk.billboard.BillboardTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;

import com.tapsdk.billboard.BillboardTestSupport;
import com.tapsdk.billboard.BillboardTestSupport.RecordingListener;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.stub.BillboardServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MarqueeManagerTest {
    private static BillboardServer server;
    private final MarqueeManager manager = MarqueeManager.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        server = BillboardTestSupport.startServer(BillboardTestSupport.DATA_FILE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        manager.stopFetchMarqueeData(true);
        manager.unRegisterAllMarqueeListeners();
    }

    /**
     * Registers the listener before fetching starts, so the first onShow is recorded.
     */
    private Activity start(ActivityController<Activity> controller, String deviceId, RecordingListener listener) {
        Activity activity = controller.setup().get();
        manager.config(BillboardTestSupport.initTapConfig(activity), deviceId);
        manager.registerMarqueeListener(listener);
        manager.startFetchMarqueeData(activity, null);
        return activity;
    }

    @Test
    public void showsUnreadMarqueesInTurnAndMarksThemRead() throws Exception {
        RecordingListener listener = new RecordingListener();
        // Counts the events already on the shared server, so only this test's track event is
        // checked.
        int tracked = server.trackEvents().size();
        Activity activity = start(Robolectric.buildActivity(Activity.class), "device-queue", listener);
        MarqueeTextView view = awaitMarquee(activity);

        assertEquals(Collections.singletonList("show 3 Double rewards all weekend"), listener.events);
        // The same colour must reach the listener's config and the foreground span over the shown
        // text.
        assertEquals(0xffffe082, listener.lastConfig.defaultTextColor);
        // Checked with endsWith because something, such as an icon span and a space, may come
        // before the content.
        assertTrue(view.getText().toString().endsWith("Double rewards all weekend"));
        ForegroundColorSpan[] colours = ((Spanned) view.getText()).getSpans(0, view.length(), ForegroundColorSpan.class);
        assertEquals(0xffffe082, colours[0].getForegroundColor());
        waitUntil(() -> server.trackEvents().size() > tracked);
        assertEquals("app_init", server.trackEvents().get(tracked).get("action"));

        // repeat_count 2: the text wraps round twice before the next marquee comes
        int laps = 0;
        // A lap is counted each time scrollX drops below its last value, that is, when the text
        // wraps back. The loop ends when the second onShow arrives or after 600 steps of 100 ms.
        int lastScroll = view.getScrollX();
        for (int i = 0; i < 600 && listener.events.size() == 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            laps += view.getScrollX() < lastScroll ? 1 : 0;
            lastScroll = view.getScrollX();
        }
        assertEquals(2, laps);
        // Marquee 7 comes only after the two laps of marquee 3.
        assertEquals("show 7 New season starts on Monday", listener.events.get(1));
        // At this point only 3 is marked read. 7 joins it after it has been shown, as checked
        // below.
        waitUntil(() -> server.readIds("device-queue").equals(Collections.singleton(3)));

        // After the last marquee the listener hears close, and the dialog fragment is removed.
        waitUntil(() -> listener.events.contains("close"));
        assertEquals(3, listener.events.size());
        assertNull(activity.getFragmentManager().findFragmentByTag("MarqueeDialog"));
        waitUntil(() -> server.readIds("device-queue").equals(new HashSet<>(Arrays.asList(3, 7))));
    }

    @Test
    public void givenConfigIsUsedWithItsFontAndIconPreloaded() throws Throwable {
        // Fetches the pattern detail straight from the data model, synchronously through await,
        // and edits it before handing it to the manager.
        MarqueeConfig config = BillboardTestSupport.await(new BillboardDataModel().getMarqueePatternDetail("client-1", "device-given", "token-1"));
        config.repeatCount = 1;
        // The query string makes a font URL that differs from any used so far, so the font request
        // count has to rise.
        config.customFont += "?v=preload";
        int fonts = server.fileRequests("billboard-font.ttf");
        int icons = server.fileRequests("billboard-icon.png");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        manager.config(BillboardTestSupport.initTapConfig(controller.setup().get()), "device-given");

        manager.setMarqueeConfig(config);
        // setMarqueeConfig alone starts the font and icon downloads, before any fetch of marquee
        // data.
        waitUntil(() -> server.fileRequests("billboard-font.ttf") > fonts && server.fileRequests("billboard-icon.png") > icons);
        RecordingListener listener = new RecordingListener();
        manager.registerMarqueeListener(listener);
        manager.startFetchMarqueeData(controller.get(), null);
        awaitMarquee(controller.get());
        // onShow gets the config set here, with repeatCount 1.
        assertEquals(1, listener.lastConfig.repeatCount);
    }

    @Test
    public void stopDismissesAndUnregisteredListenersHearNothing() throws Exception {
        RecordingListener removed = new RecordingListener();
        RecordingListener kept = new RecordingListener();
        manager.registerMarqueeListener(removed);
        // Registered and removed before fetching, so this listener must hear neither show nor
        // close.
        manager.unRegisterMarqueeListener(removed);
        Activity activity = start(Robolectric.buildActivity(Activity.class), "device-stop", kept);
        awaitMarquee(activity);

        manager.stopFetchMarqueeData(true);
        // Runs pending main-thread work, so the dismissal is done before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("MarqueeDialog"));
        // Stopping with true ends with onClose to the listener that is still registered.
        assertEquals(Arrays.asList("show 3 Double rewards all weekend", "close"), kept.events);
        assertTrue(removed.events.isEmpty());

        manager.unRegisterAllMarqueeListeners();
        Activity next = start(Robolectric.buildActivity(Activity.class), "device-stop-2", new RecordingListener());
        // This also clears the listener that start just registered, and kept stays at two events
        // while the next marquee shows.
        manager.unRegisterAllMarqueeListeners();
        awaitMarquee(next);
        assertEquals(2, kept.events.size());
    }

    @Test
    public void dialogPausesInBackgroundAndFollowsRotation() throws Exception {
        RecordingListener listener = new RecordingListener();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = start(controller, "device-turn", listener);
        MarqueeTextView view = awaitMarquee(activity);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MarqueeDialog");

        // portrait uses "vertical": fill width at the top
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, dialog.getDialog().getWindow().getAttributes().gravity);
        // Kept to compare with the landscape width, which must be smaller.
        int portraitWidth = dialog.getDialog().getWindow().getAttributes().width;
        // Switches Robolectric's qualifiers to landscape and passes the new configuration to the
        // activity, and the dialog's window follows it.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        // landscape uses "horizontal": 400 design units at the bottom
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, dialog.getDialog().getWindow().getAttributes().gravity);
        // 470 / 812 × 400 = 231.53, truncated by the int cast to 231.
        assertEquals((int) (470 / 812f * 400), dialog.getDialog().getWindow().getAttributes().width);
        assertTrue(portraitWidth > dialog.getDialog().getWindow().getAttributes().width);

        Bundle state = new Bundle();
        // Pause, save state and stop put the activity in the background. The marquee must stop
        // scrolling, and the listener must hear close.
        controller.pause().saveInstanceState(state).stop();
        shadowOf(Looper.getMainLooper()).idle();
        int scroll = view.getScrollX();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // scrollX stays unchanged over 500 ms of looper time while the activity is stopped.
        assertEquals(scroll, view.getScrollX());
        assertEquals("close", listener.events.get(listener.events.size() - 1));
        // the saved state, with the dialog's marquee and config, goes through a Parcel
        Parcel parcel = Parcel.obtain();
        // Anything in the saved state that cannot be written would make this call throw and fail
        // the test.
        state.writeToParcel(parcel, 0);
        parcel.recycle();

        // Back in the foreground, scrolling resumes within 500 ms.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(scroll == view.getScrollX());
    }
}
