package hydraulic.factory

import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystem
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedTreeTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** A build whose cache lies in [directory], which is also its origin. */
class TestBuild(directory: Path) : Build, AutoCloseable {
    override val cache = LocalDiskCache(directory.resolve("cache"), LocalDiskCache.Configuration()).open()
    override val originDirectory: Path = directory
    val tasks = ArrayList<BuildTask>()
    /**
     * With duplicate names the first task added wins; gives null when no task has this name.
     */
    override fun taskByNameOrNull(name: String) = tasks.find { it.cliName == name }
    override fun close() = cache.close()
}

/** Writes [text] into its cache entry, after its optional dependency [input]. */
open class Text(
    build: Build, val text: String, version: Int = 1, val input: BuildTask? = null, val onBuild: () -> Unit = {}
) : CachedTreeTask(build, version) {
    var builds = 0
    // The key depends only on text, so two Text tasks with the same text share a key whatever
    // their version or input.
    override val cacheKey get() = "text $text"
    override fun build(shell: Shell) {
        builds++
        onBuild()
        shell.write("text.txt", text)
    }
}

/** Like [Text], but counted as using the network. */
class Fetch(build: Build, text: String) : Text(build, text) {
    override val usesNetwork get() = true
}

/** A task that isn't cached and yields a string. */
class Echo(val text: String, val input: BuildTask? = null) : BuildTaskWithResult<String> {
    override val result get() = text
    override fun build(shell: Shell) {}
}

class Disabled : BuildTask {
    override val unavailability = BuildTask.DisabledByConfiguration("app.disabled")
    override fun build(shell: Shell) {}
}

/** Depends on a disabled task through an optional field of a wider type. */
class Tolerant(@OptionalDependency var optional: BuildTask?) : BuildTaskWithResult<String> {
    override val result get() = "built"
    override fun build(shell: Shell) {}
}

fun runBuild(task: BuildTask, out: Path, configure: BuildSystem.() -> Unit = {}): BuildSystem =
    BuildSystem(task).apply(configure).also { it.execute(out) }

/** Runs [block] and returns what it printed on standard output and standard error. */
fun captured(block: () -> Unit): Pair<String, String> {
    val (out, err) = System.out to System.err
    val (outBytes, errBytes) = ByteArrayOutputStream() to ByteArrayOutputStream()
    // Autoflush is on, so printed text reaches the buffer without an explicit flush.
    System.setOut(PrintStream(outBytes, true))
    System.setErr(PrintStream(errBytes, true))
    try {
        block()
    } finally {
        System.setOut(out)
        System.setErr(err)
    }
    // Decoded with the platform default charset.
    return outBytes.toString() to errBytes.toString()
}
