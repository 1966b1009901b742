// Stand-in for the Cloud Firestore client and server: one in-memory database for the process,
// with only the members that this app calls (see README).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() { return id; }

    public Object get(String field) { return fields.get(field); }

    public String getString(String field) { return (String) fields.get(field); }

    /** null for a missing field; a value that is not a number throws. */
    public Long getLong(String field) {
        Object v = fields.get(field);
        return v == null ? null : ((Number) v).longValue();
    }
}
