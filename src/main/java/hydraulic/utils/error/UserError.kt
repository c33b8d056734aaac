package hydraulic.utils.error

/**
 * An error that the user can fix. Its message is shown to the user without a stack trace.
 */
class UserError : RuntimeException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable?) : super(message, cause)
    /**
     * Reuses the cause's message, which can be null, so the user sees the underlying problem's
     * text without its trace.
     */
    constructor(cause: Throwable) : super(cause.message, cause)

    companion object {
        /** Throws a [UserError] with the given message when [condition] is false. */
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
