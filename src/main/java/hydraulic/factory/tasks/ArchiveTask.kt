/*
 * Copies the directory that another task produced into this task's cache entry as fileName. On a
 * cache miss, build does the copy, and loadFrom then returns fileName resolved inside the entry.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.Build
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import java.nio.file.Path

open class ArchiveTask<T: BuildTask>(
    build: Build,
    val input: T,
    val fileName: String
) : CachedBuildTask<Path>(build, version = 1) {
    init {
        // Checked at construction so that build only has to handle these two input shapes.
        require(input is Gettable || input is BuildTaskWithResult<*>)
    }

    override val cacheKey: String
        get() = "Archiving inputs to $fileName"

    override fun build(shell: Shell) {
        val pathToGet = when (input) {
            is Gettable -> input.pathToGet
            is BuildTaskWithResult<*> -> {
                // The result must itself be a Path or a Gettable; any other result, including
                // null, is rejected.
                when (val result = input.result) {
                    is Path -> result
                    is Gettable -> result.pathToGet
                    else -> throw IllegalArgumentException("Cannot archive a task with result of type ${result?.let { it::class.qualifiedName }}")
                }
            }
            else -> unreachable()
        }

        shell.cp(pathToGet.assertIsDirectory(), fileName)
    }

    override fun loadFrom(cacheEntry: Path): Path {
        return cacheEntry.resolve(fileName)
    }
}
