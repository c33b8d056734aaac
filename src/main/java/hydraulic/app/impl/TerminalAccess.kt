package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal

/**
 * The terminal that the program's standard output goes to.
 */
object TerminalAccess {
    /**
     * Lazy, so the terminal is probed only when first used.
     */
    val terminal: Terminal by lazy { Terminal() }

    /** True when standard output is an interactive terminal that takes ANSI styles. */
    val fancy: Boolean by lazy { terminal.info.outputInteractive && terminal.info.ansiLevel != AnsiLevel.NONE }
}
