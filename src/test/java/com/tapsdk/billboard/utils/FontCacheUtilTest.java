/*
 * Runs one scenario through FontCacheUtil against the local BillboardServer: a font already in the
 * disk cache, a download asked for twice at once, the same font again from memory, then a missing
 * file asked for twice and an empty URL. Each callback appends "name ok" or "name fail" to one
 * list whose exact order is asserted, so answers that come back at once and ones that arrive later
 * must land in known slots. The server's request counts show that callers asking for the same URL
 * share one download.
 */
package com.tapsdk.billboard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Base64;

import com.tapsdk.billboard.BillboardTestSupport;
import com.tapsdk.billboard.stub.BillboardServer;
import com.tds.common.io.DiskLruCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One test: the font cache opens its disk cache once, in the first test's cache folder. */
@RunWith(RobolectricTestRunner.class)
public class FontCacheUtilTest {
    /**
     * Copy-on-write so the list can be appended to while waitUntil polls its size.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /** The cache holds its waiters weakly, so the test keeps them while they wait. */
    private final List<FontCacheUtil.FontCallback> waiters = new ArrayList<>();

    private FontCacheUtil.FontCallback record(String name) {
        FontCacheUtil.FontCallback callback = new FontCacheUtil.FontCallback() {
            @Override
            public void onFail(Throwable e) {
                results.add(name + " fail");
            }

            @Override
            public void onSuccess(Typeface typeface) {
                assertNotNull(typeface);
                results.add(name + " ok");
            }
        };
        waiters.add(callback);
        return callback;
    }

    @Test
    public void answersFromDiskThenMemoryAndSharesOneDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BillboardTestSupport.initTapConfig(context);
        BillboardServer server = BillboardTestSupport.startServer(BillboardTestSupport.DATA_FILE);
        FontCacheUtil fonts = FontCacheUtil.getInstance();
        try {
            // a font already on disk is not downloaded: its url has nothing behind it
            String onDisk = server.url() + "/files/gone.ttf";
            // The folder FontCacheUtil reads, opened with one file per entry and a 1 << 20 =
            // 1,048,576-byte limit.
            DiskLruCache cache = DiskLruCache.open(new File(context.getCacheDir(), "billboard_font_cache"), 0, 1, 1 << 20);
            // The key is the URL in URL-safe Base64 without line breaks; a key that differs would
            // miss, and the download of gone.ttf, which the server lacks, would fail.
            DiskLruCache.Editor editor = cache.edit(new String(Base64.encode(onDisk.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));
            Files.copy(new File("stubs/files/billboard-font.ttf").toPath(), editor.getFile(0).toPath());
            editor.commit();
            fonts.getTypeFaceByFontUrl(onDisk, record("disk"));
            // Checked with no wait: a disk hit answers before getTypeFaceByFontUrl returns.
            assertEquals(List.of("disk ok"), results);

            String url = server.url() + "/files/billboard-font.ttf";
            fonts.getTypeFaceByFontUrl(url, record("first"));
            fonts.getTypeFaceByFontUrl(url, record("second"));
            BillboardTestSupport.waitUntil(() -> results.size() == 3);
            assertEquals(List.of("disk ok", "first ok", "second ok"), results);
            // Both callers were answered although the server saw only one request for the file.
            assertEquals(1, server.fileRequests("billboard-font.ttf"));
            fonts.getTypeFaceByFontUrl(url, record("memory"));
            // Also checked with no wait, so a memory hit answers at once, in slot 3.
            assertEquals("memory ok", results.get(3));

            String missing = server.url() + "/files/missing.ttf";
            fonts.getTypeFaceByFontUrl(missing, record("a"));
            fonts.getTypeFaceByFontUrl(missing, record("b"));
            fonts.getTypeFaceByFontUrl("", record("empty"));
            // The empty URL is expected to fail at once, in slot 4, ahead of the two answers for
            // the missing file.
            assertEquals("empty fail", results.get(4));
            BillboardTestSupport.waitUntil(() -> results.size() == 7);
            assertEquals(List.of("a fail", "b fail"), results.subList(5, 7));
            // The failed download is shared too: one 404 answered both callers.
            assertEquals(1, server.fileRequests("missing.ttf"));
        } finally {
            // In finally so the server's port is released even when an assertion fails.
            server.stop();
        }
    }
}
