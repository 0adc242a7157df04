/*
 * Checks the coroutine service providers that ServiceLoaders finds under Robolectric: the one main
 * dispatcher factory must give a dispatcher that posts work to the main looper instead of running
 * it at once, and the one exception pre-handler must be the kotlinx Android class.
 */
package unnamed

import android.os.Looper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.MainDispatcherFactory
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceLoadersTest {
    @OptIn(InternalCoroutinesApi::class)
    @Test
    fun dispatcherFactoryRunsCoroutinesOnTheMainLooper() {
        val factories = ServiceLoaders.loadDispatcherFactories().asSequence().toList()
        // single() fails the test when no factory or more than one is found.
        val dispatcher = (factories.single() as MainDispatcherFactory).createDispatcher(emptyList())
        var ranOn: Looper? = null
        CoroutineScope(dispatcher).launch { ranOn = Looper.myLooper() }
        assertNull(ranOn) // posted, not run inline
        // Idling the shadowed main looper runs the posted coroutine body, so ranOn is set only
        // from here on.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper(), ranOn)
    }

    @Test
    fun exceptionPreHandlerIsTheAndroidOne() {
        val handlers = ServiceLoaders.loadExceptionPreHandlers().asSequence().toList()
        val handler = handlers.single() as CoroutineExceptionHandler
        assertEquals("kotlinx.coroutines.android.AndroidExceptionPreHandler", handler.javaClass.name)
    }
}
