// Stand-in for the Cloud Firestore client and server: one in-memory database for the process,
// with only the members that this app calls (see README).
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String name) { super(db, name, new ArrayList<>()); }

    public DocumentReference document(String id) { return new DocumentReference(db, collection, id); }
}
