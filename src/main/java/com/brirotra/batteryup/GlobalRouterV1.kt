/*
 * Carries out every route by starting an intent from the single activity it wraps, so a router
 * belongs to one screen and only finish acts on that activity itself. Screen routes go through
 * each target's own intent factory. The two home screens also get flags that reuse an instance
 * already in the task.
 */
package com.brirotra.batteryup

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import com.brirotra.batteryup.screens.OptionsActivity
import com.brirotra.batteryup.screens.PermissionsActivity
import com.brirotra.batteryup.screens.StartActivity
import com.brirotra.batteryup.screens.files.FilesProcessType
import com.brirotra.batteryup.screens.files.screens.ProcessFilesActivity

class GlobalRouterV1(private val activity: ComponentActivity) : GlobalRouter {

    override fun finish() {
        activity.finish()
    }

    /**
     * This app's details screen, where a blocked permission can still be granted.
     */
    override fun openAppSettings() {
        // The package URI built from activity.packageName points the details screen at this app.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }

    override fun openPolicyLink() {
        // The address comes from the policy_url string resource, and the view intent goes to
        // whichever app handles it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.policy_url))))
    }

    override fun gotoProcess(process: FilesProcessType) {
        activity.startActivity(ProcessFilesActivity.intent(activity, process))
    }

    override fun gotoPermissions() {
        activity.startActivity(PermissionsActivity.intent(activity))
    }

    /**
     * Start and options are the two home screens: an instance already in the task comes back to
     * the top, and the screens above it close.
     */
    override fun gotoOptions() {
        activity.startActivity(OptionsActivity.intent(activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    override fun gotoStart() {
        activity.startActivity(StartActivity.intent(activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }
}
