/*
 * Checks how PatternAllConfig turns a pattern JSON string into a close-button image URL and a
 * MarqueeConfig. It also checks the defaults used for missing fields and how MarqueeConfig writes
 * itself back out with toJSON. Colours arrive as hex strings and are held as ARGB ints. The
 * constructor that takes a Context also stores the pattern, so getCache can rebuild an equal
 * config from that context later.
 */
package com.tapsdk.billboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PatternConfigTest {
    /**
     * The text colour is six hex digits and the background colour is eight. horizontal sets a fill
     * width type, while vertical gives only a scroll_width, so both width types are covered.
     */
    private static final String PATTERN = "{\"navigate\":{\"close_btn_img\":{\"url\":\"http://h/close.png\"}},"
            + "\"marquee\":{\"default_text_color\":\"#ff0000\",\"content_background_color\":\"#80102030\","
            + "\"use_system_font\":false,\"custom_font\":\"http://h/f.ttf\",\"repeat_count\":3,"
            + "\"icon\":{\"url\":\"http://h/i.png\"},"
            + "\"horizontal\":{\"scroll_width_type\":\"fill\",\"position\":\"bottomRight\",\"position_offset_x\":8},"
            + "\"vertical\":{\"scroll_width\":200,\"position\":\"topLeft\",\"scroll_margin_y\":6}}}";

    @Test
    public void parsesPatternConfigAndCachesIt() {
        Context context = RuntimeEnvironment.getApplication();
        PatternAllConfig config = new PatternAllConfig(context, PATTERN);
        // Runs anything the constructor posted to the main looper before the cache is read below.
        ShadowLooper.idleMainLooper();

        assertEquals("http://h/close.png", config.getNavigateCloseImgUrl());
        MarqueeConfig marquee = config.getMarqueeConfig();
        // #ff0000 carries no alpha and is stored opaque as 0xffff0000. The eight-digit #80102030
        // keeps its 0x80 alpha.
        assertEquals(0xffff0000, marquee.defaultTextColor);
        assertEquals(0x80102030, marquee.contentBackgroundColor);
        assertFalse(marquee.useSystemFont);
        assertEquals("http://h/f.ttf", marquee.customFont);
        assertEquals(3, marquee.repeatCount);
        assertEquals("http://h/i.png", marquee.icon.url);
        assertEquals(MarqueeConfig.ScrollWidthType.FILL, marquee.horizontal.screenWidthType);
        assertEquals(MarqueeConfig.Position.BOTTOM_RIGHT, marquee.horizontal.position);
        assertEquals(8, marquee.horizontal.horizontalOffset);
        // vertical names no scroll_width_type, and FIXED is what comes back.
        assertEquals(MarqueeConfig.ScrollWidthType.FIXED, marquee.vertical.screenWidthType);
        assertEquals(200, marquee.vertical.scrollWidth);
        assertEquals(MarqueeConfig.Position.TOP_LEFT, marquee.vertical.position);
        assertEquals(6, marquee.vertical.verticalScrollMargin);

        // Read back through the context, the config must give the same values as the one built
        // above.
        PatternAllConfig cached = PatternAllConfig.getCache(context);
        assertEquals("http://h/close.png", cached.getNavigateCloseImgUrl());
        assertEquals(3, cached.getMarqueeConfig().repeatCount);
    }

    @Test
    public void missingPartsFallBackToDefaults() {
        // With a null context getCache returns null. With a context but nothing stored, it returns
        // a config whose marquee part is null.
        assertNull(PatternAllConfig.getCache(null));
        PatternAllConfig nothingCached = PatternAllConfig.getCache(RuntimeEnvironment.getApplication());
        assertNull(nothingCached.getMarqueeConfig());
        // without "navigate" the marquee part is not read either
        assertNull(new PatternAllConfig("{\"marquee\":{}}").getMarqueeConfig());

        // Only navigate and a horizontal position are given, so every other marquee field takes
        // its default.
        MarqueeConfig marquee = new PatternAllConfig("{\"navigate\":{\"close_btn_img\":{\"url\":\"u\"}},"
                + "\"marquee\":{\"horizontal\":{\"position\":\"top\"}}}").getMarqueeConfig();
        // Defaults are white text on black, the system font, one repeat, no icon and no vertical
        // part. horizontal gets width 520 and margins 10 and 3.
        assertEquals(0xffffffff, marquee.defaultTextColor);
        assertEquals(0xff000000, marquee.contentBackgroundColor);
        assertTrue(marquee.useSystemFont);
        assertNull(marquee.customFont);
        assertEquals(1, marquee.repeatCount);
        assertNull(marquee.icon);
        assertNull(marquee.vertical);
        assertEquals(520, marquee.horizontal.scrollWidth);
        assertEquals(10, marquee.horizontal.horizontalScrollMargin);
        assertEquals(3, marquee.horizontal.verticalScrollMargin);
        assertEquals(MarqueeConfig.Position.TOP, marquee.horizontal.position);
        // An unmatched value such as "BOTTOM" comes back as TOP, while "bottomLeft" maps to
        // BOTTOM_LEFT.
        assertEquals(MarqueeConfig.Position.TOP, MarqueeConfig.Position.fromValue("BOTTOM"));
        assertEquals(MarqueeConfig.Position.BOTTOM_LEFT, MarqueeConfig.Position.fromValue("bottomLeft"));
    }

    @Test
    public void toJsonWritesCamelCaseWithoutAlpha() throws Exception {
        // toJSON uses camelCase keys and enum names, and writes colours as 24-bit RGB with the
        // alpha byte dropped.
        JSONObject json = new PatternAllConfig(PATTERN).getMarqueeConfig().toJSON();

        // 0xffff0000 without its alpha byte is 0xff0000, and 0x80102030 becomes 0x102030.
        assertEquals(0xff0000, json.getInt("defaultTextColor"));
        assertEquals(0x102030, json.getInt("contentBackgroundColor"));
        assertEquals(3, json.getInt("repeatCount"));
        assertEquals("http://h/i.png", json.getJSONObject("icon").getString("url"));
        assertEquals("FILL", json.getJSONObject("horizontal").getString("scrollWidthType"));
        assertEquals("BOTTOM_RIGHT", json.getJSONObject("horizontal").getString("position"));
        assertEquals("TOP_LEFT", json.getJSONObject("vertical").getString("position"));
    }
}
