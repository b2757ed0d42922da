package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.api.utils.JCollectionAuth;

import java.util.UUID;

/**
 * Plain stand-in for the push SDK (neither it nor its push service is to be had here). After consent,
 * init registers this install with a registration id of its own, kept across starts.
 */
public class JPushInterface {
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(JCollectionAuth.KEY_AUTH, false) || prefs.contains(KEY_REGISTRATION_ID)) return;
        // A random id made on the device, unlike the SDK, whose registration id comes from the
        // push server.
        String id = UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(JCollectionAuth.PREFS, Context.MODE_PRIVATE);
    }
}
