// Stand-in for Firebase's instance id (push token), which needs Google Play services.
// The token is made once per install, stored in the app's own preferences, and its making
// starts the app's FirebaseInstanceIdService with INSTANCE_ID_EVENT, as Firebase does.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    public static final String TOKEN_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static Context context;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Called once at process start by FirebaseInitProvider (stand-in plumbing, not Firebase API). */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        INSTANCE.getToken();
    }

    /** The push token, or null before the push service has started. */
    public synchronized String getToken() {
        if (context == null) return null;
        SharedPreferences store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            // A random local string, while the library's token is issued by Firebase's servers.
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).apply();
            context.startService(new Intent(TOKEN_EVENT).setPackage(context.getPackageName()));
        }
        return token;
    }
}
