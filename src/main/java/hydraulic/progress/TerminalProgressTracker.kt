/*
 * Holds one line per worker slot plus an overall line, and rewrites the whole block through a
 * Mordant text animation whenever one changes. Every change takes the tracker's monitor, including
 * the consumers handed to tasks, so parallel workers redraw one at a time. Suppression clears the
 * screen and holds back redraws until it is lifted.
 */
package hydraulic.progress

import com.github.ajalt.mordant.animation.textAnimation
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.types.progress.Progress

/**
 * Shows one live line for each worker slot and one for the whole build on an interactive terminal.
 */
class TerminalProgressTracker(terminal: Terminal, slots: Int) : ParallelProgressConsumer {
    private val taskLines = arrayOfNulls<String>(slots)
    private var overallLine: String? = null
    private var suppressed = false
    private val animation = terminal.textAnimation<List<String>> { it.joinToString("\n") }

    /** Callers hold this tracker's lock. */
    private fun redraw() {
        if (!suppressed) animation.update(taskLines.filterNotNull() + listOfNotNull(overallLine))
    }

    @Synchronized
    override fun accept(progress: Progress) {
        overallLine = progress.toString()
        redraw()
    }

    @Synchronized
    override fun startTask(slot: Int, name: String): Progress.Consumer {
        // The slot must be below the count given to the constructor.
        taskLines[slot] = name
        redraw()
        return Progress.Consumer { progress ->
            synchronized(this) {
                taskLines[slot] = "$name: $progress"
                redraw()
            }
        }
    }

    @Synchronized
    override fun suppressConsoleIO() {
        suppressed = true
        animation.clear()
    }

    @Synchronized
    override fun unsuppressConsoleIO() {
        suppressed = false
        redraw()
    }

    @Synchronized
    override fun close() {
        animation.clear()
    }
}
