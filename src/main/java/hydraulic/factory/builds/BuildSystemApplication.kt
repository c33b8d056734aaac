/*
 * Provides an abstract picocli base for build-tool programs that reads the build file, parallelism
 * and cache options and resolves a CLI task name to a BuildTask. It wraps that task in a
 * configured BuildSystem and then either draws the task's dependency tree or runs it into an
 * output directory. Task lookup goes through a lazily built InitializedBuild index of
 * invokableTasks, guarded so it cannot be re-entered while it is being built. The disk cache and
 * StandardBuild are also lazy, so disk is not touched until a command needs it. Build-system
 * failures become UserError messages that suggest the option to retry with.
 */
package hydraulic.factory.builds

import hydraulic.app.Application
import hydraulic.app.impl.TerminalAccess
import hydraulic.app.printables.printError
import hydraulic.app.printables.printInfo
import hydraulic.diskcache.DiskCache
import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.PlainParallelTaskTracker
import hydraulic.progress.TerminalProgressTracker
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.ExecutedOnceAssertion
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.nio.file.Path
import java.time.Duration
import java.util.ResourceBundle
import java.util.concurrent.TimeoutException

/**
 * A common base class for multi-task, dependency-driven programs. This class adds common CLI options and CLI commands
 * to Application for rendering task graphs (the "task-dependencies" sub-command) and running tasks
 * (the "make" sub-command).
 */
@CommandLine.Command(name = "build-system")
abstract class BuildSystemApplication : Application {
    /**
     * Subclasses may override this; it is passed unchanged to each BuildSystem and to every task's
     * description lookup in showInvokableTasks.
     */
    protected open val translations: ResourceBundle? = null

    @CommandLine.Option(
        names = ["-f", "--file"],
        description = ["The build configuration file."],
        paramLabel = "FILE"
    )
    var buildFilePath: Path? = null

    @CommandLine.Option(
        names = ["--untrusted"],
        description = [
            "Set this if the build configuration file (-f) comes from an untrusted source. It will disable any " +
                "features that might allow arbitrary code execution, like hashbang includes."
        ],
        hidden = true
    )
    var untrustedBuildFile: Boolean = false

    @CommandLine.Option(
        names = ["--parallelism"],
        description = ["How many tasks to run in parallel at once."],
        paramLabel = "4",
        defaultValue = "4"
    )
    /**
     * The -1 initializer only shows if picocli never fills this field; when the command line is
     * parsed, defaultValue supplies 4. The value is copied into each BuildSystem and also sizes
     * the terminal progress tracker.
     */
    open var parallelism: Int = -1

    @CommandLine.Mixin
    var cacheOptions = LocalDiskCache.Configuration()

    private val guardForInitialization = ExecutedOnceAssertion()

    private val initializedBuild: InitializedBuild by lazy {
        // If evaluating invokableTasks reads initializedBuild again, the lazy value is not stored
        // yet, so this initializer is entered a second time. The guard turns that second entry
        // into a failure with this message instead of recursing.
        guardForInitialization.checkHappensOnce(
            "Build initialization loop: you are trying to access information about the build graph whilst " +
                "it's being initialized. Try delaying this access until execution time."
        )
        InitializedBuild()
    }

    /**
     * Set only after open() has returned, so close() never forces the lazy cache into existence
     * just to close it.
     */
    private var diskCacheWasInitialized: Boolean = false

    protected val diskCache: DiskCache by lazy {
        try {
            // 1 shl 30 is 1,073,741,824, so a maxSize of 1,073,741,823 fails with this UserError
            // before any cache directory is opened.
            UserError.verify(cacheOptions.maxSize >= (1 shl 30).toLong(), "Conveyor requires at least 1GB allocated to the cache to work.")
            LocalDiskCache(pathToCache, cacheOptions).open().also {
                Logger.info { "Using disk cache at $pathToCache" }
                diskCacheWasInitialized = true
            }
        } catch (e: TimeoutException) {
            // A TimeoutException from open() is reported as a competing instance holding the same
            // cache.
            throw UserError("Another instance is running with the same disk cache. This is not presently supported. [${e.message}]")
        } catch (e: DiskCache.CacheNoLongerFitsException) {
            throw UserError(e)
        }
    }

    /**
     * StandardBuild reads diskCache in its constructor, so the first access to build also opens
     * the cache.
     */
    open val build: Build by lazy {
        StandardBuild()
    }

    /**
     * Holds the exception that make caught most recently, recorded before
     * handleBuildSystemException runs.
     */
    @VisibleForTesting
    internal var getException: Exception? = null

    /**
     * A root with no work of its own: its dependencies are the given tasks, so one BuildSystem
     * built from it runs all of them in a single graph.
     */
    protected inner class AggregatingBuildTask(val tasks: List<BuildTask>) : BuildTask {
        override val dependencies: TaskDependencies = TaskDependencies(tasks)

        override val displayName: String = "Root task"

        override val cliName: String = "root"

        override fun build(shell: Shell) {
        }
    }

