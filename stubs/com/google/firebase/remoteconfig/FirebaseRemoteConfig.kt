// Stand-in for Firebase Remote Config (firebase-config is not served here). Its server is a local
// file: fetchAndActivate reads the JSON object in the file that the system property "frc.file"
// names and activates its values (a nested object or array is kept as its JSON text). Without the
// property or a readable JSON file the fetch fails, as it does offline, and the active values stay.
// Every fetch reads the file: the minimum fetch interval is not applied.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfig private constructor() {

    @Volatile
    private var activeValues = mapOf<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun reset(): Task<Void> {
        activeValues = mapOf()
        return Tasks.forResult(null)
    }

    /**
     * The task's result is true when the fetched values differ from the active ones.
     */
    fun fetchAndActivate(): Task<Boolean> {
        // The file is read on the calling thread and the returned task is already complete, unlike
        // Firebase, whose fetch runs in the background and completes later.
        val fetched = try {
            val json = JSONObject(File(System.getProperty(FILE_PROPERTY)!!).readText())
            json.keys().asSequence().associateWith { json.get(it).toString() }
        } catch (e: Exception) {
            Log.w(TAG, "fetch from $FILE_PROPERTY=${System.getProperty(FILE_PROPERTY)} failed", e)
            return Tasks.forException(e)
        }
        val changed = fetched != activeValues
        activeValues = fetched
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = activeValues[key] ?: ""

    companion object {
        const val FILE_PROPERTY = "frc.file"
        private const val TAG = "FirebaseRemoteConfig"

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
