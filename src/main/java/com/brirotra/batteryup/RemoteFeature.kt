/*
 * Closed set of feature flags that remote config can turn on; callers test membership, as
 * LocaleHelper does with EnableAllLanguages.
 */
package com.brirotra.batteryup

sealed class RemoteFeature {
    object AppOpen : RemoteFeature()
    object DisableStartInter : RemoteFeature()
    object EnableSparseInter : RemoteFeature()
    object EnableBottomBanner : RemoteFeature()
    object EnableAllLanguages : RemoteFeature()
    object EnableFilePermissions11 : RemoteFeature()
    object DisableAppOpenStart : RemoteFeature()
}
