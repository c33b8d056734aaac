/*
 * Runs a build-system application in-process against a test config, then checks the directory it
 * produces against a golden text tree. buildAndCheck calls buildAndCopyOut, which calls build to
 * drive the app through picocli and then turns the task's result into a directory, unpacking zip
 * and deb files. assertGoldenTree renders that directory with a Shell tree annotator and diffs it
 * against the golden file. All builds of one app class share the same data and cache directories,
 * which are fixed at construction. resource resolves config and golden names either as filesystem
 * paths or as classpath resources.
 */
package hydraulic.factory.utils.testing

import dev.hydraulic.types.machines.Machine
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.kotlin.utils.getSingleEntryOrNull
import hydraulic.kotlin.utils.text.toUNIXLineEndings
import hydraulic.shell.Shell
import hydraulic.utils.os.CurrentOperatingSystem
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import org.tinylog.kotlin.Logger
import picocli.CommandLine

/**
 * Utilities for smoke tests to build artifacts and check generated outputs
 */
class SmokeTestTools(
    private val appUnderTest: Class<out BuildSystemApplication>,
    testDirectory: Path? = null
) {
    val testDirectory: Path
    val dataDirectory: Path
    val cacheDirectory: Path

    init {
        // Each app class gets its own subdirectory, e.g. <testDirectory>/MyApp. Without an
        // explicit directory, the testDirectory system property must be set or construction fails.
        this.testDirectory = (testDirectory ?: Path(getTestDirectoryProperty())).resolve(appUnderTest.simpleName).createDirectories()
        // The data and cache directories are only resolved here; build creates them before each
        // run.
        dataDirectory = this.testDirectory.resolve("data")
        cacheDirectory = this.testDirectory.resolve("cache")
    }

    private fun getTestDirectoryProperty() = System.getProperty("testDirectory") ?: error("No testDirectory system property set")

    /**
     * Builds [task] for the given [machine] in config [fileNameBase] into [output] then checks the result either matches [goldenFile] or fails with a diff.
     */
    @JvmOverloads
    fun buildAndCheck(fileNameBase: String, output: Path, task: String, machine: Machine? = null, extraConfigKeys: Map<String, String> = emptyMap(), extraFlags: List<String> = emptyList(), goldenFile: String = "$fileNameBase.golden.txt", treeAnnotator: GoldenTreeAnnotate = GoldenTreeAnnotate.POSIX): Path {
        // A task with no result falls back to checking output itself.
        val built = buildAndCopyOut(fileNameBase, output, task, machine, extraConfigKeys, extraFlags) ?: output
        assertGoldenTree(resource(goldenFile), built, fileNameBase, treeAnnotator)
        return built
    }

    private fun buildAndCopyOut(
        fileNameBase: String,
        output: Path,
        task: String,
        machine: Machine?,
        extraConfigKeys: Map<String, String>,
        extraFlags: List<String>
    ): Path? {
        val result = build(fileNameBase, task, output, machine, extraConfigKeys, extraFlags)
        return when {
            // Zips are unpacked into output/unpacked so the golden tree describes their contents
            // rather than one archive file.
            result is Path && result.toString().endsWith(".zip") ->
                Shell(output).use { shell ->
                    shell.cd("unpacked")
                    // On Windows the Shell's own unzip is used; elsewhere the system unzip command
                    // runs with its output sent to the debug log.
                    if (CurrentOperatingSystem.isRunningOnWindows()) {
                        shell.unzip(result, ".")
                    } else {
                        shell("unzip $result >log:debug")
                    }
                    // The directory the shell is now in, output/unpacked, becomes the root of the
                    // golden tree.
                    shell.dir()
                }

            result is Path && result.toString().endsWith(".deb") ->
                Shell(output).use { shell ->
                    shell.cd("unpacked")
                    // The deb is unpacked into unpacked/<name without .deb>, e.g. app_1.0.deb goes
                    // to unpacked/app_1.0, and then its data and control tarballs are unpacked
                    // into their own folders. Each single() call requires exactly one matching
                    // tarball.
                    val path = shell.cd(result.fileName.toString().removeSuffix(".deb")) {
                        shell.unzip(result)
                        shell.unzip(shell.ls("data.tar*").single(), "data")
                        // Fixed modes on the extracted folder itself, not recursively, keep its
                        // permissions out of the extractor's control, since the POSIX annotator
                        // prints them.
                        shell.chmod("data", "", "rwxr-xr-x", false)
                        shell.unzip(shell.ls("control.tar*").single(), "control")
                        shell.chmod("control", "", "rwxr-xr-x", false)
                        shell.dir()
                    }
                    // path is the package folder returned by the cd block; the shell is back in
                    // unpacked afterwards.
                    shell.chmod(path, "", "rwxr-xr-x", recursive = false)
                    shell.dir()
                }

            result is Path ->
                result

            // A cache entry holding exactly one item is unwrapped to that item; otherwise the
            // whole entry directory is checked.
            result is DiskCache.OpenedEntry ->
                result.directory.getSingleEntryOrNull() ?: result.directory

            result is Gettable ->
                result.pathToGet

            result == null ->
                null

            else ->
                throw IllegalStateException("Task result has an unrecognized type: ${result.javaClass}")
        }
    }

    /**
     * Runs the app with arguments in this order: the machine key, the data and cache directories,
     * one -K pair per extra key, -f and the config, the extra flags, and then make --rerun=local
     * --output-dir <dir> <task>. Options placed before make are parsed by the top-level command.
     * It returns the named task's result when that task is a BuildTaskWithResult, and null
     * otherwise.
     */
    fun build(
        fileNameBase: String,
        task: String,
        outputDir: Path,
        machine: Machine? = null,
        extraConfigKeys: Map<String, String> = emptyMap(),
        extraFlags: List<String> = emptyList()
    ): Any? {
        var exception: Throwable? = null
        Logger.info { ">>> START BUILD OF $task from $fileNameBase for ${machine ?: "all supported machines"}" }
        val start = System.currentTimeMillis()
        // Requires a public no-argument constructor.
        val app = appUnderTest.getConstructor().newInstance()
        val args = arrayListOf<String>()
        if (machine != null) {
            args += "-Kapp.machines=$machine"
        }
        args += "--data-dir"
        args += dataDirectory.toString()
        args += "--cache-dir"
        args += cacheDirectory.toString()
        extraConfigKeys.forEach { (key, value) ->
            args += "-K$key=$value"
        }
        args += "-f"
        args += resource("$fileNameBase.conf").absolutePathString()
        args += extraFlags
        args += "make"
        args += "--rerun=local"
        args += "--output-dir"
        args += outputDir.toString()
        args += task
        cacheDirectory.createDirectories()
        dataDirectory.createDirectories()
        // set(null, ...) writes a static field named app, so the class must declare one, or
        // reflection throws.
        app.javaClass.getField("app").set(null, app)
        val ret = app.use {
            CommandLine(app)
                .setExecutionStrategy { result ->
                    app.init()
                    CommandLine.RunLast().execute(result)
                }
                .setExecutionExceptionHandler { ex, _, _ ->
                    exception = ex
                    // The exception is kept and rethrown later, after the finish has been logged.
                    1 // return non-zero exit code so that this can be checked
                }
                .execute(*args.toTypedArray())
        }
        // A non-zero exit with no captured exception falls back to the app's own exception. If
        // that is also null, the failure is treated as a usage error, because picocli reports
        // those on stderr.
        if (exception == null) {
            if (ret != 0) {
                exception = app.getException
            }
            if (exception == null) {
                check(ret == 0) { "Usage error: check stderr." }
            }
        } else {
            // The exception handler always returns 1, so a captured exception implies a non-zero
            // exit.
            check(ret != 0)
        }
        val duration = System.currentTimeMillis() - start
        Logger.info { "<<< FINISHED BUILD OF $task from $fileNameBase in ${duration}ms" }
        exception?.let { throw it }
        val builtTask = app.build.taskByName(task)
        return if (builtTask is BuildTaskWithResult<*>) builtTask.result else null
    }

    private fun assertGoldenTree(
        golden: Path,
        base: Path,
        name: String,
        annotate: GoldenTreeAnnotate
    ) {
        // The golden text is normalised by removing its common indent, trimming it and turning
        // backslashes into slashes, so an indented or Windows-style file still matches.
        val expectedTree = golden.readText().trimIndent().trim().replace('\\', '/')
        // The base must be a non-empty directory; an empty one would otherwise match an empty
        // golden file.
        check(base.isDirectory())
        if (base.listDirectoryEntries().isEmpty()) {
            throw Exception("No files were generated to compare to golden tree.")
        }
        Shell(Path.of(".")).use { shell ->
            shell.chmod(base, "", "rwxr-xr-x", recursive = false)
            val tree =
                shell.tree(
                    base,
                    annotator = when (annotate) {
                        GoldenTreeAnnotate.NONE -> shell.annotateWithNothing()
                        GoldenTreeAnnotate.POSIX -> CustomPosixTreeAnnotator(shell.annotateWithPosix())
                        GoldenTreeAnnotate.FINGERPRINT -> shell.annotateWithFingerprints()
                        GoldenTreeAnnotate.METADATA -> shell.annotateWithMetadata()
                    }
                ).toUNIXLineEndings().trim()
            // On a mismatch, the actual tree is written to <name>.actual.txt in the working
            // directory and diffed against the golden file for the error message.
            if (expectedTree != tree) {
                val diff = shell.diff(
                    golden,
                    shell.write("$name.actual.txt", tree)
                )
                throw AssertionError(
                    """
                    |Actual tree did not match golden tree.
                    |
                    |$diff
                    """.trimMargin()
                )
            }
            Logger.info { "Golden tree matched." }
        }
    }

    /**
     * A path that exists relative to the working directory wins. Otherwise the name is looked up
     * on the classpath with a leading slash added, e.g. foo.conf becomes /foo.conf, and a missing
     * resource fails with its name.
     */
    fun resource(res: String): Path {
        val p = Paths.get(res)
        if (p.exists()) {
            return p
        }
        return Paths.get(checkNotNull(javaClass.getResource(if (res.startsWith("/")) res else "/$res")) { "Resource not found: $res" }.toURI())
    }

    enum class GoldenTreeAnnotate {
        NONE,
        POSIX,
        FINGERPRINT,
        METADATA
    }

    /**
     * Annotates symlinks with their target instead of the delegate's output; every other path goes
     * to the delegate.
     */
    private class CustomPosixTreeAnnotator(private val delegate: Shell.TreeAnnotator) : Shell.TreeAnnotator {
        override fun annotate(path: Path): String? {
            if (path.isSymbolicLink()) {
                // windows: strip the drive letter from symbolic link targets
                var sym = Files.readSymbolicLink(path).toString()
                // Only a C: drive is stripped: C:\out\lib becomes \out\lib and then /out/lib.
                if (sym.lowercase().startsWith("c:\\")) {
                    sym = sym.drop(2)
                }
                return sym.replace('\\', '/')
            }
            return delegate.annotate(path)
        }
    }
}
