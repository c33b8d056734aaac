package hydraulic.factory.builds

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.CachedBuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.IgnoreTaskProgressTracker
import hydraulic.progress.ParallelProgressConsumer
import hydraulic.progress.ProgressEmitter
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles
import org.tinylog.Level
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries

/**
 * Schedules and executes a tree of tasks, determining the correct order of execution and potentially running tasks in parallel.
 *
 * @param taskToBuild The top level task that will be built.
 */
class BuildSystem(
    val taskToBuild: BuildTask, internal val translations: ResourceBundle? = null){

    /**
     * Task names that force cached tasks to rerun. "all" matches every cached task, "local"
     * matches those that don't use the network, and any other entry matches tasks whose cliName
     * starts with its lowercased form.
     */
    var rerunTasks: List<String> = emptyList()

    /**
     * The graph is converted into BuildNode wrappers so that unavailability can be recorded per
     * node without touching the tasks themselves.
     */
    private val taskGraph: TaskGraph.Node<BuildNode> =
        TaskGraph(taskToBuild).root.map{ node, _ -> BuildNode(node.content) }
    /**
     * Keyed by identity, so two tasks that compare equal are still tracked separately. A key that
     * is present with a null value still counts as completed.
     */
    private val tasksToResults = IdentityHashMap<BuildTask, Any?>()
    /**
     * Lets copyUnavailability query each task's unavailability only once, so queries, drawing and
     * execution all see the same snapshot.
     */
    private var checkedForUnavailability = false
    private lateinit var overallBuildTracker: ProgressEmitter
    /** Receives progress reports from the tasks. It is closed when [execute] finishes. */
    var progress: ParallelProgressConsumer = IgnoreTaskProgressTracker
    /** True after [execute] has been called. This object can not be re-used. */
    private var executed = false
    /** The current output (results) directory that steps should be writing to, set by [execute]. */
    private lateinit var outputDirectory: Path
    /** Caching tasks that have reported a cache miss. Populated when caching tasks are executed. */
    private val _cacheMisses: MutableSet<CachedBuildTask<*>> = Collections.synchronizedSet(LinkedHashSet())
    /**
     * Only meaningful after execute, because misses are recorded while cached tasks run.
     */
    val cacheMisses: Set<CachedBuildTask<*>> get() {
        check(executed)
        return _cacheMisses
    }
    /**
     * Number of tasks that can be run in parallel. Only tasks that are free of dependencies on one another can be run in parallel.
     * The default is 1, meaning sequential execution.
     */
    var parallelism = 1
        set(value) {
            // Values below one are rejected. Zero worker threads could never make progress.
            check(value >= 1)
            field = value
        }

    private val threadCounter = AtomicInteger(0)
    /**
     * Created lazily so the pool size reflects parallelism as it stands at first use. Changing
     * parallelism after that has no effect.
     */
    private val threadPool: ExecutorService by lazy {
        Executors.newFixedThreadPool(parallelism) { WorkerThread(threadCounter.getAndIncrement(), it) }
    }

    /**
     * Cache keys that have already been force-rerun during this build. A second task with the same
     * key loads the fresh result instead of rebuilding it.
     */
    private val alreadyRerun = ConcurrentHashMap<String, Boolean>()

    /**
     * # Query
     * Collects all tasks of type [T] and returns them.
     *
     * You can do this without executing the tree.
     *
     * @return Depending on the type of query, a collection of results.
     */
    inline fun <reified T: BuildTask> queryTasksOfType() = queryTasksOfType(T::class.java)

    /**
     * # Query
     * Collects all tasks of the given [type] and returns them.
     *
     * You can do this without executing the tree.
     *
     * @param type The type of task to query for.
     * @return Depending on the type of query, a collection of results.
     */
    fun queryTasksOfType(type: Class<out BuildTask>): GraphQueryResult {
        // Unavailability has to be copied before filtering, otherwise every result would report
        // null.
        copyUnavailability()
        val result = IdentityHashMap<BuildTask, GraphQueryResult.TaskResult>()

        taskGraph.forEach {
            if (type.isInstance(it.content.task))
                // Keyed by task identity, so a task reached through several paths is reported
                // once.
                result[it.content.task] = GraphQueryResult.TaskResult(it.content.task, it.content.unavailability)
        }

        return GraphQueryResult(result.values.toSet())
    }

    /**
     * Draws a neat ASCII / Unicode representation of the build tree.
     *
     * @param ansiColors Whether to enable ANSI color codes.
     * @return A tree depiction of the build system.
     */
    @Throws(TaskUnavailableException::class)
    fun drawDependencyTree(ansiColors: Boolean): String {
        copyUnavailability()
        val (node, unique) = dependencyTreeToANSITree(ansiColors)

        val options = TreeOptions()
        options.setStyle(TreeStyles.UNICODE_ROUNDED)

        val text = TextTree.newInstance(options).render(node)
        // The count covers distinct tasks, not tree nodes. A task shared by two parents is drawn
        // twice but counted once.
        return "$text${System.lineSeparator()}$unique unique tasks."
    }

    private fun dependencyTreeToANSITree(fancy: Boolean): Triple<DefaultNode, Int, Int> {
        val node = taskGraph
            .map { it, children ->
                ASCIITreeNode(
                    this, fancy, it.content.task.displayName, it
                ).apply {
                    // Children are sorted by name so the rendered tree is the same from run to
                    // run.
                    setChildren(children.sortedBy { child -> child.displayName })
                }
            }

        var unavailable = 0

        // This counts nodes rather than unique tasks, so a shared unavailable task is counted once
        // per appearance.
        iterateDependencyTree(node) { if (it.unavailability != null) unavailable++ }

        val uniqueTasks = LinkedHashMap<BuildTask, ASCIITreeNode>()

        iterateDependencyTree(node) { uniqueTasks[it.taskNode.content.task] = it }

        return Triple(node.content, uniqueTasks.size, unavailable)
    }

    /**
     * Executes all tasks in the dependency tree that need to be executed.
     *
     * Returns the result of the final task.
     */
    fun execute(outputDirectory: Path = Path.of(".")): Any? {
        // A second call fails here. Results, cache misses and the thread pool all belong to a
        // single run.
        check(!executed)
        executed = true
        this.outputDirectory = outputDirectory

        return progress.use {
            try {
                copyUnavailability()
                val unavailability = taskGraph.content.unavailability
                // If the root itself is unavailable, nothing can be produced, so the build fails
                // before any task runs.
                if (unavailability != null) throw TaskUnavailableException(taskGraph.content.task, unavailability.reason)
                val (_, uniqueTasks, unavailableTasks) = dependencyTreeToANSITree(false)

                // The total is the number of unique tasks minus unavailable nodes. Example: with
                // 10 unique tasks and 2 unavailable, progress counts to 8.
                val report = ProgressReport("Building", uniqueTasks - unavailableTasks)
                overallBuildTracker = ProgressEmitter(report, progress)

                Logger.debug { "Dependency tree:\n${drawDependencyTree(false)}" }
                if (parallelism == 1)
                    serialScheduler()
                else
                    parallelScheduler()
                // The schedulers stop when nothing is ready. If the root has no result at that
                // point, it was never reached.
                check(tasksToResults.contains(taskGraph.content.task))
                tasksToResults[taskGraph.content.task]
            } finally {
                // The tracker is only missing when failure happened before it was assigned, for
                // example because the root was unavailable.
                if (::overallBuildTracker.isInitialized)
                    Logger.debug { "Ran ${overallBuildTracker.lastReport.completed} tasks." }
                // Shutting down forces the lazy pool into existence even for serial builds. That
                // is harmless, but it creates the pool.
                threadPool.shutdown()
            }
        }
    }

    /**
     * Executes the current dependency tree and finds out what the (final) result is. If that result is a Path, or the
     * task or its result is [Gettable], the path is copied to the [out] directory. String results are printed instead.
     * If the output directory exists and isn't empty, [overwriteMode] decides what happens. With
     * [OverwriteMode.SAFE_REPLACE] the directory is only replaced if it hasn't been modified since it was marked as
     * the output of a previous run.
     */
    @Throws(OutputPathExists::class)
    fun executeAndGet(
        out: Path, overwriteMode: OverwriteMode = OverwriteMode.STOP, getTracker: Progress.Consumer? = null
    ): Unit = Shell(out).use { shell ->
        val replace = if (shell.dir().exists() && shell.dir().listDirectoryEntries().isNotEmpty()) {
            // Only reached when the directory exists and has at least one entry. An empty or
            // missing directory is used without checks.
            when (overwriteMode) {
                OverwriteMode.STOP -> throw OutputPathExists(shell.dir())
                OverwriteMode.HARD_REPLACE -> false
                OverwriteMode.SAFE_REPLACE -> {
                    try {
                        if (shell.modifiedSinceMark(shell.dir(), "factory-output", false))
                            throw OutputPathWasChanged(shell.dir())
                    } catch (e: Shell.NoSuchMarkException) {
                        throw OutputPathExists(shell.dir())
                    } catch (e: OutputPathWasChanged) {
                        throw e
                    } catch (e: Exception) {
                        throw CouldNotProbeOutputPath(shell.dir(), e)
                    }
                    // A safe replace deletes the old directory first, whereas a hard replace
                    // copies over its existing contents.
                    true
                }
            }
        } else
            false

        val result = execute(shell.dir())
        if (result is String) {
            // String results are printed rather than copied.
            println(result)
            return@use
        }
        // If the task itself is gettable, take it's output. Otherwise we require it to return a Path.
        val pathToGet = when (taskToBuild) {
            is Gettable -> taskToBuild.pathToGet
            else -> when (result) {
                is Gettable -> result.pathToGet
                is Path -> result
                // A task with no result has nothing to copy, so the output directory is left as
                // execute wrote it.
                null -> return@use
                else -> throw IllegalStateException("Task ${taskToBuild.displayName} returned ${result::class.java} but this should have been " +
                        "handled already.")
            }
        }

        shell.trackProgressWith(getTracker ?: IgnoreProgress)
        shell.setLoggingLevel(Level.OFF)
        // Deletion happens only after the build has succeeded, so a failed build leaves the
        // previous output in place.
        if (replace) shell.rm(shell.dir())
        shell.mkdir(shell.dir())
        shell.cp(pathToGet, shell.dir())
        val hashingMessage = "Hashing output tree for replacement safety"
        org.tinylog.Logger.trace(Supplier { "$hashingMessage [starting]" })
        val start = System.nanoTime()
        try {
            try {
                // This mark is what a later SAFE_REPLACE run checks to detect hand edits to the
                // output.
                shell.mark(shell.dir(), "factory-output", Shell.MarkType.METADATA)
            } catch (e: Exception) {
                // Extended attributes aren't always available, e.g. on VM file systems.
                Logger.error(e, "Could not mark output directory with an extended attribute; VM file system?")
            }
        } finally {
            val finished = "$hashingMessage [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
            org.tinylog.Logger.trace(Supplier { finished })
        }
    }

    /**
     * Find all tasks with satisfied dependencies, that are able to be run now. This is essentially a topological sort.
     */
    private fun findReadyTasks(): List<TaskGraph.Node<BuildNode>> {
        val found = HashSet<BuildTask>()
        val list = LinkedList<TaskGraph.Node<BuildNode>>()
        findReadyTasksInner(this, found, list, taskGraph)
        return list.toList()
    }

    /**
     * This is a depth-first walk. A node is ready once every available dependency has a result.
     * Found prevents a task reached through several paths from being listed twice in one pass.
     */
    private fun findReadyTasksInner(system: BuildSystem, found: HashSet<BuildTask>, list: LinkedList<TaskGraph.Node<BuildNode>>, node: TaskGraph.Node<BuildNode>) {
        var ready = true
        // Unavailable dependencies don't block their dependents. Unavailable tasks are never scheduled and their
        // dependencies aren't visited.
        val available = node.content.unavailability == null
        if (available) {
            node.dependencies.forEach {
                findReadyTasksInner(system, found, list, it)
                // Dependencies are visited before the ready check, so ready leaves deeper in the
                // graph get listed in the same pass.
                if (!system.tasksToResults.contains(it.content.task) && it.content.unavailability == null) ready = false
            }
        }
        if (available && ready && !system.tasksToResults.contains(node.content.task) && !found.contains(node.content.task)) {
            list.add(node)
            found.add(node.content.task)
        }
    }

    private fun copyUnavailability() {
        if (checkedForUnavailability) return
        taskGraph.forEach { it.content.unavailability = it.content.task.unavailability }
        checkedForUnavailability = true
    }

    internal class BuildNode(val task: BuildTask, var unavailability: BuildTask.Unavailable? = null)

    private fun serialScheduler() {
        while (true) {
            val nodes = findReadyTasks()
            // The loop ends when no task is ready, either because all tasks are done or because
            // nothing reachable remains.
            if (nodes.isEmpty()) break
            Logger.debug { "Ready to execute: ${nodes.joinToString { it.content.task.displayName }}" }
            for (node in nodes) {
                val task = node.content.task

                // findReadyTasks never returns unavailable nodes. This check guards against that
                // changing.
                check(node.content.unavailability == null)
                val cacheKey = if (task is CachedBuildTask<*>) formatCacheKey(task, node) else null
                tasksToResults[task] = executeTask(task, listOf(task), progress, 0, cacheKey)
            }
        }
    }

    private fun parallelScheduler() {
        val inProgress = IdentityHashMap<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>()
        // Cache keys of the caching tasks currently being executed, so that tasks with the same key don't run at the
        // same time.
        val inProgressCachingTasks = LinkedList<Pair<String, BuildTask>>()
        try {
            while (true) {
                val nodes = findReadyTasks()
                if (nodes.isEmpty()) break
                nodes
                    .filter { !inProgress.containsKey(it.content.task) }
                    .forEach { node ->
                        val task = node.content.task
                        val cacheKey = if (task is CachedBuildTask<*>) {
                            val key = formatCacheKey(task, node)
                            // Two ready tasks with the same cache key would build the same entry
                            // concurrently. Only the first is started, and the other is picked up
                            // in a later pass.
                            if (!inProgressCachingTasks.any { it.first == key }) {
                                inProgressCachingTasks.add(Pair(key, task))
                                key
                            } else null
                        } else null
                        if (cacheKey == null && task is CachedBuildTask<*>) {
                            // Skip this one, it's race with another worker.
                        } else {
                            inProgress[task] = CompletableFuture.supplyAsync({
                                val worker = Thread.currentThread() as WorkerThread
                                // The thread factory numbers threads from 0, so the index is a
                                // valid progress slot.
                                check(worker.index in (0 until parallelism))
                                val result = executeTask(task, listOf(task), progress, worker.index, cacheKey)
                                Pair(task, result)
                            }, threadPool)
                        }
                    }
                // Waits for one task at a time. If inProgress were empty here, anyOf would
                // complete with null and the cast would fail. That case needs every ready task to
                // be skipped as a duplicate.
                val completed = CompletableFuture.anyOf(*inProgress.values.toTypedArray())
                @Suppress("UNCHECKED_CAST")
                val (task, result) = completed.get() as Pair<BuildTask, Any?>
                tasksToResults[task] = result
                inProgress.remove(task)
                val iterator = inProgressCachingTasks.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().second == task) {
                        iterator.remove()
                        // A task has at most one entry.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Logger.debug { "Parallel build failed, stopping build workers" }
            threadPool.shutdownNow()
            val awaitSec = 5L
            // shutdownNow only interrupts the workers. Tasks that ignore interrupts can outlive
            // this wait, which then just logs a warning.
            val terminated = threadPool.awaitTermination(awaitSec, TimeUnit.SECONDS)
            if (!terminated) PrintUtils.printWarning("Build tasks did not shut down cleanly within $awaitSec seconds.")
            // A task's own failure arrives wrapped by the future; it is rethrown as the task threw it.
            throw (e as? ExecutionException)?.cause ?: e
        }
    }

    private fun executeTask(task: BuildTask, taskPath: List<BuildTask>, progress: ParallelProgressConsumer, index: Int, cacheKey: String?): Any? {
        val thread = Thread.currentThread()
        val oldThreadName = thread.name
        // The thread name is restored in finally because pool threads are reused for other tasks.
        thread.name = "Build worker: ${task.cliName}"
        try {
            val taskPathString = taskPathToString(taskPath)
            val tracker = progress.startTask(index, task.displayName)
            if (task is Progress.Trackable) task.trackProgressWith(tracker)
            if (task.usesConsole) progress.suppressConsoleIO()
            when (task) {
                is CachedBuildTask<*> -> {
                    // Both schedulers always compute a key for cached tasks before calling here.
                    checkNotNull(cacheKey)
                    val rerunsThis = rerunTasks.any { it == "all" || (it == "local" && !task.usesNetwork) || task.cliName.startsWith(it.lowercase()) }
                    // The put returns null only for the first caller with a given key, so
                    // concurrent tasks sharing a key force at most one rebuild.
                    val rerunsThisFirst = rerunsThis && alreadyRerun.put(cacheKey, true) == null
                    task.load(cacheKey, rerunsThisFirst)
                    if (task.missedCache) _cacheMisses += task
                }
                else -> {
                    Shell(outputDirectory).use { shell ->
                        shell.mkdir(outputDirectory)
                        shell.trackProgressWith(tracker)
                        Logger.info { "Executing $taskPathString" }
                        task.build(shell)
                    }
                }
            }

            val returnValue = if (task is BuildTaskWithResult<*>) task.result else null

            // This is skipped if the task throws. The build then fails as a whole.
            if (task.usesConsole) progress.unsuppressConsoleIO()

            (tracker as? AutoCloseable)?.close()
            overallBuildTracker.increment()

            Logger.debug { "Done: $taskPathString" }
            return returnValue
        } finally {
            thread.name = oldThreadName
        }
    }

    private fun taskPathToString(taskPath: List<BuildTask>): String
            = taskPath.joinToString(" \u27a4 ") { it.displayName }

    /** Renders the task and summaries of its dependencies as Markdown, which serves as the task's cache key. */
    private fun formatCacheKey(task: CachedBuildTask<*>, node: TaskGraph.Node<BuildNode>): String {
        // Every dependency must be Summarizable, otherwise a change in its output couldn't alter
        // this key.
        val decls = node.dependencies
            .map { dependency ->
                val item = dependency.content.task
                if (item !is Summarizable)
                    throw IllegalStateException("Task ${item::class.java.name} doesn't implement the " +
                            "Summarizable interface. You can't depend on this from a caching task as Factory " +
                            "can't tell when it has changed.")
                val unavailability = dependency.content.unavailability
                Pair(item.cliName, if (unavailability != null) {
                    "Task unavailable: ${unavailability.reason}"
                } else
                    task.internal_summarizeDependency(item))
            }
        val depDecls = if (decls.isEmpty()) emptyList() else {
            // Single-line summaries become bullets under one heading, and multi-line summaries
            // each get their own subheading.
            val combinedDeps = decls.partition { it.second.contains('\n') }
            val singleLines = combinedDeps.second.joinToLines("* ") { "${it.first}: ${it.second}" }
            val multiLines = combinedDeps.first.map { (name, fmt) -> listOf("### $name", fmt) }
            listOf("## Dependencies", singleLines) + multiLines.flatten()
        }
        // Version 1 adds nothing, so keys created before versioning stay unchanged. Example:
        // version 3 gives the title "# Name v3".
        val version = (if (task.version > 1) "v${task.version}" else "")
        val titleLine = "# ${task.displayName} $version".trim()
        return listOf(titleLine, task.cacheKey).plus(depDecls).filter { it.isNotEmpty() }
            .joinToString("\n\n").replace("\n\n\n", "\n\n")
    }

    private fun iterateDependencyTree(node: TaskGraph.Node<ASCIITreeNode>, function: (ASCIITreeNode) -> Unit) {
        val stack = LinkedList<ASCIITreeNode>()
        stack.add(node.content)

        while (stack.isNotEmpty()) {
            // The walk is depth-first and visits shared subtrees once per parent.
            val item = stack.pop()
            function(item)
            @Suppress("UNCHECKED_CAST")
            stack.addAll(item.children as Collection<ASCIITreeNode>)
        }
    }

    class OutputPathExists(val out: Path)
        : RuntimeException("The output file/directory ${out.fileName} already exists and would be overwritten.")
    class OutputPathWasChanged(val out: Path)
        : RuntimeException("The output file/directory ${out.fileName} has been changed and would be overwritten.")
    class CouldNotProbeOutputPath(dir: Path, cause: Throwable)
        : RuntimeException("Could not probe $dir to determine if it's safe to replace, maybe it's on a network or virtual file system?", cause)

    enum class OverwriteMode {
        /** Stop execution with an error. This is the default. */
        STOP,

        /**
         * Only replace the contents of the directory if the extended attributes of the directory itself look like it
         * was previously the output of this tool.
         */
        SAFE_REPLACE,

        /** Overwrite the contents of the directory regardless of provenance. */
        HARD_REPLACE
    }

    class GraphQueryResult(val results: Set<TaskResult>) {
        class TaskResult(val task: BuildTask, val availability: BuildTask.Unavailable?) {
            /**
             * Equality is delegated to the task and compares a TaskResult against the raw task,
             * not against another TaskResult. It is therefore not symmetric.
             */
            override fun equals(other: Any?): Boolean = task == other
            override fun hashCode(): Int = task.hashCode()
            override fun toString(): String = task.toString()
        }
    }

    /**
     * The thread name counts from 1, while index counts from 0 and is used as the progress slot.
     */
    private class WorkerThread(val index: Int, val runnable: Runnable) : Thread("Build task worker ${index+1}"){
        override fun run() = runnable.run()
    }
}
