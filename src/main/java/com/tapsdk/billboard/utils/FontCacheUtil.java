/*
 * Turns a font URL into a Typeface through three tiers: an in-memory map, a disk cache in the
 * app's cache directory, and finally a network download into that disk cache. A hit in either
 * cache answers the callback at once, on the calling thread. A miss adds the callback to a waiter
 * list keyed by URL, and only the first miss for a URL starts a download on the IO scheduler. The
 * result reaches every waiter still reachable on the main thread, and then the URL's list is
 * dropped. Both maps are plain HashMaps shared between the caller's thread and the main thread,
 * with no locking.
 */
package com.tapsdk.billboard.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.tds.common.TapCommon;
import com.tds.common.io.DiskLruCache;
import com.tds.common.io.IoUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontCacheUtil {
    /**
     * The disk cache budget is clamped between 20 MB and 50 MB.
     */
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;
    private static final int MIN_DISK_CACHE_SIZE = 20 * 1024 * 1024;

    /**
     * The memory tier is keyed by URL. The shown code only adds to it, so loaded typefaces stay
     * for the life of the singleton.
     */
    private final HashMap<String, Typeface> fontCache;
    /**
     * A key present here means a download for that URL is in flight. Waiters are held weakly, so a
     * pending request does not keep its caller alive.
     */
    private final HashMap<String, List<WeakReference<FontCallback>>> callbackCache;

    /**
     * Opened lazily by initFontFileCache; it stays null if opening fails.
     */
    private DiskLruCache fontFileCache;

    public interface FontCallback {
        public void onFail(Throwable e);
        public void onSuccess(Typeface typeface);
    }

    /**
     * Enum holder: the JVM builds INSTANCE, and with it the single FontCacheUtil, once, on first
     * use in getInstance.
     */
    enum Single {
        INSTANCE;
        FontCacheUtil fontCacheUtil;

        Single() {
            fontCacheUtil = new FontCacheUtil();
        }
    }

    private FontCacheUtil() {
        fontCache = new HashMap<>();
        callbackCache = new HashMap<>();
    }

    public static FontCacheUtil getInstance() {
        return Single.INSTANCE.fontCacheUtil;
    }

    /**
     * Adds to an existing waiter list rather than replacing it. An empty url is ignored; a null
     * callback still records the url, so a second request waits for its download.
     */
    private void cacheCallback(String fontUrl, FontCallback callback) {
        if (TextUtils.isEmpty(fontUrl)) {
            return;
        }
        List<WeakReference<FontCallback>> weakReferences = callbackCache.get(fontUrl);
        if (weakReferences == null) {
            weakReferences = new ArrayList<>();
        }
        if (callback != null) {
            weakReferences.add(new WeakReference<>(callback));
        }
        callbackCache.put(fontUrl, weakReferences);
    }

    /**
     * Aims for one fiftieth of the volume that holds dir, then clamps to the bounds. For example,
     * 64 GB / 50 ≈ 1.28 GB is cut down to 50 MB, and 512 MB / 50 ≈ 10 MB is raised to 20 MB. If
     * StatFs rejects the path, the 20 MB starting value is used.
     */
    private long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long totalSize = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            size = totalSize / 50;
        } catch (IllegalArgumentException ignored) {
        }
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /**
     * Opens the cache only while the field is null. A failed open leaves it null, so the next
     * request tries again.
     */
    private void initFontFileCache(Context context) {
        if (fontFileCache == null) {
            File fontCacheDir = new File(context.getCacheDir(), "billboard_font_cache");

            if (!fontCacheDir.exists()) {
                fontCacheDir.mkdirs();
            }

            long diskCacheSize = calculateDiskCacheSize(fontCacheDir);

            try {
                // Each entry holds one value, which is why reads and writes use index 0.
                fontFileCache = DiskLruCache.open(fontCacheDir, 0, 1, diskCacheSize);
            } catch (IOException e) {
                e.printStackTrace();
                fontFileCache = null;
            }
        }
    }

    /**
     * The callback may be null. An empty URL fails at once with "invalid url".
     */
    public void getTypeFaceByFontUrl(String fontUrl, FontCallback callback) {
        if (TextUtils.isEmpty(fontUrl)) {
            if (callback != null) {
                callback.onFail(new RuntimeException("invalid url"));
            }
            return;
        }
        Typeface typeface = fontCache.get(fontUrl);
        if (typeface != null) {
            if (callback != null) {
                callback.onSuccess(typeface);
            }
            return;
        }

        Context context = TapCommon.getTapConfig().appContext;
        initFontFileCache(context);

        // URL-safe Base64 without line breaks turns the URL into a key with no slashes, colons or
        // newlines. The same key serves both the lookup and the download edit.
        String encodeKey = new String(Base64.encode(fontUrl.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP));
        File cacheFontFile = null;

        // A disk read error is printed and treated as a miss, so the request falls through to a
        // download.
        if (fontFileCache != null) {
            try {
                DiskLruCache.Value value = fontFileCache.get(encodeKey);
                if (value != null) {
                    cacheFontFile = value.getFile(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A disk hit is copied into memory so the next request skips the file read.
        if (cacheFontFile != null && cacheFontFile.exists()) {
            typeface = Typeface.createFromFile(cacheFontFile);
            fontCache.put(fontUrl, typeface);
            if (callback != null) {
                callback.onSuccess(typeface);
            }
        }else {
            // only the first request for a url starts a download; later ones wait for its result
            boolean isDownloading = callbackCache.containsKey(fontUrl);
            cacheCallback(fontUrl, callback);
            if (isDownloading) {
                return;
            }
            // The download runs on the IO scheduler and is observed on the main thread, so both
            // result handlers touch the maps and call the callbacks there.
            Observable.create(new Observable.OnSubscribe<File>() {
                        @Override
                        public void call(Subscriber<? super File> subscriber) {
                            DiskLruCache.Editor edit = null;
                            try {
                                // The editor writes into the entry's file. The finally block
                                // aborts the edit unless it was committed, so a failed or partial
                                // download leaves no entry behind.
                                edit = fontFileCache.edit(encodeKey);
                                final File editFontFile = edit.getFile(0);

                                URL url = new URL(fontUrl);
                                URLConnection connection = url.openConnection();
                                // Connecting may take up to 3 s, and each read up to 60 s.
                                connection.setConnectTimeout(3000);
                                connection.setReadTimeout(60000);

                                IoUtil.copy(connection.getInputStream(), editFontFile);
                                edit.commit();

                                // Reads the committed entry back to return its file; the file is
                                // null if the entry cannot be read.
                                DiskLruCache.Value newValue = fontFileCache.get(encodeKey);
                                File file = null;
                                if (newValue != null) {
                                    file = newValue.getFile(0);
                                }
                                subscriber.onNext(file);
                                subscriber.onCompleted();
                            } catch (Exception e) {
                                subscriber.onError(e);
                            } finally {
                                if (edit != null) {
                                    edit.abortUnlessCommitted();
                                }
                            }
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<File>() {
                        @Override
                        public void call(File file) {
                            // If no file came back, typeface stays null and waiters receive
                            // onSuccess with null.
                            Typeface typeface = null;
                            if (file != null && file.exists()) {
                                typeface = Typeface.createFromFile(file);
                                fontCache.put(fontUrl, typeface);
                            }
                            List<WeakReference<FontCallback>> callbackReferences = callbackCache.get(fontUrl);
                            if (callbackReferences != null && callbackReferences.size() > 0) {
                                for (WeakReference<FontCallback> callbackWeakReference : callbackReferences) {
                                    // Cleared references belong to callers that were collected,
                                    // and are skipped.
                                    if (callbackWeakReference != null && callbackWeakReference.get() != null) {
                                        callbackWeakReference.get().onSuccess(typeface);
                                    }
                                }
                                callbackReferences.clear();
                            }
                            // Removing the key ends the in-flight state, so a later miss for this
                            // URL starts a new download.
                            callbackCache.remove(fontUrl);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Every live waiter receives the same error. Removing the key
                            // afterwards lets a later request retry the download.
                            List<WeakReference<FontCallback>> callbackReferences = callbackCache.get(fontUrl);
                            if (callbackReferences != null && callbackReferences.size() > 0) {
                                for (WeakReference<FontCallback> callbackWeakReference : callbackReferences) {
                                    if (callbackWeakReference != null && callbackWeakReference.get() != null) {
                                        callbackWeakReference.get().onFail(throwable);
                                    }
                                }
                                callbackReferences.clear();
                            }
                            callbackCache.remove(fontUrl);
                            TapBillboardLogger.e("marquee font download fail error = " + throwable.getMessage());
                        }
                    });
        }
    }
}
