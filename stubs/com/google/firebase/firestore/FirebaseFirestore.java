// Stand-in for the Cloud Firestore client and server: one in-memory database for the process,
// with only the members that this app calls (see README).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // collection -> document id -> fields
    private final Map<String, Map<String, Map<String, Object>>> data = new HashMap<>();
    private final List<Registration> listeners = new ArrayList<>();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String name) { return new CollectionReference(this, name); }

    /** Creates the document, or with merge puts the given fields into it and keeps the others. */
    void set(String collection, String id, Map<String, Object> fields, boolean merge) {
        synchronized (this) {
            Map<String, Map<String, Object>> docs = data.computeIfAbsent(collection, c -> new LinkedHashMap<>());
            Map<String, Object> doc = merge ? docs.get(id) : null;
            if (doc == null) docs.put(id, doc = new HashMap<>());
            doc.putAll(fields);
        }
        notify(collection);
    }

    /** Changes one field of an existing document; a missing document is not created. */
    void update(String collection, String id, String field, Object value) {
        synchronized (this) {
            Map<String, Object> doc = data.getOrDefault(collection, new HashMap<>()).get(id);
            if (doc == null) return;
            doc.put(field, value);
        }
        notify(collection);
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(query, listener);
        synchronized (this) { listeners.add(r); }
        r.listener.onEvent(snapshot(query), null);
        return () -> { synchronized (this) { listeners.remove(r); } };
    }

    /** The documents that match, copied as they are now. */
    synchronized QuerySnapshot snapshot(Query query) {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : data.getOrDefault(query.collection, new HashMap<>()).entrySet())
            if (query.matches(e.getValue())) docs.add(new DocumentSnapshot(e.getKey(), new HashMap<>(e.getValue())));
        return new QuerySnapshot(docs);
    }

    // Listeners run on the writing thread, outside the lock.
    private void notify(String collection) {
        List<Registration> copy;
        synchronized (this) { copy = new ArrayList<>(listeners); }
        for (Registration r : copy)
            if (r.query.collection.equals(collection)) r.listener.onEvent(snapshot(r.query), null);
    }

    private static class Registration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        Registration(Query query, EventListener<QuerySnapshot> listener) { this.query = query; this.listener = listener; }
    }
}
