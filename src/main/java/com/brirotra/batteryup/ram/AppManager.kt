/*
 * Lists launcher apps by package name and narrows them to games or to a fixed set of social apps.
 * It also looks up app labels, kills background processes and reads device RAM. Each list method
 * returns an RxJava Single, and the package query runs only when it is subscribed. getAppList and
 * getGamesList use queryIntentActivitiesRx, which turns a failed query into an empty list.
 */
package com.brirotra.batteryup.ram

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import io.reactivex.Single

class AppManager(
    private val context: Context
) {

    private val activityManager: ActivityManager by lazy {
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    private val packageManger: PackageManager by lazy {
        context.packageManager
    }

    /**
     * Matches activities shown in the launcher. A package with several launcher activities appears
     * once per activity, so a list can hold duplicates.
     */
    private val mainIntent: Intent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)

    fun getAppList(): Single<List<String>> {
        return packageManger.queryIntentActivitiesRx(mainIntent).map { it.filterNotNull() }
    }

    fun getGamesList(): Single<List<String>> {
        // isGame calls getApplicationInfo, which throws for an unknown package. The throw happens
        // inside this map, after the error fallback, so the Single fails instead of skipping that
        // package.
        return packageManger.queryIntentActivitiesRx(mainIntent).map { packages ->
            packages
                .filterNotNull()
                .filter { pkgName ->
                    isGame(pkgName)
                }
        }

    }

    fun getSocialList(): Single<List<String>> {
        // This method queries directly rather than through queryIntentActivitiesRx, so a failed
        // query makes the Single error instead of emitting an empty list.
        return Single.fromCallable {
            packageManger.queryIntentActivities(mainIntent, 0)
                .map { it.activityInfo.packageName}
                .filterNotNull()
                .filter { pkgName ->
                    isSocial(pkgName)
                }
        }
    }

    fun killApp(packageName: String) {
        try {
            // Failures are swallowed, for example a SecurityException when the kill permission is
            // missing, so a kill that did nothing looks the same to callers as one that worked.
            activityManager.killBackgroundProcesses(packageName)
        } catch (e: Exception) {
            // do nothing
        }
    }

    fun getRamMb(): Pair<Float, Float>{
        val memInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memInfo)
        // Integer division turns bytes into whole mebibytes before the Float conversion, so
        // 3,221,225,472 bytes gives 3072. The pair holds available RAM first and total second.
        val availMb: Long = memInfo.availMem / 1048576
        val totalMb: Long = memInfo.totalMem / 1048576
        return Pair(availMb.toFloat(), totalMb.toFloat())
    }

    fun getAppName(packageId: String): String? {
        // An unknown package makes getApplicationInfo throw, so the method returns null.
        val appInfo: ApplicationInfo? = try {
            packageManger.getApplicationInfo(packageId, 0)
        } catch (e: Exception) {
            null
        }

        return if (appInfo != null) {
            packageManger.getApplicationLabel(appInfo).toString()
        } else {
            null
        }
    }

    private fun isGame(packageName: String): Boolean {
        val appInfo = packageManger.getApplicationInfo(packageName, 0)
        return isGame(appInfo)
    }

    private fun isSocial(packageName: String): Boolean {
        return SOCIAL_APPS.contains(packageName)
    }

    @Suppress("DEPRECATION")
    private fun isGame(appInfo: ApplicationInfo): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appInfo.category == ApplicationInfo.CATEGORY_GAME || appInfo.flags and ApplicationInfo.FLAG_IS_GAME == ApplicationInfo.FLAG_IS_GAME
        } else {
            appInfo.flags and ApplicationInfo.FLAG_IS_GAME == ApplicationInfo.FLAG_IS_GAME
        }
    }

    companion object {
        private val SOCIAL_APPS = listOf(
            "com.facebook.katana",
            "com.whatsapp",
            "com.instagram.android",
            "com.viber.voip",
            "org.telegram.messenger",
            "com.zhiliaoapp.musically",
            "com.google.android.youtube",
            "com.snapchat.android",
            "com.twitter.android",
            "com.vkontakte.android"
        )
    }
}
