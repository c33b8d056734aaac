package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * Prints plain lines to the console: one as each task starts, and the overall count as the build advances.
 */
class PlainParallelTaskTracker : ParallelProgressConsumer {
    /**
     * Volatile because one thread may suppress output while task threads are printing.
     */
    @Volatile
    private var suppressed = false

    private fun print(line: String) {
        if (!suppressed) println(line)
    }

    override fun accept(progress: Progress) = print(progress.toString())

    override fun startTask(slot: Int, name: String): Progress.Consumer {
        print("Starting: $name")
        // Task reports aren't printed, only the line as each task starts.
        return IgnoreProgress
    }

    override fun suppressConsoleIO() {
        suppressed = true
    }

    override fun unsuppressConsoleIO() {
        suppressed = false
    }
}
