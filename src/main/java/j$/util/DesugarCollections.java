package j$.util;

import a.P;

import j$.util.function.Consumer;
import j$.util.function.Predicate;
import j$.util.function.UnaryOperator;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Runs default collection methods on the JDK synchronized wrappers while holding the wrapper's own
 * lock, reaching its private fields by reflection.
 */
public class DesugarCollections {
    /**
     * The runtime class of the wrapper from synchronizedCollection; its private fields and
     * constructor are looked up below.
     */
    public static final Class a_5 = Collections.synchronizedCollection(new ArrayList()).getClass();
    /**
     * A LinkedList is used because it is not RandomAccess, so this is the plain synchronized list
     * class rather than the random-access variant.
     */
    static final Class b = Collections.synchronizedList(new LinkedList()).getClass();
    private static final Field c;
    private static final Field d;
    private static final Constructor f;
    private static final Constructor e;


    //  Reflective access to the internals of the JDK synchronized wrappers
    static {
        Field field;
        Constructor<?> constructor;
        Field collectionField = null;
        try {
            // If the mutex field is missing, c stays null and the methods below run without taking
            // any lock.
            field = a_5.getDeclaredField("mutex");
        } catch (NoSuchFieldException ignored) {
            field = null;
        }
        c = field;
        if (field != null) {
            // The wrapper fields are not public, so access must be opened before get can read
            // them.
            field.setAccessible(true);
        }
        try {
            collectionField = a_5.getDeclaredField("c");
        } catch (NoSuchFieldException ignored) {
        }
        d = collectionField;
        if (collectionField != null) {
            collectionField.setAccessible(true);
        }
        Class<?> setClass = Collections.synchronizedSet(new HashSet()).getClass();
        Class<?>[] setParameterTypes = {java.util.Set.class, Object.class};
        try {
            // A (Set, Object) constructor lets a synchronized set be created that shares an
            // existing lock instead of locking on itself.
            constructor = setClass.getDeclaredConstructor(setParameterTypes);
        } catch (NoSuchMethodException ignored) {
            constructor = null;
        }
        f = constructor;
        if (constructor != null) {
            constructor.setAccessible(true);
        }
        Constructor collectionConstructor = null;
        Class<?>[] collectionParameterTypes = {java.util.Collection.class, Object.class};
        try {
            // A (Collection, Object) constructor, used by a_2.values so the values view shares the
            // map's lock.
            collectionConstructor = a_5.getDeclaredConstructor(collectionParameterTypes);
        } catch (NoSuchMethodException ignored) {
        }
        e = collectionConstructor;
        if (collectionConstructor != null) {
            collectionConstructor.setAccessible(true);
        }
    }

