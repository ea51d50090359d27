package com.pelvevan.event;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Observable value that hands each value set on it to its observer only once.
 *
 * <p>A warning is logged when it is observed while it already has observers,
 * since only one of them will be notified.</p>
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Set before the super call in setValue and cleared by the first dispatch that sees it, so each
     * value reaches at most one wrapped observer.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        if (hasActiveObservers()) {
            Timber.w("Multiple observers registered but only one will be notified of changes.");
        }
        // Observers are registered only through this wrapper, so every delivery passes the pending
        // check in dispatch.
        super.observe(owner, v -> dispatch(observer, v));
    }

    private void dispatch(final Observer<? super T> observer, T value) {
        // Only notify if there is a pending value
        if (pending.compareAndSet(true, false)) {
            observer.onChanged(value);
        }
    }

    @Override
    public void setValue(T t) {
        pending.set(true); // mark there is a value to be dispatched
        super.setValue(t);
    }

    /**
     * Sends null as the value, so observers of this event must accept null.
     */
    public void send() {
        setValue(null);
    }
}
