/*
 * Stand-in for the common layer's com.tds.common.localize.LocalizeManager: the user's preferred
 * language, from the default locale.
 */
package com.tds.common.localize;

import java.util.Locale;

public class LocalizeManager {
    public static String getPreferredLanguageString() {
        return Locale.getDefault().getLanguage();
    }
}
