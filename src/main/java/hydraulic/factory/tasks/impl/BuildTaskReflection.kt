package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.getAllFields
import java.lang.invoke.MethodHandles
import java.lang.invoke.VarHandle
import java.lang.reflect.Modifier

/**
 * Scan the buildTask's class for fields of type BuildTask, and return them in a list, along with a boolean
 * of whether they are non-final and marked with the [OptionalDependency] annotation, and a VarHandle that can be used
 * to access the field.
 */
internal fun dependencyHandles(buildTask: BuildTask): List<Triple<Class<BuildTask>, Boolean, VarHandle>> {
    // getAllFields is expected to include superclass fields, so inherited dependencies count too.
    return buildTask.javaClass.getAllFields()
        .filter { BuildTask::class.java.isAssignableFrom(it.type) }
        .map {
            @Suppress("UNCHECKED_CAST")
            val clazz = it.type as Class<BuildTask>
            // Final fields cannot be set to null through a VarHandle, so only non-final annotated
            // fields are treated as optional.
            val isOptional = !Modifier.isFinal(it.modifiers) && it.isAnnotationPresent(OptionalDependency::class.java)
            // A private lookup in the declaring class gives access to private fields; setting
            // through the handle works only for non-final ones.
            val handle = MethodHandles.privateLookupIn(it.declaringClass, MethodHandles.lookup())
                .unreflectVarHandle(it)
            Triple(clazz, isOptional, handle)
        }
}
