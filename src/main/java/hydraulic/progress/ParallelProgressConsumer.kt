package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Receives the progress of a whole build, and of each task as it runs in one of the worker slots.
 */
interface ParallelProgressConsumer : Progress.Consumer, AutoCloseable {
    /** Returns the consumer for the progress of a task that starts in the given worker slot. */
    fun startTask(slot: Int, name: String): Progress.Consumer

    /** Stops writing to the console, for tasks that use it themselves. */
    fun suppressConsoleIO()

    /**
     * Resumes console output after suppressConsoleIO.
     */
    fun unsuppressConsoleIO()

    /**
     * A no-op by default, for consumers that leave nothing on screen.
     */
    override fun close() {}
}

/** Drops every report. */
object IgnoreProgress : Progress.Consumer {
    override fun accept(progress: Progress) {}
}

/** Drops every report. */
object IgnoreTaskProgressTracker : ParallelProgressConsumer {
    override fun accept(progress: Progress) {}
    /**
     * Tasks get IgnoreProgress, so their reports are dropped too.
     */
    override fun startTask(slot: Int, name: String): Progress.Consumer = IgnoreProgress
    override fun suppressConsoleIO() {}
    override fun unsuppressConsoleIO() {}
}
