package cn.jiguang.api.utils;

import android.content.Context;

/**
 * Stand-in for the push SDK's privacy consent switch (the SDK is served by no registry here). The consent is
 * kept where JPushInterface reads it.
 */
public class JCollectionAuth {
    public static final String PREFS = "jpush_stub";
    public static final String KEY_AUTH = "auth";

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTH, auth).apply();
    }
}
