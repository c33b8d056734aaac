package hydraulic.factory.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.shell.Shell
import java.nio.file.Path
import java.util.UUID

/**
 * A task whose cache entry is tied to a directory outside the cache, keyed by an identity stored
 * on that directory.
 */
abstract class AttachedDirectoryBuildTask(
    protected open val build: Build,
    protected val attachedDirectory: Path
) : BuildTaskWithResult<Path> {
    init {
        // The path itself may become the cache key, so it must not depend on the working
        // directory.
        require(attachedDirectory.isAbsolute)
    }

    private lateinit var _result: Path

    override val result: Path
        get() = _result

    override fun build(shell: Shell) {
        // Edits rather than gets, so a later run reopens the same entry for the same directory.
        _result = build.cache.edit(keyForRoot(shell)) {
            shell.cd(it)
            editCacheEntry(shell)
        }.directory
    }

    /**
     * Fills the cache entry, which is the shell's current directory when this is called.
     */
    abstract fun editCacheEntry(shell: Shell)

    private fun keyForRoot(shell: Shell): String {
        val value = try {
            // The random ID is stored on the directory, so it keeps the same key after the
            // directory is moved or renamed.
            shell.xattr(attachedDirectory, "cache-key")
                ?: UUID.randomUUID().toString().also { shell.xattr(attachedDirectory, "cache-key", it) }
        } catch (e: Exception) {
            // Falls back to the path when the xattr can't be read or written.
            PrintUtils.warnOnce("Unable to read/set xattr on source root: ${e.message}")
            attachedDirectory.toString()
        }
        // Prefixing the shell class keeps entries from different shell kinds apart for the same
        // directory.
        return shell.javaClass.simpleName + ":" + value
    }
}
