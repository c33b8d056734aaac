package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import org.tinylog.Logger
import java.util.WeakHashMap

/**
 * Attached to a BuildTask in addition to any fields actually in that object itself. Used for storing state information
 * needed for implementing BuildTask.
 */
class BuildTaskInternalData(val buildTask: BuildTask) {
    /** Per-task values keyed by name. */
    val userKeys: Map<String, Any> by lazy {
        HashMap<String, Any>()
    }

    /** Automatic dependencies derived from BuildTask attributes */
    val autoDeps: AutoDependencies by lazy {
        AutoDependencies(buildTask)
    }

    /** Calculated unavailability for this task, or null if it's currently available. */
    var determinedUnavailability: BuildTask.Unavailable? = null

    /**
     * Set after a call to [calculateUnavailability] to differentiate between a null because it wasn't calculated,
     * and a null that's there because it was successfully calculated to be the case that the node is available.
     */
    var unavailabilityWasCalculated: Boolean = false

    companion object {
        /**
         * Weak keys let the internal data be collected together with its task, so this side table
         * never keeps tasks alive.
         */
        private val map = WeakHashMap<BuildTask, BuildTaskInternalData>()
        /** Automatically constructs an internal data instance for a given object if one hasn't been created yet */
        fun get(forTask: BuildTask): BuildTaskInternalData
            = synchronized(map) { map.getOrPut(forTask) { BuildTaskInternalData(forTask) } }
    }

    fun calculateUnavailability(): BuildTask.Unavailable? {
        // The result is memoised; a later change in a dependency's availability is not picked up.
        if (unavailabilityWasCalculated) return determinedUnavailability

        val depsInProblem = buildTask.dependencies.mapNotNull { dep ->
            dep.unavailability?.let { Pair(dep, it) }
        }.toMutableList()

        // See is there any dependencies that can be optionally removed to make life easier for the user. This
        // will be the case when there's a subgraph that is unavailable.
        depsInProblem.listIterator().apply {
            while (hasNext()) {
                val (dep, problem) = next()
                // Find all the optional fields declared by us that can hold this dependency and do.
                val handles = dependencyHandles(buildTask)
                    .filter { it.first.isInstance(dep) && it.second }
                    .map { it.third }
                    .filter { it.get(buildTask) == dep }
                for (handle in handles) {
                    Logger.debug { "Breaking optional dependency on unavailable subgraph: ${buildTask.displayName} -> ${dep.displayName}: $problem" }
                    // Null-out the reference to the now-unavailable dependency.
                    handle.set(buildTask, null)
                }
                // Forget about this problem, as we have broken the reference. This will allow us to transition from
                // an unavailable to an available state.
                if (handles.isNotEmpty()) {
                    remove()
                }
            }
        }

        // The first problem left is the reason; if we forgave all the problems, then the node is available.
        determinedUnavailability = depsInProblem.firstOrNull()?.second

        unavailabilityWasCalculated = true
        return determinedUnavailability
    }

}
