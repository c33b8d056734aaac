/*
 * Builds a text-tree node labelling one task with its name plus either its unavailability reason
 * in brackets or its description after a colon. Setting extraLabel rebuilds the label, and dim
 * restyles it.
 */
package hydraulic.factory.builds

import com.github.ajalt.mordant.rendering.TextStyles
import hydraulic.factory.tasks.BuildTask
import org.barfuin.texttree.api.DefaultNode

internal class ASCIITreeNode(private val buildSystem: BuildSystem, private val fancy: Boolean, val displayName: String, val taskNode: TaskGraph.Node<BuildSystem.BuildNode>
): DefaultNode() {
    /** The unavailability of the task, as recorded in its build node. */
    val unavailability: BuildTask.Unavailable? = taskNode.content.unavailability
    /**
     * An unavailability reason wins over the description. With neither, the label is just the
     * name.
     */
    var extraLabel = unavailability?.let { "  [${it.reason}]" }
        ?: taskNode.content.task.description(buildSystem.translations)?.let { ": $it" }
        ?: ""
        set(v) {
            field = v
            text = if (fancy) TextStyles.bold(displayName) + extraLabel else displayName + extraLabel
        }
    init {
        text = if (fancy) TextStyles.bold(displayName) + extraLabel else displayName + extraLabel
    }
    /**
     * Without fancy styling, the symbol is dropped and the plain label stays.
     */
    fun dim(symbol: String)
        { text = if (fancy) TextStyles.dim(symbol + displayName + extraLabel)  else displayName + extraLabel }
}
