/*
 * Parses the pattern configuration JSON into the navigate close-button image URL and a
 * MarqueeConfig. It keeps the raw JSON string in private SharedPreferences so getCache can rebuild
 * the same object later. The Context constructor parses first and then stores the string. It
 * stores any non-empty string, even one that failed to parse.
 */
package com.tapsdk.billboard.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tapsdk.billboard.utils.TapBillboardLogger;

import org.json.JSONObject;

public class PatternAllConfig {
    private final static String CACHE_NAME = "pattern_config";
    private final static String CACHE_KEY = "pattern_all_config";

    private String navigateCloseImgUrl;
    private MarqueeConfig marqueeConfig;

    public PatternAllConfig(Context ctx, String originData) {
        this(originData);
        if (!TextUtils.isEmpty(originData)) {
            saveCache(ctx, originData);
        }
    }

    public PatternAllConfig(String originData) {

        if (!TextUtils.isEmpty(originData)) {
            try {
                JSONObject object = new JSONObject(originData);

                // The URL is assigned before the marquee block is read, so data lacking "marquee"
                // keeps the URL but leaves marqueeConfig null. Any exception, including a colour
                // MarqueeConfig cannot parse, is only logged.
                navigateCloseImgUrl = object.getJSONObject("navigate")
                        .getJSONObject("close_btn_img")
                        .getString("url");
                marqueeConfig = new MarqueeConfig(
                        object.getJSONObject("marquee")
                );
            } catch (Exception exception) {
                TapBillboardLogger.d("parse pattern's config fail " +
                        "error = " + exception +
                        ";\n origin data = " + originData);
            }
        }
    }

    public static PatternAllConfig getCache(Context ctx) {

        if(ctx == null) {
            return null;
        }

        Context context = ctx.getApplicationContext();
        SharedPreferences sp =
                context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);

        // With nothing cached, the empty default yields an object whose getters both return null.
        return new PatternAllConfig(sp.getString(CACHE_KEY, ""));
    }

    private void saveCache(Context ctx,String originData) {
        if(TextUtils.isEmpty(originData) || ctx == null) {
            return;
        }

        Context context = ctx.getApplicationContext();
        SharedPreferences sp =
                context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CACHE_KEY, originData);
        // apply() schedules the write to disk in the background and reports no failure to the
        // caller.
        editor.apply();
    }

    public MarqueeConfig getMarqueeConfig() {
        return marqueeConfig;
    }

    public String getNavigateCloseImgUrl() {
        return navigateCloseImgUrl;
    }
}
