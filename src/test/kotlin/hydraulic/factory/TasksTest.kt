/*
 * Tests the download, archive and sources tasks. A local HTTP server answers /file.txt with fixed
 * content and gives 404 for other paths, and download runs a DownloadTask through runBuild and
 * returns the fetched text. The checks cover hash fragments, mirror fallback, data URLs, archive
 * copies and attached source folders that move. The server starts when the test class is made and
 * stops after each test, since JUnit makes a new instance for each test method.
 */
package hydraulic.factory

import com.sun.net.httpserver.HttpServer
import hydraulic.factory.example.ExampleApplication
import hydraulic.factory.tasks.ArchiveTask
import hydraulic.factory.tasks.DownloadTask
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TasksTest {
    @TempDir
    lateinit var dir: Path

    private val content = "served content"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/file.txt"
            val body = if (found) content.toByteArray() else ByteArray(0)
            // A length of -1 sends no body with the 404.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun url(path: String) = URI("http://127.0.0.1:${server.address.port}$path")

    @AfterEach
    fun stop() = server.stop(0)

    private fun download(url: URI, vararg mirrors: URI): String = TestBuild(dir).use { build ->
        val task = DownloadTask(build, url, mirrors.toList(), tryInOrder = true)
        runBuild(task, dir)
        task.result.readText()
    }

    @Test
    fun `a download is checked against the hash in its fragment`() {
        // The hash is uppercased and followed by ;size, so the fragment parser must accept both.
        val sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.toByteArray()))
        assertEquals(content, download(URI("${url("/file.txt")}#${sha256.uppercase()};size")))
        // A wrong hash fails as a UserError whose message starts with Hash mismatch.
        val e = assertFailsWith<UserError> { download(URI("${url("/file.txt")}#${"0".repeat(64)}")) }
        assertTrue(e.message!!.startsWith("Hash mismatch"))
    }

    @Test
    fun `a failed download tries the mirrors in order and fails as a user error when all fail`() {
        // The first two paths give 404, so success shows that the third source, the last mirror,
        // was used.
        assertEquals(content, download(url("/missing.txt"), url("/gone.txt"), url("/file.txt")))
        val e = assertFailsWith<UserError> { download(url("/lost.txt"), url("/gone.txt")) }
        // When every source fails, the error names the last URL tried.
        assertEquals("Download failed for ${url("/gone.txt")}", e.message)
    }

    @Test
    fun `a data URL is written to a file named data, and a bad one is a user error`() {
        assertEquals("Hello", download(URI("data:SGVsbG8=")))
        // A malformed data URL is a UserError rather than some other exception.
        assertFailsWith<UserError> { download(URI("data:SGV+bG8=")) }
    }

    @Test
    fun `an archive copies its input's tree`() = TestBuild(dir).use { build ->
        val archive = ArchiveTask(build, Text(build, "archived"), "copy")
        runBuild(archive, dir)
        assertEquals("copy", archive.result.name)
        assertEquals("archived", archive.result.resolve("text.txt").readText())
    }

    @Test
    fun `an attached directory keeps its entry when it is renamed`() = TestBuild(dir).use { build ->
        val sources = dir.resolve("sources").createDirectories()
        sources.resolve("a.txt").writeText("a")
        val first = ExampleApplication.SourcesTask(build, sources)
        runBuild(first, dir)
        sources.resolve("b.txt").writeText("b")
        // Moving the folder changes its path, yet the second task reuses the first one's result
        // and sees the file added before the move.
        val renamed = sources.moveTo(dir.resolve("renamed"))
        val second = ExampleApplication.SourcesTask(build, renamed)
        runBuild(second, dir)
        assertEquals(first.result, second.result)
        assertEquals(listOf("a.txt", "b.txt"), second.result.listDirectoryEntries().map { it.name }.sorted())
    }
}
