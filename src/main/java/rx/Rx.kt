package rx

import android.util.Log
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

class OptionalValue<T>(val value: T?)

/** Subscribes for the side effects along the stream and logs its errors. */
open class SimpleObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(value: T) {}
    override fun onError(e: Throwable) {
        Log.w("rx", "stream failed", e)
    }

    override fun onComplete() {}
}
