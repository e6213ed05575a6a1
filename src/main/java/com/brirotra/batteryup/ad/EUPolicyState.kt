/*
 * States emitted by EUPolicyWrapper's consent flow; each is a fresh instance, so callers compare
 * by type.
 */
package com.brirotra.batteryup.ad

sealed class EUPolicyState{
    class Loaded: EUPolicyState()
    class Accepted : EUPolicyState()
    class NotAccepted : EUPolicyState()
    class NotRequired: EUPolicyState()
    class NotAvailable: EUPolicyState()
}