    /** Returns the tasks that can be invoked by the user from the CLI. */
    protected abstract val invokableTasks: Set<BuildTask>

    protected open val defaultBuildFileName: String = "build.conf"

    /**
     * A relative default is resolved against the working directory, for example build.conf there.
     */
    protected val buildFilePathOrDefault: Path
        get() = this.buildFilePath ?: Path.of(defaultBuildFileName)

    override fun close() {
        // Skipping this check matters because reading diskCache here would otherwise open a cache
        // that no command used.
        if (diskCacheWasInitialized)
            diskCache.close()
        super.close()
    }

    /** Cached and lazily init'd information available once the build can be created. */
    private inner class InitializedBuild {
        /**
         * Groups tasks by cliName, so each name maps to every task that declares it; a list longer
         * than one marks the name as ambiguous.
         */
        val nameToTasks = invokableTasks.groupBy { it.cliName }
        /**
         * Only names held by exactly one task are kept. A name shared by two or more tasks is
         * dropped, so a lookup here never returns an arbitrary pick.
         */
        val unambiguousNamesToTask = nameToTasks.mapNotNull { (_, mapped) -> mapped.singleOrNull() }.associateBy { it.cliName }
    }

    private inner class StandardBuild : Build {
        override val cache: DiskCache = diskCache

        /**
         * For example, buildFilePath conf/../app/build.conf read from /work gives /work/app. The
         * "." fallback applies only when the normalized absolute path has no parent.
         */
        override val originDirectory: Path = buildFilePathOrDefault.toAbsolutePath().normalize().parent ?: Path.of(".")

        override fun taskByNameOrNull(name: String): BuildTask? {
            val task = initializedBuild.unambiguousNamesToTask[name] ?: return null
            // Asserts that the stored task still reports the requested name; otherwise an
            // IllegalStateException is thrown.
            check(task.cliName == name)
            return task
        }
    }

    /**
     * Returns null after printing why the name failed. A name present in nameToTasks but missing
     * from the unambiguous map is ambiguous; an unknown name also prints the invokable task list.
     */
    private fun systemForTaskName(taskName: String, rerunTasks: List<String>): BuildSystem? {
        val task = initializedBuild.unambiguousNamesToTask[taskName]
        if (task == null) {
            if (taskName in initializedBuild.nameToTasks)
                printError("Task $taskName is ambiguous. Try specifying e.g. -Kapp.machines=mac.amd64")
            else {
                printError("Task $taskName not recognized.")
                showInvokableTasks()
            }
            return null
        }
        return systemForTask(task, rerunTasks)
    }

    protected open fun systemForTask(task: BuildTask, rerunTasks: List<String>): BuildSystem {
        val message = "Constructing build system"
        // The Supplier defers building the message until trace logging is actually enabled.
        org.tinylog.Logger.trace(Supplier { "$message [starting]" })
        val start = System.nanoTime()
        val system = try {
            BuildSystem(task, translations)
        } finally {
            // Placed in finally so that the elapsed time is logged even when the BuildSystem
            // constructor throws.
            val finished = "$message [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
            org.tinylog.Logger.trace(Supplier { finished })
        }
        system.rerunTasks = rerunTasks
        system.parallelism = parallelism
        // A fancy terminal gets a tracker sized to parallelism; otherwise plain progress output is
        // used.
        system.progress = if (TerminalAccess.fancy) TerminalProgressTracker(TerminalAccess.terminal, parallelism) else PlainParallelTaskTracker()
        return system
    }

    protected fun systemForTasks(tasks: List<BuildTask>, rerunTasks: List<String>): BuildSystem {
        return systemForTask(AggregatingBuildTask(tasks), rerunTasks)
    }

    /**
     * Renders the dependency tree of the specified task to the console.
     */
    @CommandLine.Command(
        name = "task-dependencies",
        description = ["Renders the dependency tree of the specified task to the console."]
    )
    open fun taskDependencies(
        @CommandLine.Parameters(description = ["The task to show."], paramLabel = "TASK")
        taskName: String
    ): Int {
        // A blank name lists the available tasks and exits with 0 instead of failing.
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }

