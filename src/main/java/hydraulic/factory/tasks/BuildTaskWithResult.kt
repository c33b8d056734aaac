package hydraulic.factory.tasks

/**
 * A task that yields a result once it has been built.
 */
interface BuildTaskWithResult<T> : BuildTask {
    /**
     * Meant to be read only after the task has been built.
     */
    val result: T
}
