// Stand-in for Firebase Analytics (not served here): the type only; the app declares a field of it and calls nothing.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }
}
