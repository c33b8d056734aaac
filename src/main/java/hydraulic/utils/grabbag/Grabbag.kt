package hydraulic.utils.grabbag

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Checks that a piece of code runs only once.
 */
class ExecutedOnceAssertion {
    private val happened = AtomicBoolean(false)

    /** Throws [IllegalStateException] with [message] when called a second time. */
    fun checkHappensOnce(message: String) {
        // getAndSet makes the check atomic, so two threads calling at once can't both pass.
        check(!happened.getAndSet(true)) { message }
    }
}

/** Marks code that can't be reached. */
fun unreachable(): Nothing = throw IllegalStateException("Unreachable code was reached")
