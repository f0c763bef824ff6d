/*
 * Stand-in for Realm's database (io.realm.Realm), whose native library cannot load off a device:
 * a small in-memory store, emptied by init as a process starts, with only what the app calls.
 * executeTransaction and copyToRealm fill it, as the app's podcast sync would.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    private boolean closed;

    public static void init(Context context) {
        synchronized (store) {
            store.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        synchronized (store) {
            return new RealmQuery<>(new ArrayList<>((List<E>) store.getOrDefault(clazz, new ArrayList<>())));
        }
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            transaction.execute(this);
        }
    }

    /**
     * Realm requires a write transaction and returns a managed copy; this stub does neither.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        synchronized (store) {
            store.computeIfAbsent(object.getClass(), type -> new ArrayList<>()).add(object);
        }
        return object;
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}
