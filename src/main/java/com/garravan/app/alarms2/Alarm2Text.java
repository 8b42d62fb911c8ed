package com.garravan.app.alarms2;

import java.util.Locale;

final class Alarm2Text {
    private Alarm2Text() {
    }

    /** Picks the English or German text by the default locale, else the first one. */
    static String tri(String other, String en, String de) {
        String lang = Locale.getDefault().getLanguage();
        // Matching by prefix means region variants such as en_GB also get the English text.
        if (lang.startsWith("en")) return en;
        if (lang.startsWith("de")) return de;
        return other;
    }
}
