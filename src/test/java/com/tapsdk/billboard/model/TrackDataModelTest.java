/*
 * Checks that submitEvent reaches the track endpoint only when it gets a live activity and a
 * config. A finished activity, a null activity and a null config are each tried first. The server
 * must then hold exactly one event, carrying the client id, area "intl", the extras and an XUA
 * string with the product and client ids.
 */
package com.tapsdk.billboard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.billboard.BillboardTestSupport;
import com.tapsdk.billboard.stub.BillboardServer;
import com.tds.common.entities.TapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackDataModelTest {

    @Test
    public void eventReachesTheTrackEndpointOnlyFromALiveActivity() throws Exception {
        BillboardServer server = BillboardTestSupport.startServer(BillboardTestSupport.DATA_FILE);
        try {
            ActivityController<Activity> finished = Robolectric.buildActivity(Activity.class).setup();
            finished.get().finish();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TapConfig config = BillboardTestSupport.initTapConfig(activity);
            config.regionType = 1;
            Map<String, String> extras = Collections.singletonMap("action", "app_init");

            // The three calls before the valid one must send nothing. If any of them did, the size
            // check below would count more than one event.
            TrackDataModel.getInstance().submitEvent(finished.get(), config, extras);
            TrackDataModel.getInstance().submitEvent(null, config, extras);
            TrackDataModel.getInstance().submitEvent(activity, null, extras);
            TrackDataModel.getInstance().submitEvent(activity, config, extras);
            // Waits only until the first event arrives. The size check then catches any extra
            // event that came with it.
            BillboardTestSupport.waitUntil(() -> !server.trackEvents().isEmpty());

            List<Map<String, String>> events = server.trackEvents();
            assertEquals(1, events.size());
            Map<String, String> event = events.get(0);
            assertEquals("client-1", event.get("client_id"));
            assertEquals("intl", event.get("area"));
            assertEquals("app_init", event.get("action"));
            // The whole XUA string is passed as the failure message, so a mismatch shows it.
            assertTrue(event.get("XUA"), event.get("XUA").contains("PN=tdsBillboardIntl"));
            assertTrue(event.get("XUA"), event.get("XUA").contains("CID=client-1"));
        } finally {
            server.stop();
        }
    }
}
