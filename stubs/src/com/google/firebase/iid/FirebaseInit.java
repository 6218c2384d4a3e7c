// Part of the push stand-in: the door through which FirebaseInitProvider starts it.
package com.google.firebase.iid;

import android.content.Context;

public final class FirebaseInit {
    private FirebaseInit() {
    }

    public static void start(Context context) {
        FirebaseInstanceId.init(context);
    }
}
