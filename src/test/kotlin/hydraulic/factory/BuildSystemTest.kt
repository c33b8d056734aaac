/*
 * Exercises the build system end to end. Tasks run through runBuild against a disk cache in the
 * temporary dir, and the tests read cacheMisses, per-task build counts and result folders to check
 * caching, rerun selection, cache eviction, unavailability, cycle detection, parallel scheduling,
 * task queries and path resolution. Several tests build more than once against the same dir, so a
 * later run can only hit the cache because an earlier one stored its entries there. Each TestBuild
 * is closed by use before another is opened on the same directory.
 */
package hydraulic.factory

import hydraulic.diskcache.LocalDiskCache
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystem
import hydraulic.factory.builds.CircularDependencyException
import hydraulic.factory.builds.TaskGraph
import hydraulic.factory.builds.TaskUnavailableException
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BuildSystemTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a second build loads from the cache`() = TestBuild(dir).use { build ->
        val first = Text(build, "hello")
        // The first build of a fresh dir must miss for the task itself. The second, equal task
        // then finds the entry, never runs its build (builds stays 0) and still exposes the cached
        // text.txt.
        assertEquals(setOf(first), runBuild(first, dir).cacheMisses)
        val second = Text(build, "hello")
        assertTrue(runBuild(second, dir).cacheMisses.isEmpty())
        assertEquals(0, second.builds)
        assertEquals("hello", second.result.resolve("text.txt").readText())
    }

    @Test
    fun `the cache key holds the version and the dependencies' summaries`() {
        // Seeds the cache with top built over input x. The second TestBuild then checks whether a
        // changed input, a new version or no change at all alters top's key.
        TestBuild(dir).use { build -> runBuild(Text(build, "top", input = Text(build, "x")), dir) }
        TestBuild(dir).use { build ->
            val top = Text(build, "top", input = Text(build, "y"))
            // Only the input's text differs from the seeded run, so this miss shows that the key
            // takes in the dependency's summary.
            assertTrue(top in runBuild(top, dir).cacheMisses)
            val newVersion = Text(build, "top", version = 2, input = Text(build, "y"))
            assertTrue(newVersion in runBuild(newVersion, dir).cacheMisses)
            // An identical version-2 tree is found because the previous line stored it.
            assertTrue(runBuild(Text(build, "top", version = 2, input = Text(build, "y")), dir).cacheMisses.isEmpty())
        }
    }

    @Test
    fun `rerun rebuilds local tasks, all tasks or those whose name starts with a fragment`() = TestBuild(dir).use { build ->
        fun rebuilt(vararg rerun: String): List<String> {
            val remote = Fetch(build, "remote")
            val top = Text(build, "top", input = remote)
            runBuild(top, dir) { rerunTasks = rerun.toList() }
            return listOf(top, remote).filter { it.missedCache }.map { it.text }
        }
        // Sequence: the empty cache builds both; local rebuilds only the Text task; all rebuilds
        // both; FET picks only the Fetch task by the start of its name; no rerun list leaves both
        // cached.
        assertEquals(listOf("top", "remote"), rebuilt())
        assertEquals(listOf("top"), rebuilt("local"))
        assertEquals(listOf("top", "remote"), rebuilt("all"))
        assertEquals(listOf("remote"), rebuilt("FET"))
        assertEquals(listOf(), rebuilt())
    }

    @Test
    fun `opening the cache evicts the least recently used entries over the limit`() {
        // With a limit of 1 and 600 MiB entries, the cache keeps room for a but not for b as well,
        // as the final assertion shows.
        val cache = LocalDiskCache(dir, CommandLine.populateCommand(LocalDiskCache.Configuration(), "--cache-limit", "1"))
        val built = ArrayList<String>()
        fun use(vararg keys: String) = cache.open().use { opened ->
            for (key in keys) opened.get(key) {
                built += key
                RandomAccessFile(it.resolve("big").toFile(), "rw").use { file -> file.setLength(600L shl 20) }
            }
        }
        // After this pass a is the most recently used entry, so the next open evicts b and keeps
        // a. That is why built ends with b alone.
        use("a", "b", "c", "a")
        use("a", "b")
        assertEquals(listOf("a", "b", "c", "b"), built)
    }

    @Test
    fun `a cached task can't depend on a task without a summary`() = TestBuild(dir).use { build ->
        val e = assertFailsWith<IllegalStateException> { runBuild(Text(build, "top", input = Echo("plain")), dir) }
        assertTrue("hydraulic.factory.Echo doesn't implement the Summarizable interface" in e.message!!)
    }

    @Test
    fun `an unavailable dependency makes its dependents unavailable unless it is optional`() {
        // A required Disabled input makes the root unavailable, and the exception carries the
        // reason text.
        val e = assertFailsWith<TaskUnavailableException> { runBuild(Echo("root", Disabled()), dir) }
        assertEquals("Disabled by configuration key app.disabled", e.reason)
        val tolerant = Tolerant(Disabled())
        // Tolerant holds Disabled through an optional dependency, so the build still runs, returns
        // built and leaves that field set to null.
        assertEquals("built", BuildSystem(tolerant).execute(dir))
        assertNull(tolerant.optional)
        class Strict(val required: BuildTask, @OptionalDependency var optional: Disabled?) : BuildTask {
            override fun build(shell: Shell) {}
        }
        // OptionalDependency on one field doesn't help when another plain field holds an
        // unavailable task.
        assertNotNull(Strict(Disabled(), Disabled()).unavailability)
    }

    @Test
    fun `a dependency cycle is reported with its path`() {
        class Loop(var next: BuildTask? = null) : BuildTask {
            override fun build(shell: Shell) {}
        }
        val a = Loop()
        // Builds the cycle a → b → inner Loop → a. The reported path starts and ends at a, hence
        // four entries and four loop names in the message.
        val b = Loop(Loop(a))
        a.next = b
        val e = assertFailsWith<CircularDependencyException> { TaskGraph(a) }
        assertEquals(listOf<BuildTask>(a, b, b.next!!, a), e.path)
        assertEquals("Circular dependency: loop ➤ loop ➤ loop ➤ loop", e.message)
    }

    @Test
    fun `independent tasks run at once but tasks with one cache key don't`() = TestBuild(dir).use { build ->
        val barrier = CyclicBarrier(2)
        // A two-party barrier: left and right each wait here, so the build only gets past this
        // point if both run at the same time. Otherwise the await throws after 10 seconds.
        val meet = { barrier.await(10, TimeUnit.SECONDS); Unit }
        val running = AtomicInteger()
        // Fails if another alone block is already running; the sleep widens the window in which an
        // overlap would be caught.
        val alone = {
            check(running.incrementAndGet() == 1)
            Thread.sleep(100)
            running.decrementAndGet()
            Unit
        }
        val bottom = Text(build, "bottom")
        val left = Text(build, "left", input = bottom, onBuild = meet)
        val right = Text(build, "right", input = bottom, onBuild = meet)
        // Equal texts give the twins one cache key, so only one of them builds and the two must
        // not run together.
        val twins = listOf(Text(build, "twin", onBuild = alone), Text(build, "twin", onBuild = alone))
        class Root(val left: BuildTask, val right: BuildTask, val first: BuildTask, val second: BuildTask) : BuildTask {
            override fun build(shell: Shell) {}
        }
        runBuild(Root(left, right, twins[0], twins[1]), dir) { parallelism = 2 }
        assertEquals(1, twins.sumOf { it.builds })
        // bottom feeds both left and right, yet it is built once.
        assertEquals(1, bottom.builds)
    }

    @Test
    fun `a failing task stops a parallel build`() = TestBuild(dir).use { build ->
        val failing = Text(build, "failing", onBuild = { error("broken") })
        // error throws IllegalStateException, and the same message reaches the caller of the
        // parallel build.
        val e = assertFailsWith<IllegalStateException> { runBuild(Text(build, "top", input = failing), dir) { parallelism = 2 } }
        assertEquals("broken", e.message)
    }

    @Test
    fun `tasks are found by type and drawn without building`() = TestBuild(dir).use { build ->
        val root = Echo("root", Text(build, "top", input = Fetch(build, "remote")))
        // Querying and drawing only need a BuildSystem; nothing is executed.
        val system = BuildSystem(root, null)
        // remote also counts as a Text here, so the query finds both tasks below Echo.
        assertEquals(setOf("top", "remote"), system.queryTasksOfType<Text>().results.map { (it.task as Text).text }.toSet())
        val tree = BuildSystem(Echo("root", Tolerant(Disabled()))).drawDependencyTree(false)
        // Line separators are turned into \n so that the comparison doesn't depend on the
        // platform. The unavailable task is drawn with its reason in brackets.
        assertEquals("""
            Echo
            ╰─── Tolerant
                 ╰─── Disabled  [Disabled by configuration key app.disabled]

            3 unique tasks.
        """.trimIndent(), tree.replace(System.lineSeparator(), "\n"))
    }

    @Test
    fun `a path resolves to the task it lands in`() = TestBuild(dir).use { build ->
        val text = Text(build, "t")
        val echo = Echo("e")
        // Registers both tasks with the build so that resolvePath can map paths in their folders,
        // text and echo under dir, back to the tasks.
        build.tasks += listOf(text, echo)
        // ORIGIN/ resolves from the build dir rather than from text's folder, landing in echo with
        // sub/file left over. A bare task folder name leaves an empty remainder.
        assertEquals(Build.ResolutionResult(dir.resolve("echo/sub/file"), echo, "sub/file"), build.resolvePath(text, "ORIGIN/echo/sub/file"))
        assertEquals(Build.ResolutionResult(dir.resolve("echo"), echo, ""), build.resolvePath(null, "echo"))
        // A bare relative path resolves from the origin task's folder and reports no task. Paths
        // leading out of dir, or to dir itself, also report neither task nor remainder.
        assertEquals(Build.ResolutionResult(dir.resolve("text/file"), null, null), build.resolvePath(text, "file"))
        assertEquals(Build.ResolutionResult(dir.resolveSibling("outside"), null, null), build.resolvePath(null, "../outside"))
        assertEquals(Build.ResolutionResult(dir, null, null), build.resolvePath(null, "."))
    }
}
