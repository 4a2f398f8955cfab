// Stand-in for an obfuscated completable of outside code; it hands on to RxJava 3.
package rk

import io.reactivex.rxjava3.core.Completable

class b_2(val c: Completable) {
    companion object {
        fun h(sources: List<b_2>) = b_2(Completable.merge(sources.map { it.c }))
    }
}
