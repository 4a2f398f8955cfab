// Stand-in for an obfuscated observable of outside code; it hands on to RxJava 3.
package rk

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import uk.f_2
import uk.h_2

class m_2<T : Any>(val o: Observable<T>) {
    fun F(action: (T) -> Unit) = m_2(o.doOnNext { action(it) })
    fun M(predicate: h_2<in T>) = m_2(o.filter { predicate.test(it) })
    fun <R : Any> f0(function: f_2<in T, R>) = m_2(o.map { function.apply(it) })
    fun Z() = b_2(o.ignoreElements())
    fun a(observer: Observer<in T>) = o.subscribe(observer)
    fun t0(onNext: (T) -> Unit) = o.subscribe { onNext(it) }

    companion object {
        fun <T : Any> e0(item: T) = m_2(Observable.just(item))
    }
}
