/*
 * Steps an app open ad passes through in AdmobAppOpenHelper, whose run reacts to load, show and
 * dismiss results by keeping the ad or reloading.
 */
package com.valvoria.comm.adv.appopen

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

sealed class AppOpenEvent {

    class Init: AppOpenEvent()
    class IsReloading: AppOpenEvent()
    class OnAdLoaded(
        val ad: AppOpenAd?
    ): AppOpenEvent()
    class OnAdFailedToLoad(
        val error: LoadAdError?
    ): AppOpenEvent()
    class OnAdFailedToShow(
        val error: AdError
    ): AppOpenEvent()
    class OnAdShowed: AppOpenEvent()
    class TryToShow: AppOpenEvent()
    class OnAdDismissed: AppOpenEvent()
    /**
     * AdmobAppOpenHelper.run lets FirstSession, IsReloading and TryToShow pass without acting.
     */
    class FirstSession: AppOpenEvent()
}
