/*
 * Runs the User Messaging Platform consent flow as an Rx Observable. run checks the stored consent
 * first. Otherwise it refreshes the consent info, and loadForm then loads the form, which
 * handleForm shows only when consent is required. Each outcome is emitted as an EUPolicyState, and
 * every UMP error reaches subscribers through onError as an EUPolicyException. No path calls
 * onComplete, so subscribers receive states but never a completion signal.
 */
package com.brirotra.batteryup.ad

import android.app.Activity
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class EUPolicyWrapper(private val activity: Activity) {
    private val context
            by lazy { activity.baseContext }

    private val params
            by lazy {
        ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
    }

    /**
     * The work starts on subscription, so each subscriber triggers its own consent check.
     */
    fun run(): Observable<EUPolicyState> {
        return Observable.create<EUPolicyState> { emitter ->

            val consentInformation=
                UserMessagingPlatform.getConsentInformation(context)

            // Consent already obtained emits Accepted at once, with no info update or form.
            if (consentInformation.consentStatus== ConsentInformation.ConsentStatus.OBTAINED){
                emitter.onNext(EUPolicyState.Accepted())
            } else {
                consentInformation.requestConsentInfoUpdate(activity, params, {
                    if (consentInformation.isConsentFormAvailable){
                        loadForm(emitter, consentInformation)
                    } else {
                        emitter.onNext(EUPolicyState.NotAvailable())
                    }
                }, { error ->
                    emitter.onError(EUPolicyException(error.errorCode, error.message))
                })
            }
        }
    }

    private fun loadForm(emitter: ObservableEmitter<EUPolicyState>, consentInformation: ConsentInformation) {
        // Stops if the subscriber was disposed while the consent info was updating.
        if (emitter.isDisposed)
            return
        UserMessagingPlatform.loadConsentForm(context, { form ->
            handleForm(emitter, form, consentInformation)
        }, { error ->
            emitter.onError(EUPolicyException(error.errorCode, error.message))
        })
    }

    private fun handleForm(
        emitter: ObservableEmitter<EUPolicyState>,
        form: ConsentForm?,
        consentInformation: ConsentInformation
    ) {
        if (emitter.isDisposed)
            return
        // Loaded is emitted before any show, so subscribers get it even when no form is displayed.
        emitter.onNext(EUPolicyState.Loaded())
        if (consentInformation.consentStatus==ConsentInformation.ConsentStatus.REQUIRED)
            // If the form is null, show is skipped and nothing more is emitted.
            form?.show(activity) { error ->
                if (error!=null){
                    emitter.onError(EUPolicyException(error.errorCode, error.message))
                } else{
                    // The status is read again after the form closes, to tell acceptance from
                    // refusal.
                    if(consentInformation.consentStatus==ConsentInformation.ConsentStatus.OBTAINED){
                        emitter.onNext(EUPolicyState.Accepted())
                    }
                    else {
                        emitter.onNext(EUPolicyState.NotAccepted())
                    }
                }
            }
        else
            emitter.onNext(EUPolicyState.NotRequired())
    }
}
