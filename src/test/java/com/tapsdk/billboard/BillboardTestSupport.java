package com.tapsdk.billboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.stub.BillboardServer;
import com.tapsdk.billboard.ui.MarqueeTextView;
import com.tds.common.TapCommon;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapBillboardConfig;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** What the tests share: the server stand-in, the game's SDK setup and waiting on async work. */
public final class BillboardTestSupport {
    /**
     * A relative path, resolved from the working directory, so tests must run from the project
     * root.
     */
    public static final File DATA_FILE = new File("stubs/billboard-data.json");

    private BillboardTestSupport() {
    }

    public static BillboardServer startServer(File dataFile) throws IOException {
        BillboardServer server = new BillboardServer(dataFile);
        // This must come before the SDK makes any request.
        server.pointSdkClientsHere();
        return server;
    }

    public static JsonObject readData() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DATA_FILE.toPath()))).getAsJsonObject();
    }

    /** Starts the server on a copy of the data, written into the folder, without a pattern config. */
    public static BillboardServer startServerWithoutPattern(File folder) throws IOException {
        JsonObject data = readData();
        // Without "pattern", both pattern queries answer null.
        data.remove("pattern");
        // Each test passes its own TemporaryFolder, so copies never clash.
        File dataFile = new File(folder, "data.json");
        Files.write(dataFile.toPath(), data.toString().getBytes());
        return startServer(dataFile);
    }

    /** The game's SDK setup, as TapCommon holds it, for the "beta" channel. */
    public static TapConfig initTapConfig(Context context) {
        TapConfig config = new TapConfig();
        config.appContext = context.getApplicationContext();
        config.clientId = "client-1";
        config.clientToken = "token-1";
        config.tapBillboardConfig = new TapBillboardConfig();
        // "beta" adds marquee 7 to the always-unread 3.
        config.tapBillboardConfig.dimensionSet.add(new Pair<>("channel", "beta"));
        TapCommon.init(config);
        return config;
    }

    /** Runs the main looper, its clock going along, until the condition holds: ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, not the looper clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Real sleep lets background threads run. Then each round moves the looper clock 10
            // ms, so delayed main-thread work comes due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Subscribes on this thread: the value, or the error thrown. */
    public static <T> T await(Observable<T> observable) throws Throwable {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Only catches what is emitted during subscribe. Anything emitted later on another thread
        // is missed, and null comes back.
        observable.subscribe(value::set, error::set);
        // The error wins even if a value was set as well.
        if (error.get() != null) {
            throw error.get();
        }
        return value.get();
    }

    /** The marquee text view of the dialog shown over the activity, once its text is set. */
    public static MarqueeTextView awaitMarquee(Activity activity) throws InterruptedException {
        MarqueeTextView[] view = new MarqueeTextView[1];
        waitUntil(() -> {
            android.app.DialogFragment dialog = (android.app.DialogFragment)
                    activity.getFragmentManager().findFragmentByTag("MarqueeDialog");
            // The fragment is added before its dialog exists, and getDialog() is null until then.
            view[0] = dialog == null || dialog.getDialog() == null ? null
                    : (MarqueeTextView) dialog.getDialog().findViewById(R.id.mtv_marquee);
            // Empty text means the dialog is up but no marquee has been set yet.
            return view[0] != null && view[0].getText().length() > 0;
        });
        return view[0];
    }

    /** Records what a MarqueeListener hears: "show <id> <content>" and "close". */
    public static class RecordingListener implements com.tapsdk.billboard.MarqueeListener {
        /**
         * Callbacks add while the test thread reads. Copy-on-write iteration never throws
         * ConcurrentModificationException.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public MarqueeConfig lastConfig;

        @Override
        public void onShow(Marquee marquee, MarqueeConfig config) {
            // Only the latest config is kept, and each show overwrites it.
            lastConfig = config;
            events.add("show " + marquee.id + " " + marquee.content);
        }

        @Override
        public void onClose() {
            events.add("close");
        }
    }
}
