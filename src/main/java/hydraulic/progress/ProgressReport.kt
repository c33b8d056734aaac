/*
 * Carries immutable progress reports and an emitter that raises the completed count one step at a
 * time, pushing each new report to its consumer.
 */
package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * An immutable [Progress].
 */
data class ProgressReport(
    override val name: String,
    override val total: Int? = null,
    override val completed: Int = 0,
    override val message: String? = null
) : Progress {
    override fun immutableReport(): ProgressReport = this

    override fun withMessage(message: String?): ProgressReport = copy(message = message)

    override fun toString(): String = buildString {
        append(name)
        message?.let { append(": $it") }
        // Name "Fetch", message "x", total 4 and completed 1 give "Fetch: x (1/4)"; with no total
        // and nothing completed, only the name is shown.
        if (total != null) append(" ($completed/$total)") else if (completed > 0) append(" ($completed)")
    }
}

/**
 * Sends a consumer the next report each time the work advances.
 */
class ProgressEmitter(report: ProgressReport, private val consumer: Progress.Consumer) {
    @Volatile
    var lastReport: ProgressReport = report
        private set

    /**
     * Locked so parallel increments lose no counts.
     */
    @Synchronized
    fun increment() {
        lastReport = lastReport.copy(completed = lastReport.completed + 1)
        consumer.accept(lastReport)
    }
}
