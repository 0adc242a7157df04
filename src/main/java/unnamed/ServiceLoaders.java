/*
 * Returns fixed one-element iterators, one holding the Android coroutine exception pre-handler and
 * one the main-dispatcher factory, building a new instance on each call rather than discovering
 * providers at runtime.
 */
package unnamed;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;

/**
 * Stands in for service-loader lookups by returning the bundled implementations directly.
 */
public final class ServiceLoaders {
    public static Iterator loadExceptionPreHandlers() {
        try {
            // The returned Iterator is raw, so callers cast each element to
            // CoroutineExceptionHandler.
            return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
            // Construction failures surface as ServiceConfigurationError, the error ServiceLoader
            // iteration throws, so callers can handle both alike; the original cause is kept.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Iterator loadDispatcherFactories() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
