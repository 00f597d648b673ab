/*
 * Runs the marquee flow and then the web page dialog end to end under Robolectric. A
 * BillboardServer loaded from the JSON data file gets the SDK clients pointed at it, TapCommon is
 * set up on the "beta" channel, and MarqueeManager is configured with a device id before its
 * listener is registered and fetching starts. The main looper is advanced until the dialog has
 * closed and the server holds two read ids, and then the read ids and first track event are
 * printed. Last, a TapBillboardWebFragment is shown with a url argument, and the URL its WebView
 * loaded is printed.
 */
package com.tapsdk.billboard.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.stub.BillboardServer;
import com.tapsdk.billboard.ui.MarqueeManager;
import com.tapsdk.billboard.ui.TapBillboardWebFragment;
import com.tds.common.TapCommon;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapBillboardConfig;
import com.tds.common.entities.TapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * The game's part, under Robolectric against the billboard server stand-in: show the marquee
 * queue over an Activity, then a web page dialog. Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class BillboardExample {

    @Test
    public void run() throws Exception {
        BillboardServer server = new BillboardServer(new File("stubs/billboard-data.json"));
        // Called before the SDK is set up and fetching starts, because the readIds and trackEvents
        // checks below read what this server received.
        server.pointSdkClientsHere();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TapConfig tapConfig = new TapConfig();
        tapConfig.appContext = activity.getApplicationContext();
        tapConfig.clientId = "example-client";
        tapConfig.clientToken = "example-token";
        tapConfig.tapBillboardConfig = new TapBillboardConfig();
        tapConfig.tapBillboardConfig.dimensionSet.add(new Pair<>("channel", "beta"));
        TapCommon.init(tapConfig);

        // A one-element array, so the anonymous listener can set it even though a captured local
        // must be effectively final.
        boolean[] closed = {false};
        MarqueeManager manager = MarqueeManager.getInstance();
        manager.config(tapConfig, "example-device");
        manager.registerMarqueeListener(new MarqueeListener() {
            @Override
            public void onShow(Marquee marquee, MarqueeConfig config) {
                System.out.println("marquee shown: #" + marquee.id + " \"" + marquee.content + "\"");
            }

            @Override
            public void onClose() {
                closed[0] = true;
            }
        });
        manager.startFetchMarqueeData(activity, null);
        // Waits until the dialog has closed and both marquees are marked read. runUntil gives up
        // silently after 3000 rounds, so the prints below run even if this never holds.
        runUntil(() -> closed[0] && server.readIds("example-device").size() == 2);
        manager.stopFetchMarqueeData(true);
        System.out.println("marquee closed; read on the server: " + server.readIds("example-device"));
        // get(0) throws if no track event has arrived.
        System.out.println("track event received: " + server.trackEvents().get(0));

        TapBillboardWebFragment web = new TapBillboardWebFragment();
        Bundle args = new Bundle();
        args.putString("url", "https://billboard.example/notice");
        web.setArguments(args);
        web.show(activity.getFragmentManager(), "web");
        // Runs the queued main-thread work, so the dialog exists before getDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = web.getDialog().findViewById(R.id.wv_third_webview);
        System.out.println("web page dialog loaded: " + shadowOf(webView).getLastLoadedUrl());
        server.stop();
    }

    /** Runs the main looper, its clock going along, until the condition holds. */
    private static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of 100 ms looper time, about 300 s of simulated clock. The 5 ms real
        // sleep gives background threads time to post their results.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
