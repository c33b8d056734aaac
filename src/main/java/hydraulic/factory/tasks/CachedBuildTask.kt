package hydraulic.factory.tasks

import hydraulic.diskcache.DiskCache.OpenedEntry
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.types.progress.Progress.Consumer
import hydraulic.types.progress.Progress.Trackable
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

/**
 * A build task whose output lives in a disk cache entry. On a cache miss the entry is generated
 * by [build]; in either case [loadFrom] then turns the entry into the result.
 *
 * Implementing classes must call the shell() function to execute their work.  shell() objects are
 * closed for you and may not escape the generate phase.
 */
abstract class CachedBuildTask<T> (
    build: Build,
    open val version: Int
) : BuildTaskWithResult<T>, Summarizable, Trackable, Gettable {

    init {
        // Version starts at 1; zero or negative is rejected.
        check(version >= 1)
    }

    private lateinit var _pathToGet: Path

    override val pathToGet: Path
        get() = _pathToGet

    private val cache = build.cache

    private var shellWorkingDir: Path? = null
    private val shells = LinkedList<Shell>()

    var progressTracker: Consumer = IgnoreProgress
        private set
    override fun trackProgressWith(consumer: Consumer): Trackable {
        progressTracker = consumer
        return this
    }

    protected open val progressReportBase: Progress?
        get() = ProgressReport(displayName)

    protected open fun summarizeDependency(dependency: Summarizable): String {
        return dependency.summarize()
    }

    /** Gives the rest of the module access to [summarizeDependency]. */
    internal fun internal_summarizeDependency(dependency: Summarizable): String {
        return summarizeDependency(dependency)
    }

    protected fun shell(): Shell {
        // Only set while load runs, so shells can't be created before or after it.
        val shellWorkingDir = shellWorkingDir ?: error("A shell can only be obtained inside the generateTo method.")
        val shell = Shell(shellWorkingDir)
        shell.trackProgressWith(progressTracker)
        // Tracked so load can close every shell it handed out, even on failure.
        shells.add(shell)
        return shell
    }

    var missedCache = false
        get() {
            // Whether the cache missed is only known after load has finished.
            check(hasRun)
            return field
        }
        private set

    protected open val desiredCacheMode get() = CacheMode.IMMUTABLE
    private lateinit var actualCacheMode: CacheMode
    private val openedSubEntries = LinkedList<OpenedEntry>()
    protected fun get(cacheKey: String, block: (path: Path) -> Unit): Path {
        // A forced rerun of the task also reruns every sub-entry it opens.
        val opened = cache.get(cacheKey, rerun = actualCacheMode == CacheMode.RERUN) {
            block(it)
        }

        // Kept open until load ends, then closed in its finally block.
        openedSubEntries.add(opened)
        return opened.directory
    }

    protected fun edit(cacheKey: String, block: (path: Path) -> Unit): Path {
        val opened = cache.edit(cacheKey, rerun = actualCacheMode == CacheMode.RERUN) {
            block(it)
        }

        openedSubEntries.add(opened)
        return opened.directory
    }

    /** Signature of this cache entry, set once the task has been loaded. */
    private var summaryHash: String? = null
    @Synchronized
    override fun summarize(): String {
        return summaryHash
            ?: error("${javaClass.name}.summarize() called before the task was built.")
    }

    /**
     * This function calculates the result of this CachedBuildTask
     */
    @Throws(Exception::class)
    abstract override fun build(shell: Shell)

    abstract val cacheKey: String
    @Throws(Exception::class)
    protected abstract fun loadFrom(cacheEntry: Path): T

    private var hasRun = false
    /**
     * Loads the task from its cache key.
     */
    internal fun load(cacheKey: String, rerun: Boolean) {
        try {
            // A task loads at most once; its result and summary are fixed afterwards.
            check(!hasRun)
            threadSafetyCheck()
            // A rerun request overrides the subclass's desired mode.
            actualCacheMode = if (rerun) CacheMode.RERUN else desiredCacheMode
            Logger.info(cacheKey)

            // Runs only on a cache miss, with the new entry as the working directory for build.
            val block: (Path) -> Unit = {
                missedCache = true
                this.shellWorkingDir = it
                build(shell())
            }

            val cacheEntry = when (actualCacheMode) {
                CacheMode.MUTABLE   -> cache.edit(cacheKey, rerun = false, block)
                CacheMode.IMMUTABLE -> cache.get(cacheKey, rerun = false, block)
                CacheMode.RERUN     -> cache.get(cacheKey, rerun = true, block)
            }.directory

            this.shellWorkingDir = cacheEntry
            // Result and path are set only after the entry exists, whether it was built now or
            // earlier.
            _result = loadFrom(cacheEntry)
            _pathToGet = cacheEntry

            // This shell runs in the finished entry and is closed with the rest in finally.
            shell().run {
                // Reuse a stored summary, otherwise fingerprint the entry and store that.
                summaryHash = xattr(cacheEntry, "summary") ?: run {
                    // The fingerprint is computed once per entry and cached as an xattr, so later
                    // loads skip rehashing.
                    val value = hash(cacheEntry, "fingerprint")
                    xattr(cacheEntry, "summary", value)
                    value
                }
            }

            // Clearing this makes any later shell() call fail.
            shellWorkingDir = null
            hasRun = true
        } finally {
            shells.forEach { it.close() }
            openedSubEntries.forEach { it.close() }
            // Released by the loading thread even on failure, so another thread may retry the load.
            loadedBy.compareAndSet(Thread.currentThread(), null)
        }
    }

    private val loadedBy = AtomicReference<Thread?>(null)
    private fun threadSafetyCheck() {
        // A second concurrent load fails fast instead of racing on the same entry.
        val prev = loadedBy.getAndSet(Thread.currentThread()) ?: return
        error("Task loaded by more than one thread: current=${Thread.currentThread()}, prev=$prev")
    }

    enum class CacheMode {
        /** Load from cache if task has a cache entry. */
        IMMUTABLE,
        /** Opens the cache entry with rerun requested. */
        RERUN,
        /** Opens the cache entry for editing. */
        MUTABLE,
    }

    private var _result: T? = null

    override val result: T
        get() = _result
            ?: error("${this::class.java.simpleName} is being accessed before it's been built.")
}
