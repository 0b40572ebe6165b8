/*
 * Stand-in for FirebaseApp (com.google.firebase:firebase-common). Maven Central serves it as an
 * AAR, but the real one needs Play services AARs and a Firebase project's keys (google_app_id)
 * that only the Firebase console issues; without them it sets nothing up. A service is not
 * rebuilt here: initializeApp keeps the application context in one default app.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Makes the default app on the first call; later calls return that app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }
}
