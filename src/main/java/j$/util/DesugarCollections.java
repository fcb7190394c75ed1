/*
 * Gives lock-aware removeIf, replaceAll, forEach and list operations for the JDK's synchronized
 * collection wrappers, plus a synchronized Map wrapper that also implements j$.util.Map. The
 * static initializer looks up, by reflection, the wrapper's private mutex and c fields and the
 * (Set, Object) and (Collection, Object) constructors of the synchronized wrappers, making each
 * accessible or leaving it null. The static helpers read the wrapped collection out of a wrapper
 * and work on it while holding that wrapper's own mutex, so they exclude the wrapper's other
 * methods. SynchronizedMap guards every call with one mutex, itself, and builds its views through
 * the reflective constructors so that they share that lock.
 */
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
 * Not instantiable; everything is reached through static members.
 */
public class DesugarCollections {
    /**
     * The synchronized wrapper classes are not public, so the class is taken from a throwaway
     * instance; fields looked up on it also work on list wrappers, which extend it.
     */
    public static final Class a_5 = Collections.synchronizedCollection(new ArrayList()).getClass();
    /**
     * LinkedList is not RandomAccess, so this is the plain synchronized list wrapper class rather
     * than its random-access variant.
     */
    static final Class b = Collections.synchronizedList(new LinkedList()).getClass();
    /**
     * The wrapper's lock object, read per call from each wrapper instance.
     */
    private static final Field MUTEX_FIELD;
    /**
     * The wrapper's backing collection, read so an operation can run directly on it.
     */
    private static final Field COLLECTION_FIELD;
    /**
     * Lets a synchronized set wrapper be built around a caller-supplied lock.
     */
    private static final Constructor SET_CONSTRUCTOR;
    /**
     * Lets a synchronized collection wrapper be built around a caller-supplied lock.
     */
    private static final Constructor COLLECTION_CONSTRUCTOR;


    //  Reflective access to the internals of the JDK synchronized wrappers
    static {
        Field field;
        Constructor<?> constructor;
        Field collectionField = null;
        try {
            // If the mutex field is missing, MUTEX_FIELD stays null and the methods below run
            // without taking any lock.
            field = a_5.getDeclaredField("mutex");
        } catch (NoSuchFieldException ignored) {
            field = null;
        }
        MUTEX_FIELD = field;
        if (field != null) {
            // The field is private to the wrapper, so reading it needs accessibility switched on.
            field.setAccessible(true);
        }
        try {
            // The backing collection field is named c in the wrapper; the lookup leaves the
            // variable null when the field is not found.
            collectionField = a_5.getDeclaredField("c");
        } catch (NoSuchFieldException ignored) {
        }
        COLLECTION_FIELD = collectionField;
        if (collectionField != null) {
            collectionField.setAccessible(true);
        }
        // As with a_5, the set wrapper class comes from a throwaway instance.
        Class<?> setClass = Collections.synchronizedSet(new HashSet()).getClass();
        Class<?>[] setParameterTypes = {java.util.Set.class, Object.class};
        try {
            // The (Set, Object) signature is the one taking an explicit lock, used by
            // SynchronizedMap for its key and entry views.
            constructor = setClass.getDeclaredConstructor(setParameterTypes);
        } catch (NoSuchMethodException ignored) {
            constructor = null;
        }
        SET_CONSTRUCTOR = constructor;
        if (constructor != null) {
            constructor.setAccessible(true);
        }
        Constructor collectionConstructor = null;
        Class<?>[] collectionParameterTypes = {java.util.Collection.class, Object.class};
        try {
            // A (Collection, Object) constructor, used by SynchronizedMap.values so the values view
            // shares the map's lock.
            collectionConstructor = a_5.getDeclaredConstructor(collectionParameterTypes);
        } catch (NoSuchMethodException ignored) {
        }
        COLLECTION_CONSTRUCTOR = collectionConstructor;
        if (collectionConstructor != null) {
            collectionConstructor.setAccessible(true);
        }
    }

