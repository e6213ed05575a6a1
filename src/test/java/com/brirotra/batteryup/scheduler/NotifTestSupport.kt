package com.brirotra.batteryup.scheduler

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.brirotra.batteryup.App
import com.brirotra.batteryup.idleMainUntil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.io.File

/** Waits for the start's config fetch (no file: the default config). */
fun awaitRcInit() {
    var done = false
    App.instance.rcinit.subscribe { done = true }
    idleMainUntil { done }
}

/** Lets work already under way (scans on io threads) land on the main looper. */
fun settle() {
    Thread.sleep(300)
    idleMainUntil { true }
}

/** Serves [json] (the "frc_223" object) through the Firebase RC stand-in's file and applies it. */
fun remoteConfig(json: String) {
    val app = App.instance
    awaitRcInit()
    var done = false
    val file = File.createTempFile("frc", ".json").apply { deleteOnExit() }
    file.writeText("""{"frc_223": {"serverKey": "frc_223", "configName": "test", $json}}""")
    System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.path)
    app.rc.initializeAsync().subscribe { done = true }
    idleMainUntil { done }
    // The stand-in is one per JVM: later tests start from no config again.
    System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
    FirebaseRemoteConfig.getInstance().reset()
}

/** The pending alarms whose broadcast goes to [receiver]. */
fun alarmsFor(receiver: Class<*>): List<ScheduledAlarm> {
    val am = App.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return shadowOf(am).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
}

fun notificationManager() = App.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** The activity intent a notification's tap sends. */
fun tapIntent(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

/** The texts that [views] shows once drawn. */
fun remoteTexts(views: RemoteViews): List<String> = viewTexts(views.apply(App.instance, FrameLayout(App.instance)))

fun viewTexts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
    else -> listOf()
}
