package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

/** Thrown when a task that has to be built is unavailable. */
class TaskUnavailableException(val task: BuildTask, val reason: String)
    : RuntimeException("Task ${task.displayName} is unavailable: $reason")

/** Thrown when no task has the given name. */
class UnknownTaskException(val name: String) : RuntimeException("Unknown task: $name")

/** Thrown when a task depends on itself, directly or through other tasks. [path] starts and ends with that task. */
class CircularDependencyException(val path: List<BuildTask>)
    : RuntimeException("Circular dependency: ${TaskGraph.taskPathToString(path)}")
