package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.toKebabCase
import hydraulic.kotlin.utils.text.withSpacesBetweenRunTogetherWords
import hydraulic.shell.Shell
import java.util.ResourceBundle

/**
 * A unit of work in a build. The work is done in the [build] function.
 */
interface BuildTask {
    fun build(shell: Shell)

    val usesNetwork: Boolean
        get() = false

    val usesConsole: Boolean
        get() = false

    /**
     * Dependencies of this task, as tracked automatically in its internal data.
     */
    val dependencies: TaskDependencies
        get() = BuildTaskInternalData.get(this).autoDeps

    /**
     * If a task cannot be built, this returns the reason. Otherwise it returns null.
     */
    val unavailability: Unavailable?
        get() = BuildTaskInternalData.get(this).calculateUnavailability()

    /**
     * For example "ArchiveTask" gives "Archive", the base for the display name, CLI name and
     * description key.
     */
    private val classNameWithoutTaskSuffix: String
        get() = this::class.java.simpleName.removeSuffix("Task")

    /**
     * A DISPLAY_LABEL of "x64" turns "Archive" into "Archive x64".
     */
    val displayName: String
        get() = classNameWithoutTaskSuffix.withSpacesBetweenRunTogetherWords() + (extraData[DISPLAY_LABEL]?.let { " $it" } ?: "")

    val cliName: String
        get() = classNameWithoutTaskSuffix.toKebabCase()

    val extraData: Map<String, Any>
        get() = BuildTaskInternalData.get(this).userKeys

    open class Unavailable(val reason: String) {
        override fun toString() = reason
    }

    class DisabledByConfiguration @JvmOverloads constructor(val key: String, message: String = "Disabled by configuration key $key") : Unavailable(message)

    /**
     * Returns this build task's description, given translations.
     */
    fun description(translations: ResourceBundle?): String? {
        /**
         * With no translations there is no description.
         */
        translations ?: return null
        /**
         * Keyed by the class name without the Task suffix, so subclasses sharing a simple name
         * share a description.
         */
        val key = "tasks.$classNameWithoutTaskSuffix.description"
        return if (translations.containsKey(key)) {
            translations.getString(key)
        } else {
            null
        }
    }

    companion object {
        /**
         * Key in [extraData] whose value is appended to this task's display name.
         */
        const val DISPLAY_LABEL = "display-label"
    }
}
