/*
 * Ad formats; the Facebook wrapper turns one into the ad_type string of its impression event.
 */
package com.brirotra.batteryup.analytic.entities

enum class AdType {
    BANNER, INTERSTITIAL, REWARD_VIDEO, NATIVE
}