    /**
     * removeIf on the backing collection while holding the wrapper's mutex, so it is atomic with
     * respect to the wrapper's own methods.
     */
    static boolean d(java.util.Collection collection, Predicate predicate) {
        Field field = c;
        if (field != null) {
            try {
                synchronized (field.get(collection)) {
                    try {
                        java.util.Collection backing = (java.util.Collection) d.get(collection);
                        // The desugared Collection's removeIf is used when the backing collection
                        // implements it; otherwise the default implementation is applied.
                        return backing instanceof Collection ? ((Collection) backing).removeIf(predicate) : Collection$_CC.$default$removeIf(backing, predicate);
                    } catch (IllegalAccessException ex) {
                        // After setAccessible, an access failure is not expected, so it is
                        // rethrown as an Error rather than a checked exception.
                        throw new Error("Runtime illegal access in synchronized collection removeIf.", ex);
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection removeIf.", ex);
            }
        } else {
            try {
                java.util.Collection backing = (java.util.Collection) d.get(collection);
                return backing instanceof Collection ? ((Collection) backing).removeIf(predicate) : Collection$_CC.$default$removeIf(backing, predicate);
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection removeIf fall-back.", ex);
            }
        }
    }

    /**
     * replaceAll on the backing list under the wrapper's mutex, with the same fallbacks as d.
     */
    static void e(java.util.List list, UnaryOperator unaryOperator) {
        Field field = c;
        if (field != null) {
            try {
                synchronized (field.get(list)) {
                    try {
                        java.util.List backing = (java.util.List) d.get(list);
                        if (backing instanceof List) {
                            ((List) backing).replaceAll(unaryOperator);
                        } else {
                            List$_CC.$default$replaceAll(backing, unaryOperator);
                        }
                    } catch (IllegalAccessException ex) {
                        throw new Error("Runtime illegal access in synchronized list replaceAll.", ex);
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized list replaceAll.", ex);
            }
        } else {
            try {
                java.util.List backing = (java.util.List) d.get(list);
                if (backing instanceof List) {
                    ((List) backing).replaceAll(unaryOperator);
                } else {
                    List$_CC.$default$replaceAll(backing, unaryOperator);
                }
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized list replaceAll fall-back.", ex);
            }
        }
    }

    private DesugarCollections() {
    }

    /**
     * The backing collection is passed to Collection$_EL.a under the wrapper's mutex, so no other
     * thread changes it mid-iteration.
     */
    public static void c(Iterable iterable, Consumer consumer) {
        Field field = c;
        if (field != null) {
            try {
                synchronized (field.get(iterable)) {
                    try {
                        Collection$_EL.a((java.util.Collection) d.get(iterable), consumer);
                    } catch (IllegalAccessException ex) {
                        throw new Error("Runtime illegal access in synchronized collection forEach.", ex);
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection forEach.", ex);
            }
        } else {
            try {
                Collection$_EL.a((java.util.Collection) d.get(iterable), consumer);
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection forEach fall-back.", ex);
            }
        }
    }

    /**
     * Same locking pattern as d, with the backing list passed to k.A.
     */
    static void f(java.util.List list, java.util.Comparator comparator) {
        Field field = c;
        if (field != null) {
            try {
                synchronized (field.get(list)) {
                    try {
                        k.A((java.util.List) d.get(list), comparator);
                    } catch (IllegalAccessException ex) {
                        throw new Error("Runtime illegal access in synchronized list sort.", ex);
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized list sort.", ex);
            }
        } else {
            try {
                k.A((java.util.List) d.get(list), comparator);
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection sort fall-back.", ex);
            }
        }
    }

    /**
     * The returned map locks on itself; a caller that iterates its views must synchronize on the
     * returned map.
     */
    public static java.util.Map synchronizedMap(java.util.Map map) {
        return new a_2<>(map);
    }

    /** Synchronized map that also implements the desugared map interface */
    private static class a_2<K, V> implements java.util.Map<K, V>, Serializable, Map {
        /**
         * The key, entry and values views are created lazily under the lock and cached, so
         * repeated calls return the same view.
         */
        private transient java.util.Set c;
        private transient java.util.Set d;
        private transient java.util.Collection e;
        private final java.util.Map a_5;
        final Object b;

        a_2(java.util.Map map) {
            // getClass throws NullPointerException on a null map, so a null is rejected here.
            map.getClass();
            this.a_5 = map;
            // The lock is the wrapper itself, so external synchronized blocks on the map exclude
            // every method below.
            this.b = this;
        }

        /**
         * Wraps a view so it shares lock obj. Without the reflective constructor,
         * Collections.synchronizedSet locks on the new set instead, and the view no longer
         * excludes map operations.
         */
        private java.util.Set a(java.util.Set set, Object obj) {
            if (DesugarCollections.f == null) {
                return Collections.synchronizedSet(set);
            }
            try {
                return (java.util.Set) DesugarCollections.f.newInstance(set, obj);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                throw new Error("Unable to instantiate a synchronized list.", ex);
            }
        }

        @Override // java.util.Map
        public void clear() {
            synchronized (this.b) {
                this.a_5.clear();
            }
        }

        @Override // java.util.Map
        public boolean containsKey(Object obj) {
            boolean containsKey;
            synchronized (this.b) {
                containsKey = this.a_5.containsKey(obj);
            }
            return containsKey;
        }

        @Override // java.util.Map
        public boolean containsValue(Object obj) {
            boolean containsValue;
            synchronized (this.b) {
                containsValue = this.a_5.containsValue(obj);
            }
            return containsValue;
        }

        @Override // java.util.Map
        public java.util.Set entrySet() {
            java.util.Set set;
            synchronized (this.b) {
                // Built once under b, so every caller gets the same entry view locked on the same
                // monitor.
                if (this.d == null) {
                    this.d = a(this.a_5.entrySet(), this.b);
                }
                set = this.d;
            }
            return set;
        }

        @Override // java.util.Map
        public boolean equals(Object obj) {
            boolean equals;
            // A map is always equal to itself, so the lock is skipped for this case.
            if (this == obj) {
                return true;
            }
            synchronized (this.b) {
                equals = this.a_5.equals(obj);
            }
            return equals;
        }

        @Override // java.util.Map
        public V get(Object obj) {
            V v;
            synchronized (this.b) {
                v = (V)this.a_5.get(obj);
            }
            return v;
        }

        @Override // java.util.Map
        public int hashCode() {
            int hashCode;
            synchronized (this.b) {
                hashCode = this.a_5.hashCode();
            }
            return hashCode;
        }

        @Override // java.util.Map
        public boolean isEmpty() {
            boolean isEmpty;
            synchronized (this.b) {
                isEmpty = this.a_5.isEmpty();
            }
            return isEmpty;
        }

        @Override // java.util.Map
        public java.util.Set keySet() {
            java.util.Set set;
            synchronized (this.b) {
                if (this.c == null) {
                    this.c = a(this.a_5.keySet(), this.b);
                }
                set = this.c;
            }
            return set;
        }

        @Override // java.util.Map
        public V put(K key, V v) {
            V previous;
            synchronized (this.b) {
                previous = (V)this.a_5.put(key, v);
            }
            return previous;
        }

        @Override // java.util.Map
        public void putAll(java.util.Map map) {
            synchronized (this.b) {
                this.a_5.putAll(map);
            }
        }

        @Override // java.util.Map
        public V remove(Object obj) {
            V remove;
            synchronized (this.b) {
                remove = (V)this.a_5.remove(obj);
            }
            return remove;
        }

        @Override // java.util.Map
        public int size() {
            int size;
            synchronized (this.b) {
                size = this.a_5.size();
            }
            return size;
        }

        @Override // java.util.Map
        public String toString() {
            String obj;
            synchronized (this.b) {
                obj = this.a_5.toString();
            }
            return obj;
        }

        @Override // java.util.Map
        public java.util.Collection values() {
            java.util.Collection collection;
            Object[] arguments;
            synchronized (this.b) {
                if (this.e == null) {
                    java.util.Collection values = this.a_5.values();
                    Object obj = this.b;
                    // The values view shares lock b when the reflective constructor exists;
                    // otherwise it falls back to a wrapper locking on itself.
                    if (DesugarCollections.e != null) {
                        try {
                            arguments = new Object[]{values, obj};
                            collection = (java.util.Collection) DesugarCollections.e.newInstance(arguments);
                        } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                            throw new Error("Unable to instantiate a synchronized list.", ex);
                        }
                    } else {
                        collection = Collections.synchronizedCollection(values);
                    }
                    this.e = collection;
                }
                collection = this.e;
            }
            return collection;
        }

        @Override // j$.util.Map
        public V compute(Object obj, j$.util.function.BiFunction biFunction) {
            V result;
            synchronized (this.b) {
                // The function runs while b is held, so other threads block until it returns; the
                // lock is reentrant, so calling this map from the function does not deadlock.
                result = (V)k.g(this.a_5, obj, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public V computeIfAbsent(Object obj, j$.util.function.Function function) {
            V result;
            synchronized (this.b) {
                result = (V)k.h(this.a_5, obj, function);
            }
            return result;
        }

        @Override // j$.util.Map
        public V computeIfPresent(Object obj, j$.util.function.BiFunction biFunction) {
            V result;
            synchronized (this.b) {
                result = (V)k.i(this.a_5, obj, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public void forEach(j$.util.function.BiConsumer biConsumer) {
            synchronized (this.b) {
                k.s(this.a_5, biConsumer);
            }
        }

        @Override // j$.util.Map
        public V getOrDefault(Object obj, Object v) {
            V result;
            synchronized (this.b) {
                result = (V)k.t(this.a_5, obj, v);
            }
            return result;
        }

        @Override // java.util.Map
        public void forEach(BiConsumer biConsumer) {
            // The java.util consumer is adapted by a.t.b and passed to the j$ overload, which
            // takes the lock.
            this.forEach(a.t.b(biConsumer));
        }

        @Override // j$.util.Map
        public V merge(Object obj, Object v, j$.util.function.BiFunction biFunction) {
            V result;
            synchronized (this.b) {
                result = (V)k.u(this.a_5, obj, v, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public V putIfAbsent(Object obj, Object v) {
            V previous;
            synchronized (this.b) {
                previous = (V)k.v(this.a_5, obj, v);
            }
            return previous;
        }

        @Override // j$.util.Map
        public boolean remove(Object obj, Object v) {
            boolean result;
            synchronized (this.b) {
                result = k.w(this.a_5, obj, v);
            }
            return result;
        }

        @Override // j$.util.Map
        public V replace(Object obj, Object v) {
            V result;
            synchronized (this.b) {
                result = (V)k.x(this.a_5, obj, v);
            }
            return result;
        }

        @Override // java.util.Map
        public V compute(Object obj, BiFunction biFunction) {
            // Adapted by a.v.a and passed to the j$ overload, which holds the lock for the whole
            // operation.
            return (V)this.compute(obj, a.v.a(biFunction));
        }

        @Override // java.util.Map
        public V computeIfAbsent(Object obj, Function function) {
            // Adapted by P.a and passed to the j$ overload, which holds the lock.
            return (V)this.computeIfAbsent(obj, P.a(function));
        }

        @Override // java.util.Map
        public V computeIfPresent(Object obj, BiFunction biFunction) {
            return (V)this.computeIfPresent(obj, a.v.a(biFunction));
        }

        @Override // java.util.Map
        public V merge(Object obj, Object v, BiFunction biFunction) {
            return (V)this.merge(obj, v, a.v.a(biFunction));
        }

        @Override // java.util.Map
        public boolean replace(Object obj, Object oldValue, Object newValue) {
            boolean result;
            synchronized (this.b) {
                result = k.y(this.a_5, obj, oldValue, newValue);
            }
            return result;
        }

        @Override // java.util.Map
        public void replaceAll(BiFunction biFunction) {
            // Adapted by a.v.a and passed to the j$ overload, which takes the lock.
            this.replaceAll(a.v.a(biFunction));
        }

        @Override // j$.util.Map
        public void replaceAll(j$.util.function.BiFunction biFunction) {
            synchronized (this.b) {
                k.z(this.a_5, biFunction);
            }
        }
    }
}