        // Exit code 2 means the task name could not be resolved.
        val system = systemForTaskName(taskName, listOf()) ?: return 2
        try {
            println(system.drawDependencyTree(TerminalAccess.fancy))
            return 0
        } catch (e: Throwable) {
            // UserError propagates as is, TaskUnavailableException is wrapped so it reaches the
            // user as a message, and anything else propagates unchanged.
            when (e) {
                is UserError -> throw e
                is TaskUnavailableException -> throw UserError(e)
                else -> throw e
            }
        }
    }

    @CommandLine.Command(
        name = "make",
        description = ["Place the task's results in the output directory."],
        usageHelpAutoWidth = true
    )
    open fun make(
        @CommandLine.Parameters(
            description = ["The task name to run and get. If no task is specified, a list of available tasks is shown."],
            paramLabel = "TASK",
            defaultValue = ""
        )
        taskName: String,
        @CommandLine.Option(
            names = ["-o", "--output-dir"],
            description =
            [
                "The directory to place the results, relative to the directory where the build file is located.",
                "If not specified, `\${DEFAULT-VALUE}` is used."
            ],
            paramLabel = "DIR",
            defaultValue = "./output"
        )
        outputDirectory: Path,
        @CommandLine.Mixin pullingOptions: PullingOptions,
        @CommandLine.Option(
            names = ["--rerun"],
            description = [
                "Force tasks to rerun even if cached: 'all' means everything, 'local' means re-run everything " +
                    "except downloads, and anything else is substring matched against the name of the task case insensitively. " +
                    "--rerun on its own implies local.",
            ],
            arity = "0..1",
            paramLabel = "local|all|<task-name-fragment>",
            split = ",",
            fallbackValue = "local"
        )
        rerunTasks: List<String>?
    ): Int {
        if (taskName.isBlank()) {
            showInvokableTasks()
            return 0
        }

        // An absent --rerun gives null, which becomes an empty list. A bare --rerun gives
        // ["local"] through fallbackValue, and --rerun a,b is split into ["a", "b"].
        val system = systemForTaskName(taskName, rerunTasks ?: listOf()) ?: return 2
        Logger.debug { "Executing build" }
        try {
            system.executeAndGet(outputDirectory, pullingOptions.overwriteMode)
        } catch (e: BuildSystem.CouldNotProbeOutputPath) {
            // This catch comes before the generic one, so this case neither sets getException nor
            // reaches handleBuildSystemException.
            throw UserError(e.message!! + " Try again with --overwrite=HARD_REPLACE to delete it.")
        } catch (e: Exception) {
            // Recorded before the handler runs, because the base handler always throws.
            getException = e
            handleBuildSystemException(e)
            // Reached only when an overriding handler returns normally, because every branch of
            // the base handler throws.
            return 1
        }
        return 0
    }

    /**
     * Subclasses may override this to map further exception types. The base version converts the
     * known output-path and availability errors to UserError and rethrows everything else.
     */
    protected open fun handleBuildSystemException(e: Exception) {
        when (e) {
            is TaskUnavailableException -> {
                throw UserError(e.message!!)
            }

            is BuildSystem.OutputPathWasChanged,
            is BuildSystem.OutputPathExists -> {
                throw UserError("${e.message!!}\nPass --overwrite to replace new files whilst leaving old files behind.")
            }

            else -> throw e
        }
    }

    protected fun showInvokableTasks() {
        // Sorted by name; any task whose description returns null is left out of the list.
        val tasks = initializedBuild.unambiguousNamesToTask.toList().sortedBy { it.first }.mapNotNull { (name, task) -> task.description(translations)?.let { name to it } }
        printInfo("Invokable tasks in ${buildFilePathOrDefault.fileName}:\n" +
            bulletedList(tasks) { (name, description) ->  "$name: $description" }
        )

        // For each shared name, the description is taken from the first task in its group.
        val ambiguousTasks = initializedBuild.nameToTasks.filter { (_, whichTasks) -> whichTasks.size > 1 }.mapNotNull { (name, whichTasks) -> whichTasks.first().description(translations)?.let { name to it } }.sortedBy { it.first }
        if (ambiguousTasks.isNotEmpty()) {
            printInfo("Ambiguous tasks in ${buildFilePathOrDefault.fileName} (try specifying -Kapp.machines):\n" +
                bulletedList(ambiguousTasks) { (name, description) -> "$name: $description" }
            )
        }
    }

    class PullingOptions {
        @CommandLine.Option(
            names = ["--overwrite"],
            description = [
                "What to do if the output directory already exists.",
                "SAFE_REPLACE: Delete --output-dir and replace with build results only if the directory contents weren't changed.  [default]",
                "HARD_REPLACE: Copy build results over the top of the --output-dir.  [default if no parameter]",
                "STOP: Stop with an error if the --output-dir exists.",
            ],
            arity = "0..1",
            paramLabel = "SAFE_REPLACE|HARD_REPLACE|STOP",
            defaultValue = "SAFE_REPLACE",
            fallbackValue = "HARD_REPLACE"
        )
        /**
         * Filled by picocli. When --overwrite is absent, defaultValue gives SAFE_REPLACE; a bare
         * --overwrite gives HARD_REPLACE through fallbackValue.
         */
        lateinit var overwriteMode: BuildSystem.OverwriteMode
    }
}