    /**
     * Runs removeIf on the collection behind a synchronized wrapper; a backing collection that
     * implements j$.util.Collection uses its own removeIf, any other uses the default in
     * Collection$_CC.
     */
    static boolean d(java.util.Collection collection, Predicate predicate) {
        Field field = MUTEX_FIELD;
        if (field != null) {
            try {
                // Locking the same object the wrapper locks keeps the whole removal atomic with
                // respect to the wrapper's own methods.
                synchronized (field.get(collection)) {
                    try {
                        java.util.Collection backing = (java.util.Collection) COLLECTION_FIELD.get(collection);
                        return backing instanceof Collection ? ((Collection) backing).removeIf(predicate) : Collection$_CC.$default$removeIf(backing, predicate);
                    } catch (IllegalAccessException ex) {
                        throw new Error("Runtime illegal access in synchronized collection removeIf.", ex);
                    }
                }
            } catch (IllegalAccessException ex) {
                // Reflective access failures are rethrown as Error, so callers need no checked
                // exception handling.
                throw new Error("Runtime illegal access in synchronized collection removeIf.", ex);
            }
        } else {
            try {
                java.util.Collection backing = (java.util.Collection) COLLECTION_FIELD.get(collection);
                return backing instanceof Collection ? ((Collection) backing).removeIf(predicate) : Collection$_CC.$default$removeIf(backing, predicate);
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection removeIf fall-back.", ex);
            }
        }
    }

