package rx.subscription

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Subscribes to streams and keeps their subscriptions, so that clearing disposables ends them all.
 */
interface SubscriptionOwner {
    val disposables: CompositeDisposable

    fun <T : Any> subscribeTo(observable: Observable<T>) {
        disposables.add(observable.subscribe({ }, { }))
    }

    fun <T : Any> Observable<T>.subscribeTracked() = subscribeTo(this)
}

class DefaultSubscriptionOwner : SubscriptionOwner {
    override val disposables = CompositeDisposable()
}
