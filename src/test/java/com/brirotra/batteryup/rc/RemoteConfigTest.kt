/*
 * Checks how RemoteConfig turns a served JSON file into the app's config and feature set. A
 * complete file maps onto enums, ranges and flags; a missing, unreadable or incomplete file falls
 * back to one default config; a valid file with absent fields gives each field its own default;
 * and remote features apply only when serverKey equals the key the RemoteConfig was built with.
 * The one-argument serveConfig call is followed by reads from app.rc, while load builds a fresh
 * RemoteConfig for each case.
 */
package com.brirotra.batteryup.rc

import android.util.Range
import com.brirotra.batteryup.RemoteFeature
import com.brirotra.batteryup.app
import com.brirotra.batteryup.serveConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The Firebase Remote Config stand-in reads the file named by frc.file; the app reads key frc_223. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    /** Serves [config] (null: no file) and fetches it through a RemoteConfig of its own. */
    private fun load(config: String?) = serveConfig(config, RemoteConfig(app.analytic, "frc_223"))

    @Test
    fun appConfigFollowsTheServedFile() {
        // automaticWidget is an integer code: 1 gives SIX_STATES here, 2 gives ONE_STATE below,
        // and no field gives DISABLED.
        serveConfig("""{"serverKey":"frc_223","configName":"summer","appOpen":true,"firstScanType":"THREE_STEPS_FIRST_SESSION",
            "automaticWidget":1,"notificationsRotation":"VALUABLE","notificationsPeriods":[{"start":60,"end":120}],
            "notifPermRequestPeriod":3,"euPolicy":false,"showNextSteps":2}""")
        val config = app.rc.getConfig()
        assertEquals("summer", config.configName)
        assertEquals(FirstScanType.THREE_STEPS_FIRST_SESSION, config.firstScanType)
        assertEquals(WidgetType.SIX_STATES, config.automaticWidget)
        assertEquals(NotificationsRotation.VALUABLE, config.notificationsRotation)
        // Each period object becomes a Range over start and end, the same minutes-of-day form the
        // notification scheduler uses.
        assertEquals(listOf(Range(60, 120)), config.notificationsPeriods)
        assertEquals(3L, config.notifPermRequestPeriod)
        assertEquals(false, config.enableEUPolicy)
        assertEquals(2, config.showNextSteps)
        assertTrue(app.rc.getRemoteFeatures().contains(RemoteFeature.AppOpen))
        // Applying the config reports its name as an analytics event, which shows up in the log
        // under that tag.
        assertTrue(ShadowLog.getLogsForTag("AppMetrica").any { it.msg.startsWith("reportEvent remote_config_name {name=summer") })
    }

    @Test
    fun missingBrokenOrIncompleteConfigGivesTheDefault() {
        // The four cases are no file, malformed JSON, a file without serverKey and a file without
        // configName; each yields the same default config.
        for (served in listOf(null, "{not json", """{"configName":"a"}""", """{"serverKey":"frc_223"}""")) {
            val config = load(served).getConfig()
            assertEquals("default", config.configName)
            assertEquals(WidgetType.ONE_STATE, config.automaticWidget)
            assertEquals(FirstScanType.ONE_STEP, config.firstScanType)
            // These whole-config defaults differ from the per-field ones: a valid file lacking
            // automaticWidget gets DISABLED, not ONE_STATE.
            assertEquals(1L, config.notifPermRequestPeriod)
            assertEquals(false, config.showContinueButton)
            assertEquals(true, config.disableBackForScan)
        }
    }

    @Test
    fun absentFieldsTakeTheirOwnDefaults() {
        // The serverKey "k" differs from frc_223 yet the fields still load, so only features
        // depend on the key; a period of 0 is read as no period at all.
        val bare = load("""{"serverKey":"k","configName":"bare","notifPermRequestPeriod":0}""").getConfig()
        assertEquals(WidgetType.DISABLED, bare.automaticWidget)
        assertEquals(FirstScanType.THREE_STEPS, bare.firstScanType)
        assertEquals(NotificationsRotation.ONE_BY_ONE, bare.notificationsRotation)
        // The default periods are minutes of the day, 720–840 and 1140–1260, that is 12:00–14:00
        // and 19:00–21:00.
        assertEquals(listOf(Range(720, 840), Range(1140, 1260)), bare.notificationsPeriods)
        assertNull(bare.notifPermRequestPeriod)
        assertNull(bare.notifPermRequestStart)
        assertEquals(true, bare.enableEUPolicy)
        assertEquals(true, bare.showContinueButton)
        assertEquals(true, bare.enableFilePermissions11)
        assertEquals(false, bare.disableBackForScan)

        val mapped = load("""{"serverKey":"k","configName":"m","automaticWidget":2,"firstScanType":"ONE_STEP_FIRST_SESSION",
            "notificationsRotation":"VALUABLE_AND_RANDOM"}""").getConfig()
        assertEquals(WidgetType.ONE_STATE, mapped.automaticWidget)
        assertEquals(FirstScanType.ONE_STEP_FIRST_SESSION, mapped.firstScanType)
        assertEquals(NotificationsRotation.VALUABLE_AND_RANDOM, mapped.notificationsRotation)
    }

    @Test
    fun remoteFeaturesNeedTheOwnServerKey() {
        // Spliced into each JSON object below; enableFilePermissions11 false is what keeps
        // EnableFilePermissions11 out of the first set.
        val all = """"appOpen":true,"disableStartInter":true,"enableSparseInter":true,"enableBottomBanner":true,
            "enableFilePermissions11":false,"disableAppOpenOnFirstStart":true"""
        // EnableAllLanguages is present though no field names it, so it comes with a matching key
        // by default.
        assertEquals(
            setOf(RemoteFeature.AppOpen, RemoteFeature.DisableStartInter, RemoteFeature.EnableSparseInter,
                RemoteFeature.EnableBottomBanner, RemoteFeature.EnableAllLanguages, RemoteFeature.DisableAppOpenStart),
            load("""{"serverKey":"frc_223","configName":"c",$all}""").getRemoteFeatures()
        )
        // With a foreign key not even the default EnableAllLanguages is granted.
        assertEquals(setOf<RemoteFeature>(), load("""{"serverKey":"other","configName":"c",$all}""").getRemoteFeatures())
        // With no file at all the defaults EnableAllLanguages and EnableFilePermissions11 apply.
        assertEquals(
            setOf(RemoteFeature.EnableAllLanguages, RemoteFeature.EnableFilePermissions11),
            load(null).getRemoteFeatures()
        )
    }
}
