package com.tapsdk.billboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tapsdk.billboard.stub.BillboardServer;
import com.tds.common.TapCommon;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapBillboardConfig;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** What the tests share: the server stand-in, the game's SDK setup and waiting on async work. */
public final class BillboardTestSupport {
    public static final File DATA_FILE = new File("stubs/billboard-data.json");

    private BillboardTestSupport() {
    }

    public static BillboardServer startServer(File dataFile) throws IOException {
        BillboardServer server = new BillboardServer(dataFile);
        server.pointSdkClientsHere();
        return server;
    }

    /** The game's SDK setup, as TapCommon holds it, for the "taptap" channel. */
    public static TapConfig initTapConfig(Context context) {
        TapConfig config = new TapConfig();
        config.appContext = context.getApplicationContext();
        config.clientId = "client-1";
        config.clientToken = "token-1";
        config.tapBillboardConfig = new TapBillboardConfig();
        config.tapBillboardConfig.dimensionSet.add(new Pair<>("channel", "taptap"));
        TapCommon.init(config);
        return config;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Subscribes on this thread: the value, or the error thrown. */
    public static <T> T await(Observable<T> observable) throws Throwable {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(value::set, error::set);
        if (error.get() != null) {
            throw error.get();
        }
        return value.get();
    }
}
