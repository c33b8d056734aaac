/*
 * Drives applications through their command line. ExampleApplication runs on the bundled
 * smoke.conf with its data under the temporary dir, its output and errors are captured, and the
 * tests check exit codes, printed text and the files written to output folders. TwinApplication
 * pairs two tasks that share one name with a task whose result is a string, to test name lookup,
 * result printing and several tasks built under one root. The smoke tests go through
 * SmokeTestTools, which compares an output tree with golden files; one of them serves zip and deb
 * packages from a local HTTP server.
 */
package hydraulic.factory

import com.sun.net.httpserver.HttpServer
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.example.ExampleApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.utils.testing.SmokeTestTools
import hydraulic.shell.Shell
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.appendText
import kotlin.io.path.createDirectories
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * A task whose result is a fixed string, used to see that make prints string results.
 */
class Greeting : BuildTaskWithResult<String> {
    override val result get() = "printed result"
    override fun build(shell: Shell) {}
}

/** Two tasks share the name "text". */
@CommandLine.Command(name = "twins")
class TwinApplication(override val pathToCache: Path) : BuildSystemApplication() {
    override fun init() {}
    /**
     * Lazy, so both tasks are created once and shared by invokableTasks and systemForTwins, which
     * lets the tests read their build counts.
     */
    val twins by lazy { listOf(Text(build, "one"), Text(build, "two")) }
    override val invokableTasks: Set<BuildTask> by lazy { twins.toSet() + Greeting() }
    /**
     * Builds both twins under one root, with no extra arguments.
     */
    fun systemForTwins() = systemForTasks(twins, emptyList())
}

class CommandLineTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The smoke config is a classpath resource, turned into a file path for the -f option.
     */
    private val config = Path.of(javaClass.getResource("/smoke.conf")!!.toURI()).toString()

    /** Runs the example program on the test config and returns its exit code, output and errors. */
    private fun example(vararg args: String): Triple<Int, String, String> {
        var exitCode = 0
        // exitCode is set inside the lambda because captured hands back only the output and error
        // text.
        val (out, err) = captured {
            exitCode = ExampleApplication.execute(arrayOf("--data-dir", "$dir/data", "-f", config) + args)
        }
        return Triple(exitCode, out, err)
    }

    @Test
    fun `make lists the tasks, builds one into the output directory and refuses unknown names and a locked cache`() {
        // make without a task name lists the invokable tasks with their descriptions.
        val (_, listing) = example("make")
        assertTrue("* archive: Copies the download into a folder named archive.name." in listing)
        assertEquals(0, example("make", "archive", "-o", "$dir/out").first)
        assertEquals("Hello, smoke test.", dir.resolve("out/copy/data").readText())
        // A cache dir given relative to the working directory must work too.
        val relativeCache = Path.of("").toAbsolutePath().relativize(dir.resolve("relative-cache"))
        assertEquals(0, example("--cache-dir", "$relativeCache", "make", "archive", "-o", "$dir/relative").first)
        assertEquals("Hello, smoke test.", dir.resolve("relative/copy/data").readText())
        val (exitCode, _, err) = example("make", "nosuch")
        // An unknown task name exits with 2, while the locked cache below exits with 1.
        assertEquals(2, exitCode)
        assertTrue("Task nosuch not recognized." in err)
        // Holding a TestBuild open on the same data dir keeps its cache locked, so this make
        // fails.
        TestBuild(dir.resolve("data")).use {
            val (lockedExitCode, _, lockedErr) = example("make", "archive", "-o", "$dir/locked")
            assertEquals(1, lockedExitCode)
            assertTrue("Another instance is running with the same disk cache" in lockedErr)
        }
    }

    @Test
    fun `make protects the output directory as the overwrite mode says`() {
        val out = dir.resolve("out")
        val data = out.resolve("copy/data")
        fun make(vararg mode: String) = example("make", "archive", "-o", "$out", *mode)
        // Repeating make over unchanged output succeeds in the default mode.
        assertEquals(0, make().first)
        assertEquals(0, make("--overwrite", "SAFE_REPLACE").first)
        // STOP refuses any output that already exists.
        assertTrue("already exists" in make("--overwrite", "STOP").third)
        // Editing a built file makes the default mode refuse with has been changed and exit code
        // 1.
        data.appendText(" Edited.")
        val (exitCode, _, err) = make()
        assertEquals(1, exitCode)
        assertTrue("has been changed" in err)
        out.resolve("extra").writeText("kept")
        // --overwrite with no value replaces the build's files and restores data, but leaves the
        // unrelated file extra in place.
        assertEquals(0, make("--overwrite").first)
        assertEquals("Hello, smoke test.", data.readText())
        assertEquals("kept", out.resolve("extra").readText())
        // A folder holding files that no build wrote is refused even in the default mode.
        val foreign = dir.resolve("foreign").createDirectories()
        foreign.resolve("file").writeText("not ours")
        assertTrue("already exists" in example("make", "archive", "-o", "$foreign").third)
    }

    @Test
    fun `task-dependencies draws the tree`() {
        val (exitCode, tree) = example("task-dependencies", "archive")
        assertEquals(0, exitCode)
        // The tree starts with the task's description and its one dependency, and ends with a
        // count of unique tasks.
        assertTrue(tree.startsWith("Archive: Copies the download into a folder named archive.name.\n╰─── Write Base64 to disk: "))
        assertTrue(tree.trim().endsWith("2 unique tasks."))
    }

    @Test
    fun `a shared name is ambiguous, a string result is printed and several tasks build under one root`() {
        // Each call opens a fresh application on the same cache and runs it like a command line.
        fun twins(vararg args: String) = TwinApplication(dir.resolve("cache")).use { app ->
            var exitCode = 0
            captured { exitCode = CommandLine(app).execute(*args) }.let { Triple(exitCode, it.first, it.second) }
        }
        // Both Text tasks answer to text, so the name is ambiguous and make exits with 2.
        val (exitCode, _, err) = twins("make", "text")
        assertEquals(2, exitCode)
        assertTrue("Task text is ambiguous" in err)
        assertTrue("printed result" in twins("make", "greeting", "-o", "$dir/out").second)
        // With parallelism 2, the twins have different texts and therefore different keys, so each
        // builds once.
        TwinApplication(dir.resolve("cache")).use { app ->
            app.parallelism = 2
            app.systemForTwins().execute(dir)
            assertEquals(listOf(1, 1), app.twins.map { it.builds })
        }
    }

    /**
     * A getter, so each use gets a new SmokeTestTools bound to this test's dir.
     */
    private val smoke get() = SmokeTestTools(ExampleApplication::class.java, dir)

    @Test
    fun `a smoke test compares the output tree with a golden file`() {
        // The first call passes against the default golden file. Checking the same output against
        // zip.golden.txt fails, with a -greeting.txt line in the message.
        smoke.buildAndCheck("smoke", dir.resolve("out"), "archive")
        val e = assertFailsWith<AssertionError> { smoke.buildAndCheck("smoke", dir.resolve("out"), "archive", goldenFile = "zip.golden.txt") }
        assertTrue("-greeting.txt" in e.message!!)
    }

    @Test
    fun `a smoke test unpacks zip and deb results`() {
        // Any request path, minus its leading slash, is served from this folder.
        val served = dir.resolve("served").createDirectories()
        ZipOutputStream(served.resolve("pack.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("greeting.txt"))
            it.write("hello".toByteArray())
        }
        val pkg = served.resolve("pkg")
        // A minimal package tree: a DEBIAN/control file and one file under usr/share/pack.
        pkg.resolve("DEBIAN").createDirectories().resolve("control").writeText(
            "Package: pack\nVersion: 1.0\nArchitecture: all\nMaintainer: Test <test@example.com>\nDescription: A test.\n"
        )
        pkg.resolve("usr/share/pack").createDirectories().resolve("greeting.txt").writeText("hello")
        Shell(served).use {
            it.chmod(pkg, "rw-r--r--", "rwxr-xr-x", true)
            // Builds pack.deb from pkg with xz compression and root ownership of the packed files.
            it("dpkg-deb -Zxz --root-owner-group --build pkg pack.deb >log:debug")
        }
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = Files.readAllBytes(served.resolve(exchange.requestURI.path.drop(1)))
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            for (kind in listOf("zip", "deb")) {
                val url = "http://127.0.0.1:${server.address.port}/pack.$kind"
                // download.url points the download task at the served package, and each kind is
                // checked against its own golden file.
                smoke.buildAndCheck("smoke", dir.resolve(kind), "download", extraConfigKeys = mapOf("download.url" to url), goldenFile = "$kind.golden.txt")
            }
        } finally {
            // Stopping in finally frees the port even when a check fails.
            server.stop(0)
        }
    }
}
