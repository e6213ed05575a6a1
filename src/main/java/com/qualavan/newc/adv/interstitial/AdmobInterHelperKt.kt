package com.qualavan.newc.adv.interstitial

import io.reactivex.Completable
import io.reactivex.Observable

// Runs act for each item and re-emits the item once the returned Completable completes.
fun <T> Observable<T>.runOnNext(act: (T) -> Completable): Observable<T> {
    // flatMap may re-emit items out of order; an error ends the stream.
    return flatMap { t -> act(t).andThen(Observable.just(t)) }
}
