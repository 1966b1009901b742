// Stand-in for the Cloud Firestore client and server: one in-memory database for the process,
// with only the members that this app calls (see README).
package com.google.firebase.firestore;

public interface EventListener<T> {
    /** value is null when error is set. */
    void onEvent(T value, Exception error);
}
