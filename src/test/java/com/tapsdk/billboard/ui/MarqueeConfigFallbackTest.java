/*
 * Checks that when the server has no pattern config, MarqueeManager shows nothing and logs the
 * failure. It then checks that once a PatternAllConfig is stored through a context, the next fetch
 * shows a marquee with that stored config. The server runs on a copy of the data file with its
 * pattern removed, and the pattern read beforehand is edited and stored to fill the cache.
 */
package com.tapsdk.billboard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.tapsdk.billboard.BillboardTestSupport;
import com.tapsdk.billboard.BillboardTestSupport.RecordingListener;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.stub.BillboardServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


/** Its own class: the manager keeps the first config it gets for the life of the process. */
@RunWith(RobolectricTestRunner.class)
public class MarqueeConfigFallbackTest {
    /**
     * Gives startServerWithoutPattern a fresh folder for the edited data file, deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void usesTheCachedConfigWhenTheServerHasNone() throws Exception {
        JsonObject pattern = BillboardTestSupport.readData().getAsJsonObject("pattern");
        BillboardServer server = BillboardTestSupport.startServerWithoutPattern(folder.getRoot());
        MarqueeManager manager = MarqueeManager.getInstance();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            manager.config(BillboardTestSupport.initTapConfig(activity), "device-1");
            RecordingListener listener = new RecordingListener();
            manager.registerMarqueeListener(listener);

            manager.startFetchMarqueeData(activity, null);
            // Waits for the message the manager logs under the TapBillboard tag when it has no
            // valid marquee config.
            BillboardTestSupport.waitUntil(() -> ShadowLog.getLogsForTag("TapBillboard").stream()
                    .anyMatch(log -> log.msg.contains("fetch marquee config fail no valid marqueeConfig")));
            manager.stopFetchMarqueeData(false);
            assertNull(activity.getFragmentManager().findFragmentByTag("MarqueeDialog"));
            assertEquals(0, listener.events.size());

            // Set only here, so a repeatCount of 4 in the listener's config shows that the stored
            // copy was used.
            pattern.getAsJsonObject("marquee").addProperty("repeat_count", 4);
            // "{base}" in the stored pattern is swapped for the server's URL before the context
            // constructor stores it.
            new PatternAllConfig(activity, pattern.toString().replace("{base}", server.url()));
            manager.startFetchMarqueeData(activity, null);
            BillboardTestSupport.awaitMarquee(activity);
            assertEquals("show 3 Double rewards all weekend", listener.events.get(0));
            assertEquals(4, listener.lastConfig.repeatCount);
        } finally {
            // Kept in finally, so a failed assert still stops the shared manager and the server.
            manager.stopFetchMarqueeData(true);
            server.stop();
        }
    }
}
