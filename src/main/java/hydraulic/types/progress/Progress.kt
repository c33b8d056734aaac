package hydraulic.types.progress

/**
 * A report of how far some piece of work has got: [completed] out of [total] units, where the total may be unknown.
 */
interface Progress {
    val name: String
    val message: String?
    val completed: Int
    /**
     * Null means the total is unknown, so a completion fraction can't be computed from it.
     */
    val total: Int?

    /** A copy of this report that doesn't change when the work advances. */
    fun immutableReport(): Progress

    /** A copy of this report with the given message. */
    fun withMessage(message: String?): Progress

    /** Receives progress reports. */
    fun interface Consumer {
        fun accept(progress: Progress)
    }

    /** Something that can report its progress to a [Consumer]. */
    interface Trackable {
        fun trackProgressWith(consumer: Consumer): Trackable
    }
}
