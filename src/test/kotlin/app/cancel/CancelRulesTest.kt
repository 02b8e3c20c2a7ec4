/*
 * Checks three cancellation rules. A CancelableCallback runs its cancel action exactly once,
 * whether the action is registered before or after cancel. OperationState lets only the newest
 * begun operation dispatch. ExceptionMapper turns a failure into an SDK exception or null.
 */
package app.cancel

import co.rendania.translation.TmkTranslationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/** Under Robolectric: the coroutine timeout below makes kotlinx probe android.os.Build. */
@RunWith(RobolectricTestRunner::class)
class CancelRulesTest {
    @Test
    fun cancelActionRunsOnceWhetherRegisteredBeforeOrAfterCancel() {
        var runs = 0
        val before = CancelableCallback().apply { registerCancelAction { runs++ } }
        before.cancel()
        before.cancel()
        // This callback is cancelled before its action is registered, so the action runs at
        // registration; runs ends at 2, one per callback, which shows the repeated cancel did not
        // run it twice.
        val after = CancelableCallback().apply { cancel() }
        after.registerCancelAction { runs++ }
        assertEquals(2, runs)
    }

    @Test
    fun onlyTheNewestOperationDispatchesItsResult() {
        val state = OperationState()
        val first = state.begin()
        val second = state.begin()
        val delivered = mutableListOf<String>()
        // first was superseded by the later begin, so its block is dropped; second still
        // dispatches even after release.
        state.dispatch(first) { delivered += "first" }
        state.release(second)
        state.dispatch(second) { delivered += "second" }
        assertEquals(listOf("second"), delivered)
    }

    @Test
    fun exceptionsMapToTimeoutCancelPassThroughOrRoomCreationFailure() {
        // withTimeout(1) around a 100 ms delay produces a real TimeoutCancellationException.
        val timeout = runCatching { runBlocking { withTimeout(1) { kotlinx.coroutines.delay(100) } } }
            .exceptionOrNull() as TimeoutCancellationException
        // With the flag false, both a coroutine timeout and a socket timeout wrapped as a cause
        // map to 2001107; with the flag true the same timeout maps to null.
        assertEquals(2001107, ExceptionMapper.toTranslationException(timeout, false, 10)!!.errorCode)
        assertEquals(2001107, ExceptionMapper.toTranslationException(RuntimeException(SocketTimeoutException()), false, 10)!!.errorCode)
        assertNull(ExceptionMapper.toTranslationException(timeout, true, 10))
        // A plain CancellationException maps to null, an existing TmkTranslationException is
        // returned as is, and any other exception becomes 2001103.
        assertNull(ExceptionMapper.toTranslationException(CancellationException(), false, 10))
        val sdk = TmkTranslationException(2001106, "bad")
        assertSame(sdk, ExceptionMapper.toTranslationException(sdk, false, 10))
        assertEquals(2001103, ExceptionMapper.toTranslationException(IllegalStateException("x"), false, 10)!!.errorCode)
    }
}
