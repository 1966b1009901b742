// Stand-in for the Cloud Firestore client and server: one in-memory database for the process,
// with only the members that this app calls (see README).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection, id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    public void set(Map<String, Object> fields, SetOptions options) { db.set(collection, id, fields, options.merge); }

    public void update(String field, Object value) { db.update(collection, id, field, value); }
}
