package id.pritafen.lagubugisoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind; a bound screen takes the
 * service itself from its reference.
 */
public class AudioBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<T> reference;

    public AudioBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
