/*
 * Closed set of singleton feature keys, so a when over Feature can cover every case without an
 * else branch.
 */
package com.brirotra.batteryup

sealed class Feature {
    object ProgressWidget : Feature()
    object CleanSocials : Feature()
    object ControlPanelV1 : Feature()
    object ControlPanelV2 : Feature()

    object NewOptimizationPush : Feature()
    object DontShowResultButton : Feature()
    object Tenjin : Feature()
    object Adjust : Feature()
}
