// Stand-in for Google UMP's ConsentRequestParameters (user-messaging-platform is not served here):
// the stand-in's answer does not depend on the parameters, so they are not kept.
package com.google.android.ump

class ConsentRequestParameters private constructor() {

    class Builder {
        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): Builder = this

        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}
