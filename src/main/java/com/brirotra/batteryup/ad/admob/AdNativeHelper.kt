package com.brirotra.batteryup.ad.admob

/**
 * A native ad helper; AdvModule keeps them in a map that nothing fills.
 */
interface AdNativeHelper
