package hydraulic.app.printables

import java.util.concurrent.ConcurrentHashMap

/** Prints an error message on standard error. */
fun printError(message: String) = System.err.println(message)

/** Prints a message on standard output. */
fun printInfo(message: String) = println(message)

object PrintUtils {
    // Concurrent, so warnOnce may be called from several threads. add returns false for a text
    // already seen, so it prints once.
    private val warned = ConcurrentHashMap.newKeySet<String>()

    /** Prints a warning on standard error. */
    fun printWarning(message: String) = System.err.println("Warning: $message")

    /** Prints a warning, unless the same message was printed before by this process. */
    fun warnOnce(message: String) {
        if (warned.add(message)) printWarning(message)
    }
}
