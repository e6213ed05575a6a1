// Stand-in for Google UMP's FormError (user-messaging-platform is not served here).
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
