/*
 * Resolves a path string against the origin directory and reports which task, if any, it points
 * into. The path is relative to the origin task's directory, or to the origin directory when it
 * starts with "ORIGIN/". A task is found by matching the leading path components against task
 * names.
 */
package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

interface Build {
    val cache: DiskCache
    val originDirectory: Path
    fun taskByNameOrNull(name: String): BuildTask?
    fun taskByName(name: String): BuildTask = taskByNameOrNull(name) ?: throw UnknownTaskException(name)

    data class ResolutionResult(
        val result: Path,
        val task: BuildTask?,
        val pathInTask: String?
    )

    fun resolvePath(originTask: BuildTask?, path: String): ResolutionResult {
        val taskDir = if (path.startsWith("ORIGIN/")) "."
        else originTask?.cliName ?: "."
        val candidate = originDirectory
            .resolve(taskDir)
            .resolve(path.removePrefix("ORIGIN/"))
            .normalize()

        // A path that normalizes to somewhere outside the origin directory, or to the origin
        // directory itself, resolves to no task.
        if (!candidate.startsWith(originDirectory)) return ResolutionResult(candidate, null, null)
        val relative = originDirectory.relativize(candidate)
        if (relative.nameCount == 0) return ResolutionResult(originDirectory, null, null)
        check(!relative.isAbsolute)
        var task: BuildTask? = null
        var lastTaskNameComponentIndex = -1
        // Grow the name one path component at a time until it matches a task.
        val taskName = buildString {
            for ((index, component) in relative.toList().withIndex()) {
                if (isNotBlank()) append('/')
                append(component)
                // The shortest matching prefix wins. With tasks "lib" and "lib/out", the path
                // lib/out/x picks "lib" and leaves "out/x" as the path inside that task.
                task = taskByNameOrNull(toString())
                if (task != null) {
                    lastTaskNameComponentIndex = index
                    break
                }
            }
        }
        // A path landing back inside the origin task's own directory is returned as a plain path
        // with no task.
        if (originTask != null && task?.cliName == originTask.cliName) {
            return ResolutionResult(candidate, null, null) // Stop directly targeting self.
        }
        return ResolutionResult(candidate, task,
            if (task != null) {
                check(lastTaskNameComponentIndex != -1)
                relative.toList().drop(lastTaskNameComponentIndex + 1).joinToString("/")
            } else null)
    }
}
