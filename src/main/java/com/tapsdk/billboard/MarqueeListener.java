package com.tapsdk.billboard;

import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;

/**
 * Told when a marquee is shown and when the marquee dialog stops.
 */
public interface MarqueeListener {
    /**
     * Called once for each marquee as it appears, with the style it is shown in.
     */
    void onShow(Marquee marquee, MarqueeConfig config);

    void onClose();
}
