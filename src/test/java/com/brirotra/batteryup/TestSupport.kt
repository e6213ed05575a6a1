package com.brirotra.batteryup

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brirotra.batteryup.rc.RemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/** The App of the running test. */
val app: App get() = App.instance

/**
 * Lets background work land on the main looper, running the looper's clock on (animations, delays),
 * until [done] holds; fails if it does not within 15 s.
 */
fun idleMainUntil(done: () -> Boolean) {
    // The 15 s deadline is wall-clock time. Each round advances the looper 50 ms and sleeps 10 ms
    // so background threads can post, so there are at most about 1500 rounds.
    val end = System.currentTimeMillis() + 15_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
    // A final idle runs work posted during the last round before the condition is checked one more
    // time.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("condition not reached", done())
}

/** Waits for the start's config fetch (no file: the default config). */
fun awaitRcInit() {
    var done = false
    app.rcinit.subscribe { done = true }
    idleMainUntil { done }
}

/**
 * After the start's own fetch, serves [config] (null: no file) as the remote config "frc_223" from
 * the Firebase RC stand-in's file and runs [rc]'s initializeAsync to its end. The stand-in is one
 * per JVM, so its file and values are cleared afterwards: the next test's App starts from none.
 */
fun serveConfig(config: String?, rc: RemoteConfig = app.rc): RemoteConfig {
    awaitRcInit()
    // A temp file is created even for a null config, and it is always deleted in the finally
    // block.
    val file = File.createTempFile("frc", ".json")
    try {
        if (config != null) {
            file.writeText(JSONObject().put("frc_223", config).toString())
            System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.path)
        }
        var done = false
        rc.initializeAsync().subscribe { done = true }
        idleMainUntil { done }
    } finally {
        // The cleanup runs even if the wait fails, so the next test never sees this file or these
        // values.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
        FirebaseRemoteConfig.getInstance().reset()
        file.delete()
    }
    return rc
}

/** Serves a config of the app's own server key with [fields]. */
fun serveFields(vararg fields: Pair<String, Any>) {
    // The given fields come after the defaults in the map sum and replace keys of the same name;
    // for example, "serverKey" to "other" overrides frc_223.
    serveConfig(JSONObject(mapOf("serverKey" to "frc_223", "configName" to "test") + fields).toString())
}

/** The texts of the visible TextViews (buttons included) in [view]'s tree, in layout order. */
fun viewTexts(view: View): List<String> = when {
    // A view that is not VISIBLE drops its whole subtree. Blank texts are skipped, and children
    // are visited in index order.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The texts of the visible TextViews on an activity's screen, in layout order. */
fun screenTexts(activity: Activity): List<String> = viewTexts(activity.window.decorView)

/** The activities started since the last call. */
fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

/** Class names of the activities started since the last call. */
fun startedNames(): List<String> = started().map { it.component!!.className }

/** The analytics event ids sent so far. */
fun analyticsIds() = ShadowLog.getLogs().filter { it.tag == "<ANALYTICS>" }.map { it.msg.substringBefore(" + ") }

/** Installs [pkg] as a launcher app; [info] fills in its ApplicationInfo. */
fun installLauncherApp(pkg: String, info: ApplicationInfo.() -> Unit = {}) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        // info runs after packageName is set, so it can change any field, including that one.
        applicationInfo = ApplicationInfo().apply { packageName = pkg; info() }
    })
    // Registering a MAIN/LAUNCHER resolve entry makes launcher queries return this package, with
    // activity "$pkg.Main".
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
}