    /**
     * Same shape as d for replaceAll on a synchronized list wrapper, reading the list through the
     * collection field inherited from a_5.
     */
    static void e(java.util.List list, UnaryOperator unaryOperator) {
        Field field = MUTEX_FIELD;
        if (field != null) {
            try {
                synchronized (field.get(list)) {
                    try {
                        java.util.List backing = (java.util.List) COLLECTION_FIELD.get(list);
                        // A backing list implementing j$.util.List uses its own replaceAll;
                        // otherwise the default in List$_CC does the work.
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
                java.util.List backing = (java.util.List) COLLECTION_FIELD.get(list);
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
     * Hands the wrapped collection and the consumer to Collection$_EL.a under the wrapper's mutex;
     * the argument must be a synchronized collection wrapper, since the field read and cast assume
     * one.
     */
    public static void c(Iterable iterable, Consumer consumer) {
        Field field = MUTEX_FIELD;
        if (field != null) {
            try {
                synchronized (field.get(iterable)) {
                    try {
                        // The consumer runs inside the lock, so it should not wait on other
                        // threads that need this collection.
                        Collection$_EL.a((java.util.Collection) COLLECTION_FIELD.get(iterable), consumer);
                    } catch (IllegalAccessException ex) {
                        throw new Error("Runtime illegal access in synchronized collection forEach.", ex);
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection forEach.", ex);
            }
        } else {
            try {
                Collection$_EL.a((java.util.Collection) COLLECTION_FIELD.get(iterable), consumer);
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection forEach fall-back.", ex);
            }
        }
    }

    /**
     * Hands the wrapped list and comparator to k.A while holding the wrapper's mutex, with the
     * same lock and fall-back shape as e.
     */
    static void f(java.util.List list, java.util.Comparator comparator) {
        Field field = MUTEX_FIELD;
        if (field != null) {
            try {
                synchronized (field.get(list)) {
                    try {
                        k.A((java.util.List) COLLECTION_FIELD.get(list), comparator);
                    } catch (IllegalAccessException ex) {
                        throw new Error("Runtime illegal access in synchronized list sort.", ex);
                    }
                }
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized list sort.", ex);
            }
        } else {
            try {
                k.A((java.util.List) COLLECTION_FIELD.get(list), comparator);
            } catch (IllegalAccessException ex) {
                throw new Error("Runtime illegal access in synchronized collection sort fall-back.", ex);
            }
        }
    }

    /**
     * Each call returns a new wrapper whose lock is the wrapper itself, so two wrappers of one map
     * do not exclude each other.
     */
    public static java.util.Map synchronizedMap(java.util.Map map) {
        return new SynchronizedMap<>(map);
    }

    /** Synchronized map that also implements the desugared map interface */
    private static class SynchronizedMap<K, V> implements java.util.Map<K, V>, Serializable, Map {
        /**
         * Views are created lazily and are transient, so after deserialization they are rebuilt on
         * first access.
         */
        private transient java.util.Set keySetView;
        private transient java.util.Set entrySetView;
        private transient java.util.Collection valuesView;
        /**
         * Every access to the backing map goes through mutex; reaching it directly would bypass
         * the lock.
         */
        private final java.util.Map map;
        /**
         * Because mutex is this, synchronizing on the wrapper from outside blocks all its methods,
         * which makes multi-step work such as iteration atomic.
         */
        final Object mutex;

        SynchronizedMap(java.util.Map map) {
            // getClass on null throws NullPointerException, so a null map fails here rather than
            // on first use.
            map.getClass();
            this.map = map;
            this.mutex = this;
        }

        /**
         * Wraps a view so it shares the given lock. Without the reflective constructor,
         * Collections.synchronizedSet locks on the new set instead, and the view no longer
         * excludes map operations.
         */
        private java.util.Set newSynchronizedSet(java.util.Set set, Object lock) {
            if (DesugarCollections.SET_CONSTRUCTOR == null) {
                return Collections.synchronizedSet(set);
            }
            try {
                // The resulting set's mutex is the map's lock, so for example keySet().remove(k)
                // and put run under one monitor.
                return (java.util.Set) DesugarCollections.SET_CONSTRUCTOR.newInstance(set, lock);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                throw new Error("Unable to instantiate a synchronized list.", ex);
            }
        }

        @Override // java.util.Map
        public void clear() {
            synchronized (this.mutex) {
                this.map.clear();
            }
        }

        @Override // java.util.Map
        public boolean containsKey(Object obj) {
            boolean containsKey;
            synchronized (this.mutex) {
                containsKey = this.map.containsKey(obj);
            }
            return containsKey;
        }

        @Override // java.util.Map
        public boolean containsValue(Object obj) {
            boolean containsValue;
            synchronized (this.mutex) {
                containsValue = this.map.containsValue(obj);
            }
            return containsValue;
        }

        @Override // java.util.Map
        public java.util.Set entrySet() {
            java.util.Set set;
            synchronized (this.mutex) {
                // Built once under mutex, so every caller gets the same entry view locked on the
                // same monitor.
                if (this.entrySetView == null) {
                    this.entrySetView = newSynchronizedSet(this.map.entrySet(), this.mutex);
                }
                set = this.entrySetView;
            }
            return set;
        }

        @Override // java.util.Map
        public boolean equals(Object obj) {
            boolean equals;
            // Comparing the wrapper with itself returns at once, without taking the lock.
            if (this == obj) {
                return true;
            }
            synchronized (this.mutex) {
                // The argument is compared against the backing map, so equality holds with any map
                // that has the same mappings.
                equals = this.map.equals(obj);
            }
            return equals;
        }

        @Override // java.util.Map
        public V get(Object obj) {
            V v;
            synchronized (this.mutex) {
                v = (V)this.map.get(obj);
            }
            return v;
        }

        @Override // java.util.Map
        public int hashCode() {
            int hashCode;
            synchronized (this.mutex) {
                hashCode = this.map.hashCode();
            }
            return hashCode;
        }

        @Override // java.util.Map
        public boolean isEmpty() {
            boolean isEmpty;
            synchronized (this.mutex) {
                isEmpty = this.map.isEmpty();
            }
            return isEmpty;
        }

        @Override // java.util.Map
        public java.util.Set keySet() {
            java.util.Set set;
            synchronized (this.mutex) {
                // Like the entry view, the key view is created once under mutex and then reused.
                if (this.keySetView == null) {
                    this.keySetView = newSynchronizedSet(this.map.keySet(), this.mutex);
                }
                set = this.keySetView;
            }
            return set;
        }

        @Override // java.util.Map
        public V put(K key, V v) {
            V previous;
            synchronized (this.mutex) {
                previous = (V)this.map.put(key, v);
            }
            return previous;
        }

        @Override // java.util.Map
        public void putAll(java.util.Map map) {
            synchronized (this.mutex) {
                this.map.putAll(map);
            }
        }

        @Override // java.util.Map
        public V remove(Object obj) {
            V remove;
            synchronized (this.mutex) {
                remove = (V)this.map.remove(obj);
            }
            return remove;
        }

        @Override // java.util.Map
        public int size() {
            int size;
            synchronized (this.mutex) {
                size = this.map.size();
            }
            return size;
        }

        @Override // java.util.Map
        public String toString() {
            String obj;
            synchronized (this.mutex) {
                obj = this.map.toString();
            }
            return obj;
        }

        @Override // java.util.Map
        public java.util.Collection values() {
            java.util.Collection collection;
            Object[] arguments;
            synchronized (this.mutex) {
                // The values view is created once and reused by later calls.
                if (this.valuesView == null) {
                    java.util.Collection values = this.map.values();
                    Object obj = this.mutex;
                    // The values view shares the mutex when the reflective constructor exists;
                    // otherwise it falls back to a wrapper locking on itself.
                    if (DesugarCollections.COLLECTION_CONSTRUCTOR != null) {
                        try {
                            arguments = new Object[]{values, obj};
                            // The constructor comes from a_5, giving a synchronized collection
                            // whose mutex is the map's lock.
                            collection = (java.util.Collection) DesugarCollections.COLLECTION_CONSTRUCTOR.newInstance(arguments);
                        } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                            throw new Error("Unable to instantiate a synchronized list.", ex);
                        }
                    } else {
                        // The fallback wrapper locks on itself, so its methods no longer exclude
                        // the map's.
                        collection = Collections.synchronizedCollection(values);
                    }
                    this.valuesView = collection;
                }
                collection = this.valuesView;
            }
            return collection;
        }

        @Override // j$.util.Map
        public V compute(Object obj, j$.util.function.BiFunction biFunction) {
            V result;
            synchronized (this.mutex) {
                // The function runs while mutex is held, so other threads block until it returns;
                // the lock is reentrant, so calling this map from the function does not deadlock.
                result = (V)k.g(this.map, obj, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public V computeIfAbsent(Object obj, j$.util.function.Function function) {
            V result;
            synchronized (this.mutex) {
                // Whatever k.h does with the function happens while mutex is held, as in compute.
                result = (V)k.h(this.map, obj, function);
            }
            return result;
        }

        @Override // j$.util.Map
        public V computeIfPresent(Object obj, j$.util.function.BiFunction biFunction) {
            V result;
            synchronized (this.mutex) {
                result = (V)k.i(this.map, obj, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public void forEach(j$.util.function.BiConsumer biConsumer) {
            synchronized (this.mutex) {
                // The consumer is handed over inside the lock, so the traversal cannot interleave
                // with writers.
                k.s(this.map, biConsumer);
            }
        }

        @Override // j$.util.Map
        public V getOrDefault(Object obj, Object v) {
            V result;
            synchronized (this.mutex) {
                result = (V)k.t(this.map, obj, v);
            }
            return result;
        }

        @Override // java.util.Map
        public void forEach(BiConsumer biConsumer) {
            // No lock is taken here; the argument passes through a.t.b and then on to forEach.
            this.forEach(a.t.b(biConsumer));
        }

        @Override // j$.util.Map
        public V merge(Object obj, Object v, j$.util.function.BiFunction biFunction) {
            V result;
            synchronized (this.mutex) {
                result = (V)k.u(this.map, obj, v, biFunction);
            }
            return result;
        }

        @Override // j$.util.Map
        public V putIfAbsent(Object obj, Object v) {
            V previous;
            synchronized (this.mutex) {
                // The check for a key and the insert run under one lock hold, so two threads
                // cannot both see the key absent.
                previous = (V)k.v(this.map, obj, v);
            }
            return previous;
        }

        @Override // j$.util.Map
        public boolean remove(Object obj, Object v) {
            boolean result;
            synchronized (this.mutex) {
                result = k.w(this.map, obj, v);
            }
            return result;
        }

        @Override // j$.util.Map
        public V replace(Object obj, Object v) {
            V result;
            synchronized (this.mutex) {
                result = (V)k.x(this.map, obj, v);
            }
            return result;
        }

        @Override // java.util.Map
        public V compute(Object obj, BiFunction biFunction) {
            // No lock is taken here; the function passes through a.v.a and then on to compute.
            return (V)this.compute(obj, a.v.a(biFunction));
        }

        @Override // java.util.Map
        public V computeIfAbsent(Object obj, Function function) {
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
            synchronized (this.mutex) {
                // The comparison with oldValue and the replacement both happen within one lock
                // hold.
                result = k.y(this.map, obj, oldValue, newValue);
            }
            return result;
        }

        @Override // java.util.Map
        public void replaceAll(BiFunction biFunction) {
            // No lock is taken here; the function passes through a.v.a and then on to replaceAll.
            this.replaceAll(a.v.a(biFunction));
        }

        @Override // j$.util.Map
        public void replaceAll(j$.util.function.BiFunction biFunction) {
            synchronized (this.mutex) {
                // Every entry is rewritten inside a single lock hold, so readers see either none
                // or all of the replacements.
                k.z(this.map, biFunction);
            }
        }
    }
}
