package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Stand-in for the Firebase Realtime Database server and client, which can't be had here: a tree
 * per database URL and process (application context). Nodes are maps in key order, copied on
 * write. Listeners get the state when added and after each change to it, on the main thread.
 */
public class FirebaseDatabase {

    private static final Map<Context, Map<String, FirebaseDatabase>> instances = new WeakHashMap<>();

    private Object root;
    private final Map<ValueEventListener, List<String>> listeners = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        return instances.computeIfAbsent(app.getApplicationContext(), context -> new HashMap<>())
                .computeIfAbsent(app.getOptions().getDatabaseUrl(), url -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, List.of());
    }

    synchronized void write(List<String> path, Object value) {
        Map<ValueEventListener, Object> before = new HashMap<>();
        listeners.forEach((listener, place) -> before.put(listener, read(place)));
        root = with(root, path, value);
        before.forEach((listener, old) -> {
            if (!Objects.equals(old, read(listeners.get(listener)))) deliver(listener);
        });
    }

    /** The node with value (null removes) at path; the database keeps no empty nodes. */
    private static Object with(Object node, List<String> path, Object value) {
        if (path.isEmpty()) return value;
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = with(copy.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) copy.remove(path.get(0));
        else copy.put(path.get(0), child);
        return copy.isEmpty() ? null : copy;
    }

    private Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    synchronized void listen(ValueEventListener listener, List<String> path) {
        listeners.put(listener, path);
        deliver(listener);
    }

    synchronized void stopListening(ValueEventListener listener) {
        listeners.remove(listener);
    }

    private void deliver(ValueEventListener listener) {
        List<String> place = listeners.get(listener);
        DataSnapshot snapshot = new DataSnapshot(read(place));
        mainHandler.post(() -> {
            synchronized (this) {
                if (listeners.get(listener) != place) return;
            }
            listener.onDataChange(snapshot);
        });
    }
}
