/*
 * Keeps SDK settings in a private SharedPreferences file held in a static field.
 */
package com.melnoza.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 设置的持久化，init 之后才能读写
 */
public class SpUtils {
    private static final String SP_NAME = "melnoza_sdk";
    private static SharedPreferences sp;

    public static void init(Context context) {
        // Uses the application context, so the preferences outlive the activity passed in.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void saveInt(String key, int value) {
        // apply saves to disk in the background; reads that follow already see the new value.
        sp.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }
}
