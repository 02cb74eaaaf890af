/*
 * Reads the keyboard's settings from one private SharedPreferences file and returns fixed defaults
 * for missing keys.
 */
package com.lorsazo.aikeyboard;

import android.content.Context;
import android.content.SharedPreferences;

final class Prefs {
    static SharedPreferences get(Context c){ return c.getSharedPreferences("gsi_keyboard", Context.MODE_PRIVATE); }
    /**
     * An empty token means signed out. Logout clears every key, so all getters fall back to their
     * defaults.
     */
    static String token(Context c){ return get(c).getString("token", ""); }
    static String language(Context c){ return get(c).getString("language", "English"); }
    static String voiceLanguage(Context c){ return get(c).getString("voice_language", "Auto Detect"); }
    static String prompt(Context c){ return get(c).getString("prompt", "Translate naturally. Preserve names, numbers, URLs and technical terms. Return only the translated text."); }
}
