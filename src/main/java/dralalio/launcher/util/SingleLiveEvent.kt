package dralalio.launcher.util

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.Log

/**
 * A LiveData whose values set through [setEventValue] are delivered
 * only once, to a single observer.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class SingleLiveEvent<T> : MutableLiveData<T>() {

    // Whether a value is waiting to be delivered
    private val pending = AtomicBoolean(false)

    // Send new data
    open fun setEventValue(value: T?) {
        // Set first: the wrapping observer forwards a change only while pending is true.
        pending.set(true)
        setValue(value)
    }

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        // Only a warning. Each observer is still wrapped, and the first one to win compareAndSet
        // takes the event.
        if (hasObservers()) {
            Log.debug("Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal liveData
        super.observe(owner, object : Observer<T> {

            // Delivers a pending non-null value once, then clears the value
            override fun onChanged(t: T?) {
                // Exactly one wrapper consumes each event. Changes made without setEventValue,
                // including the clearing call below, find pending false and are dropped.
                if (pending.compareAndSet(true, false)) {
                    // A null event is consumed but not forwarded.
                    t?.let { observer.onChanged(it) }
                    setValue(null)
                }
            }
        })
    }
}
