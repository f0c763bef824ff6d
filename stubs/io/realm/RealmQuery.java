/* Stand-in for Realm's io.realm.RealmQuery: filters a copy of the stored objects by field name. */
package io.realm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final List<E> items;

    RealmQuery(List<E> items) {
        this.items = items;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        items.removeIf(item -> !Objects.equals(fieldValue(item, fieldName), value));
        return this;
    }

    /**
     * Unlike Realm, which throws IllegalStateException, this query still works after its Realm is
     * closed.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(items);
    }

    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    static Object fieldValue(Object item, String fieldName) {
        try {
            Field field = item.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + item.getClass().getSimpleName(), e);
        }
    }
}
