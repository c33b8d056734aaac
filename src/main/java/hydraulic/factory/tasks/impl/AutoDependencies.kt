package hydraulic.factory.tasks.impl

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import java.lang.invoke.VarHandle

/**
 * Scans a build task, detects its fields that are instances of BuildTask, and uses their values as the
 * task's dependencies.
 */
class AutoDependencies(val buildTask: BuildTask, handles: List<Triple<Class<BuildTask>, Boolean, VarHandle>> = dependencyHandles(buildTask)) : TaskDependencies(
    // Evaluate the value of the field here, once.
    handles.mapNotNull { it.third.get(buildTask) as BuildTask? }
) {
    // Checked per field type: one optional and one non-optional field of the same type would make
    // it ambiguous which reference to null out when breaking dependencies.
    init {
        // Fields of the same type must not be declared as both optional and non-optional.
        val declared = HashSet<Class<BuildTask>>()
        val declaredOptional = HashSet<Class<BuildTask>>()
        for ((clazz, isOptional) in handles) {
            (if (isOptional) declaredOptional else declared).add(clazz)
        }
        (declaredOptional intersect declared).takeIf { it.isNotEmpty() }?.let {
            throw IllegalStateException("Task ${buildTask.javaClass.name} has fields of the same type (${it.first().name} declared as both optional and non-optional.")
        }
    }
}
