// Stand-in for the Cloud Firestore client and server: one in-memory database for the process,
// with only the members that this app calls (see README).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore db;
    final String collection;
    private final List<Object[]> equalTo; // {field, value}

    Query(FirebaseFirestore db, String collection, List<Object[]> equalTo) {
        this.db = db;
        this.collection = collection;
        this.equalTo = equalTo;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> c = new ArrayList<>(equalTo);
        c.add(new Object[]{field, value});
        return new Query(db, collection, c);
    }

    /** Called at once with the current result, then after every write to the collection. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this, listener);
    }

    boolean matches(Map<String, Object> doc) {
        for (Object[] c : equalTo)
            if (!doc.containsKey((String) c[0]) || !Objects.equals(doc.get((String) c[0]), c[1])) return false;
        return true;
    }
}
