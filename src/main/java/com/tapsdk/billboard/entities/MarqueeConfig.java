/*
 * Holds marquee display settings read from a snake_case JSON object and writes them back out as a
 * camelCase JSON object. The constructor fills the top-level fields. It builds an Icon and the two
 * Orientation blocks only when their sub-objects are present, so icon, horizontal and vertical
 * stay null otherwise. Orientation turns its position and width-type strings into enums through
 * Position.fromValue and ScrollWidthType.fromValue, which fall back to TOP and FIXED. Each toJSON
 * nests its children's toJSON output under its own keys.
 */
package com.tapsdk.billboard.entities;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import tds.androidx.annotation.ColorInt;

public class MarqueeConfig implements Serializable {

    @ColorInt
    public  int defaultTextColor = 0xffffffff;

    @ColorInt
    public int contentBackgroundColor = 0xff000000;

    public boolean useSystemFont = true;

    public String customFont = null;

    public  int repeatCount = 1;

    public Icon icon;

    public Orientation horizontal;

    public Orientation vertical;

    public MarqueeConfig(JSONObject data) {
        // Color.parseColor expects a string such as "#ffffff" or "#80ff0000". A missing key uses
        // the default, but a value it cannot parse throws IllegalArgumentException out of the
        // constructor.
        defaultTextColor = Color.parseColor(data.optString("default_text_color", "#ffffff"));
        contentBackgroundColor = Color.parseColor(data.optString("content_background_color", "#000000"));
        useSystemFont = data.optBoolean("use_system_font", true);
        // With no custom_font key this stays null rather than an empty string.
        customFont = data.optString("custom_font", null);
        repeatCount = data.optInt("repeat_count", 1);

        JSONObject iconData = data.optJSONObject("icon");
        if (iconData != null) {
            icon = new Icon(iconData);
        }

        JSONObject hData = data.optJSONObject("horizontal");
        if (hData != null) {
            horizontal = new Orientation(hData);
        }

        JSONObject vData = data.optJSONObject("vertical");
        if (vData != null) {
            vertical = new Orientation(vData);
        }
    }

    public JSONObject toJSON() {
        JSONObject data = new JSONObject();

        // Keys here are camelCase, unlike the snake_case keys the constructor reads, and colours
        // are written as numbers rather than "#rrggbb" strings.
        try {
            // Masking with 0xFFFFFF drops the alpha byte, so opaque black 0xff000000 is written as
            // 0 and opaque white 0xffffffff as 16777215.
            data.put("defaultTextColor", defaultTextColor & 0xFFFFFF);
            data.put("contentBackgroundColor", contentBackgroundColor & 0xFFFFFF);
            data.put("useSystemFont", useSystemFont);
            data.put("customFont", customFont);
            data.put("repeatCount", repeatCount);
            if (icon != null) {
                data.put("icon", icon.toJSON());
            }
            if (horizontal != null) {
                data.put("horizontal", horizontal.toJSON());
            }
            if (vertical != null) {
                data.put("vertical", vertical.toJSON());
            }
        } catch (JSONException e) {
            // A failed put is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Layout for one screen orientation. The initial field values (scroll width 300, offsets and
     * margins 0, position null) remain only when it is built from null data.
     */
    public  static class Orientation implements Serializable {
        public ScrollWidthType screenWidthType = ScrollWidthType.FIXED;
        public int scrollWidth = 300;
        public Position position;
        public int horizontalOffset = 0;
        public int verticalOffset = 0;
        public int horizontalScrollMargin = 0;
        public int verticalScrollMargin = 0;

        public Orientation(JSONObject data) {

            if (data == null) {
                return;
            }

            // optString yields an empty string when the key is absent, which fromValue maps to
            // FIXED.
            screenWidthType = ScrollWidthType.fromValue(data.optString("scroll_width_type"));
            // A parsed block without scroll_width gets 520, not the field's 300; likewise missing
            // margins become 10 and 3 instead of 0.
            scrollWidth = data.optInt("scroll_width", 520);
            position = Position.fromValue(data.optString("position"));
            horizontalScrollMargin = data.optInt("scroll_margin_x", 10);
            verticalScrollMargin = data.optInt("scroll_margin_y", 3);
            horizontalOffset = data.optInt("position_offset_x", 0);
            verticalOffset = data.optInt("position_offset_y", 0);
        }

        public JSONObject toJSON() {
            JSONObject data = new JSONObject();

            try {
                data.put("scrollWidthType", screenWidthType.name());
                data.put("scrollWidth", scrollWidth);
                data.put("position", position.name());
                data.put("horizontalScrollMargin", horizontalScrollMargin);
                data.put("verticalScrollMargin", verticalScrollMargin);
                data.put("horizontalOffset", horizontalOffset);
                data.put("verticalOffset", verticalOffset);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return data;
        }
    }

    public static class Icon implements Serializable {

        public String url;

        public Icon(JSONObject data) {

            if (data == null) {
                return;
            }

            // A missing url key gives an empty string, while null data leaves url null.
            url = data.optString("url");
        }

        public JSONObject toJSON() {
            JSONObject data = new JSONObject();

            try {
                data.put("url",url);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return data;
        }

    }

    public enum Position {
        TOP,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM,
        BOTTOM_LEFT,
        BOTTOM_RIGHT;

        /**
         * Matching is exact and case-sensitive: "bottomLeft" gives BOTTOM_LEFT, but "BOTTOM",
         * "top", null, empty or any unknown string gives TOP.
         */
        public static Position fromValue(String value) {
            if (TextUtils.isEmpty(value)) {
                return TOP;
            }
            switch (value) {
                case "bottom": {
                    return BOTTOM;
                }
                case "topLeft": {
                    return TOP_LEFT;
                }
                case "topRight": {
                    return TOP_RIGHT;
                }
                case "bottomLeft": {
                    return BOTTOM_LEFT;
                }
                case "bottomRight": {
                    return BOTTOM_RIGHT;
                }
                default: {
                    return TOP;
                }
            }
        }
    }

    public enum ScrollWidthType {
        FILL,
        FIXED;

        /**
         * Only the exact string "fill" gives FILL; null, empty and every other value give FIXED.
         */
        public static ScrollWidthType fromValue(String value) {
            if (TextUtils.isEmpty(value)) {
                return FIXED;
            }

            if (value.equals("fill")) {
                return FILL;
            }
            return FIXED;
        }
    }
}
