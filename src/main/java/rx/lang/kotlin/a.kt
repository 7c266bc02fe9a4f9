@file:JvmName("a")

package rx.lang.kotlin

import rx.Completable
import rx.Observable
import rx.Subscription
import rx.exceptions.OnErrorNotImplementedException

// Default handlers: ignore values and completion, fail on an unhandled error
private val a: (Any) -> Unit = {}
/**
 * An error with no handler is rethrown, wrapped in OnErrorNotImplementedException.
 */
private val b: (Throwable) -> Unit = { throw OnErrorNotImplementedException(it) }
private val c: () -> Unit = {}

public fun <T> Observable<T>.a(
    onNext: (T) -> Unit = a as (T) -> Unit,
    onError: (Throwable) -> Unit = b,
    onCompleted: () -> Unit = c
) : Subscription {
    return this.subscribe(onNext, onError, onCompleted)
}

public fun Completable.a(onError: (Throwable) -> Unit, onCompleted: () -> Unit) : Subscription {
    // Completable.subscribe takes the completion action first and the error handler second, so the
    // arguments are swapped here.
    return this.subscribe(onCompleted, onError)
}
