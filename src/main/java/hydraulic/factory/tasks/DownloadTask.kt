package hydraulic.factory.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.kotlin.utils.getSingleEntry
import hydraulic.kotlin.utils.text.truncate
import hydraulic.progress.ProgressReport
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * Downloads a single URL, trying the mirrors too if the download fails. Can check against a hash, expressed as a
 * fragment: "http://url.here/#{digest}", where digest is the hex string of the SHA-256 of the file; anything after a
 * ';' in the fragment is ignored. Bytes are cached based on the URL. The URL may declare as its scheme "data", in which
 * case, the rest of the URI is interpreted as a base64 string and is written directly to disk.
 */
class DownloadTask(
    build: Build,
    val url: URI,
    val mirrors: List<URI> = listOf(),
    val tryInOrder: Boolean = false
) : CachedTreeTask(build, version = 1) {
    /**
     * Exposed as a static so callers can check a URI's scheme before constructing a task.
     */
    companion object {
        @JvmStatic
        val supportedProtocols = setOf("http", "https", "data")
    }

    private val isDataURL = url.scheme == "data"
    private val fileName = url.path.orEmpty().substringAfterLast('/')
    override val usesNetwork: Boolean get() = true
    override val displayName: String get() = if (isDataURL) "Write Base64 to disk" else "Download $fileName"
    /**
     * The full URL, fragment included, is the key, so changing the expected hash or switching
     * between http and https re-downloads.
     */
    override val cacheKey: String get() = url.toString()
    override val progressReportBase: Progress get() = ProgressReport(if (isDataURL) "Writing Base64 to disk" else "Downloading $fileName")

    override fun build(shell: Shell) {
        // A data URL never touches the network or mirrors; its payload becomes the single output
        // file named "data".
        if (isDataURL) {
            val invalidURL = "URL is not valid base64: ${url.toString().truncate(20)}"
            val bytes = try {
                // Uses the URL-safe alphabet ('-' and '_'), so standard base64 containing '+' or
                // '/' is rejected as invalid.
                Base64.getUrlDecoder().decode(url.schemeSpecificPart)
            } catch (e: Throwable) {
                // Only a decode failure becomes a UserError; anything else propagates unchanged.
                when (e) {
                    is UserError -> throw e
                    is IllegalArgumentException -> throw UserError(invalidURL, e)
                    else -> throw e
                }
            }
            Files.write(with(shell) { dir() / "data" }, bytes)
            return
        }
        val file = download(shell)

        // Verify hash if present.
        url.fragment?.let { fileHash ->
            val expectedHash = fileHash.lowercase().substringBefore(';')
            val diskHash = shell.sha256(file)

            // Both sides are lowercased, so hex digests in either case match.
            if (expectedHash != diskHash.lowercase())
                throw UserError("Hash mismatch for $url - expected $expectedHash but got $diskHash. The presence of the hash indicates that this file wasn't expected to change, so you should investigate carefully to rule out a compromised server.")
        }
    }

    private fun download(shell: Shell): Path {
        // Populate the list of URLs we'll try in order.
        val allURLs = listOf(url) + mirrors
        // Without ordering, mirrors are shuffled together with the primary URL, spreading load;
        // the primary may not be tried first.
        val urlsToTry = if (tryInOrder) allURLs else allURLs.shuffled()

        for (url in urlsToTry) {
            try {
                val downloadOpts = Shell.DownloadOptions(url)
                downloadOpts.userAgent = "Hydraulic Factory"
                val progressTracker = shell.progressTracker
                // Strips the message from each report so progress keeps the task's own label
                // rather than wget's text.
                shell.trackProgressWith { progressTracker.accept(it.immutableReport().withMessage(null)) }
                return shell.wget(shell.dir(), downloadOpts)
            } catch (e: Exception) {
                // Only network and HTTP failures move on to the next URL; any other exception
                // aborts at once.
                if (e is Shell.HttpException || e is IOException) {
                    // The loop variable shadows the property, so the failure message names the
                    // last URL tried, not the primary one.
                    if (url == urlsToTry.last()) {
                        // Last URL was reached: the task is actually failed this time.
                        throw UserError("Download failed for $url", e)
                    } else {
                        // Try again with a new URL.
                        PrintUtils.printWarning("Download failed, retrying with an alternative URL: $url")
                    }
                } else throw e
            }
        }
        // The loop either returns or throws on its last element, since the list always holds at
        // least the primary URL.
        error("Unreachable")
    }

    override val result: Path
        get() = super.result.getSingleEntry()
}
