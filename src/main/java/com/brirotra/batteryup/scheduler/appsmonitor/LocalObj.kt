/*
 * Stores one object as Gson JSON under a key, backed by an in-memory buffer and a BehaviorSubject
 * for subscribers. save sets the buffer and writes the string; load prefers the buffer, then
 * parses the stored string.
 */
package com.brirotra.batteryup.scheduler.appsmonitor

import android.content.SharedPreferences

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class LocalObj<T>(
    private val name: String,
    private val gson: Gson,
    private val clazz: Class<T>,
    private val sharedPreferences: SharedPreferences
) {
    /**
     * Created on first use and seeded with the current value, so a new subscriber gets it at once.
     */
    internal val behaviorSubject: BehaviorSubject<T> by lazy {
        BehaviorSubject.create<T>().apply {
            load()?.let(this::onNext)
        }
    }

    private var buffer: T? = null
    private val editor: SharedPreferences.Editor by lazy { sharedPreferences.edit() }

    private val listener: SharedPreferences.OnSharedPreferenceChangeListener by lazy {
        object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(
                sharedPreferences: SharedPreferences?,
                key: String?
            ) {
                // Fires for a change to any key in this preferences file, not just name; once
                // saved, load returns the buffer.
                load()?.let(behaviorSubject::onNext)
            }
        }
    }

    init {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }


    fun save(value: T) {
        buffer = value
        val s = gson.toJson(value)
        editor.putString(name, s)
        // apply writes to disk asynchronously, so save returns before the write finishes.
        editor.apply()
    }

    fun load(): T? {
        if (buffer != null) return buffer
        val string = sharedPreferences.getString(name, null)
        return string?.let {
            try {
                gson.fromJson(string, clazz)
            } catch (ex: Throwable) {
                // Unparsable JSON is removed so later loads return null instead of failing again.
                editor.remove(name).apply()
                null
            }
        }
    }

    fun updates(): Observable<T> = behaviorSubject
}
