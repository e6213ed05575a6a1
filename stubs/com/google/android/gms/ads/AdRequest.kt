// Stand-in for Google Mobile Ads' AdRequest (play-services-ads is served, but the ad service is not
// rebuilt: the real SDK needs Google Play services, an app id and the network): a request carries
// no targeting.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
