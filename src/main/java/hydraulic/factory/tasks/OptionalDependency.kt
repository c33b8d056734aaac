package hydraulic.factory.tasks

/**
 * Marks a dependency field that is set to null when the task it points to is unavailable, so that the task holding it
 * stays available. The field must be a var.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
