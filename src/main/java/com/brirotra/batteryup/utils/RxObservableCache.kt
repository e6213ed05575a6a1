/*
 * String-keyed store of Observables backed by a ConcurrentHashMap, so callers on different threads
 * can put, test, fetch and clear entries.
 */
package com.brirotra.batteryup.utils

import io.reactivex.Observable
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNCHECKED_CAST")
class RxObservableCache {

    private val observableCache: ConcurrentHashMap<String, Observable<*>> = ConcurrentHashMap()

    fun put(key: String, observable: Observable<*>?) {
        // ConcurrentHashMap rejects null values, so passing null removes the key instead.
        if (observable != null)
            observableCache[key] = observable
        else observableCache.remove(key)
    }

    fun contains(key: String): Boolean {
        return observableCache.containsKey(key)
    }

    fun clear() {
        observableCache.clear()
    }

    fun <T : Any?> get(key: String): Observable<T>? {
        // Because of erasure, as? only checks that the value is an Observable; a wrong T surfaces
        // later as a ClassCastException when items are used.
        return observableCache[key] as? Observable<T>
    }
}
