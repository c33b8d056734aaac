package hydraulic.shell

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.ProgressReport
import hydraulic.types.progress.Progress
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText

/**
 * Does file, process and network work relative to a working directory, logging what it does.
 */
class Shell(dir: Path) : AutoCloseable {
    /**
     * Absolute and normalized, so resolved and logged paths don't depend on the process's
     * directory.
     */
    private var currentDir: Path = dir.toAbsolutePath().normalize()
    private var loggingLevel = Level.DEBUG

    /** Receives the progress of long operations such as downloads. */
    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    /** The current working directory, absolute. */
    fun dir(): Path = currentDir

    operator fun Path.div(name: String): Path = resolve(name)

    fun trackProgressWith(consumer: Progress.Consumer) {
        progressTracker = consumer
    }

    /** Sets the level at which the shell logs what it does. [Level.OFF] silences it. */
    fun setLoggingLevel(level: Level) {
        loggingLevel = level
    }

    /**
     * Messages are lambdas, so they are built only when logging is on at that level.
     */
    private fun log(level: Level = loggingLevel, message: () -> String) {
        when (level) {
            Level.TRACE -> Logger.trace(message)
            Level.DEBUG -> Logger.debug(message)
            Level.INFO -> Logger.info(message)
            Level.WARN -> Logger.warn(message)
            Level.ERROR -> Logger.error(message)
            Level.OFF -> {}
        }
    }

    /** Changes the working directory, resolved against the current one, creating it when missing. */
    fun cd(path: Path) {
        // Creates the directory, so cd into a path that doesn't exist yet never fails.
        currentDir = currentDir.resolve(path).normalize().createDirectories()
        log { "cd $currentDir" }
    }

    fun cd(path: String) = cd(Path.of(path))

    /** Runs [block] in another working directory, and returns its value. */
    fun <T> cd(path: String, block: () -> T): T {
        val previous = currentDir
        cd(path)
        try {
            return block()
        } finally {
            // Restored even when block throws. The restore isn't logged.
            currentDir = previous
        }
    }

    fun mkdir(path: Path) {
        log { "mkdir $path" }
        currentDir.resolve(path).createDirectories()
    }

    /** Deletes a file or a whole tree; links are deleted, not followed. */
    @OptIn(ExperimentalPathApi::class)
    fun rm(path: Path) {
        log { "rm $path" }
        currentDir.resolve(path).deleteRecursively()
    }

    /**
     * Copies a file or a tree, keeping links, permissions and modification times. A directory's contents go into [to],
     * which is created when missing and merged with what it holds. A file goes into [to] when that is a directory,
     * and otherwise becomes [to].
     */
    fun cp(from: Path, to: Path) {
        val source = currentDir.resolve(from)
        var target = currentDir.resolve(to)
        log { "cp $source $target" }
        // With NOFOLLOW_LINKS, a link to a directory is copied as a link, not as the tree it
        // points to.
        if (!source.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            // isDirectory follows links, so a target that links to a directory receives the file
            // inside it.
            if (target.isDirectory()) target = target.resolve(source.name)
            copyEntry(source, target)
            return
        }
        target.createDirectories()
        Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The relative path goes through a string so that source and target may lie on
                // different file systems.
                val copy = target.resolve(source.relativize(dir).toString())
                // A directory already there is kept and merged into. Otherwise Files.copy makes an
                // empty one with the source's attributes.
                if (!copy.isDirectory()) copyEntry(dir, copy)
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // walkFileTree doesn't follow links, so links inside the tree arrive here and are
                // copied as links.
                copyEntry(file, target.resolve(source.relativize(file).toString()))
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                if (exc != null) throw exc
                // Filling the directory changed its modification time, so it's copied once its contents are there.
                if (dir != source) Files.setLastModifiedTime(target.resolve(source.relativize(dir).toString()), Files.getLastModifiedTime(dir))
                return FileVisitResult.CONTINUE
            }
        })
    }

    fun cp(from: Path, to: String) = cp(from, Path.of(to))

    private fun copyEntry(source: Path, target: Path) {
        // Files.copy without REPLACE_EXISTING fails on an existing target, so an existing file or
        // link is removed first. A link is removed, never written through.
        if (target.isSymbolicLink() || (target.exists() && !target.isDirectory())) Files.delete(target)
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
    }

    /** Writes [text] to a file in the working directory and returns its path. */
    fun write(name: String, text: String): Path = currentDir.resolve(name).also { it.writeText(text) }

    /** The entries of the working directory whose names match [glob], sorted. */
    fun ls(glob: String): List<Path> = currentDir.listDirectoryEntries(glob).sorted()

    /**
     * Sets POSIX permissions such as "rwxr-xr-x" on [path], and on everything under it when [recursive] is set. An empty
     * string leaves files or directories alone. Links aren't changed.
     */
    fun chmod(path: Path, filePermissions: String, directoryPermissions: String, recursive: Boolean) {
        val root = currentDir.resolve(path)
        log { "chmod $filePermissions $directoryPermissions $root" }
        // Files.walk doesn't follow links, and its stream is closed here.
        val paths = if (recursive) Files.walk(root).use { it.toList() } else listOf(root)
        for (p in paths) {
            val permissions = when {
                // Checked first, since isDirectory would follow the link.
                p.isSymbolicLink() -> ""
                p.isDirectory() -> directoryPermissions
                else -> filePermissions
            }
            // fromString takes exactly nine characters such as "rw-r--r--" and throws on anything
            // else.
            if (permissions.isNotEmpty()) Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(permissions))
        }
    }

    fun chmod(path: String, filePermissions: String, directoryPermissions: String, recursive: Boolean) =
        chmod(Path.of(path), filePermissions, directoryPermissions, recursive)

    private fun xattrView(path: Path): UserDefinedFileAttributeView =
        Files.getFileAttributeView(currentDir.resolve(path), UserDefinedFileAttributeView::class.java)
            ?: throw UnsupportedOperationException("The file system of $path has no extended attributes")

    /** Reads a user extended attribute, or returns null when it isn't set. */
    fun xattr(path: Path, name: String): String? {
        val view = xattrView(path)
        if (name !in view.list()) return null
        // The buffer is sized from the attribute, and its position after the read gives the bytes
        // actually read.
        val buffer = ByteBuffer.allocate(view.size(name))
        view.read(name, buffer)
        return String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8)
    }

    /** Sets a user extended attribute. */
    fun xattr(path: Path, name: String, value: String) {
        xattrView(path).write(name, StandardCharsets.UTF_8.encode(value))
    }

    /** The SHA-256 of a file, in lower-case hex. */
    fun sha256(file: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(currentDir.resolve(file)).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // Reads in chunks, so a file of any size needs only this fixed buffer.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    /** A digest of the entries of a tree, one line each, walked in sorted order. */
    private fun digestTree(root: Path, followLinks: Boolean = false, line: (relative: String, path: Path) -> String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val options = if (followLinks) arrayOf(FileVisitOption.FOLLOW_LINKS) else arrayOf()
        // Sorted, so the digest doesn't depend on walk order. Each entry is one line of relative
        // path and fields separated by NUL, so equal trees in different places give equal digests.
        Files.walk(root, *options).use { paths ->
            paths.sorted().forEach { digest.update((line(root.relativize(it).toString(), it) + "\n").toByteArray()) }
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    /**
     * A digest of a whole tree: the relative paths, kinds, contents and link targets of its entries. Equal trees give
     * equal digests wherever they lie. The only [algorithm] is "fingerprint".
     */
    fun hash(path: Path, algorithm: String): String {
        require(algorithm == "fingerprint") { "Unknown hash algorithm $algorithm" }
        // Links count by their target text and are never followed. The root's own line has an
        // empty relative path.
        return digestTree(currentDir.resolve(path)) { relative, entry ->
            when {
                entry.isSymbolicLink() -> "$relative\u0000link\u0000${Files.readSymbolicLink(entry)}"
                entry.isDirectory() -> "$relative\u0000directory"
                else -> "$relative\u0000file\u0000${sha256(entry)}"
            }
        }
    }

    enum class MarkType { METADATA }

    class NoSuchMarkException(dir: Path, name: String) : Exception("$dir has no mark $name")

    private fun metadataDigest(dir: Path, followLinks: Boolean): String {
        /**
         * With followLinks, attributes are read through links, so changes to a link's target
         * count.
         */
        val options = if (followLinks) arrayOf() else arrayOf(LinkOption.NOFOLLOW_LINKS)
        return digestTree(dir, followLinks) { relative, entry ->
            val attributes = Files.readAttributes(entry, PosixFileAttributes::class.java, *options)
            // The top directory's time changes when it is marked, so only its contents' times count.
            val time = if (relative.isEmpty()) "" else attributes.lastModifiedTime().toString()
            "$relative\u0000${attributes.size()}\u0000$time\u0000${PosixFilePermissions.toString(attributes.permissions())}"
        }
    }

    /** Stores a digest of the tree's metadata (paths, sizes, modification times, permissions) on [dir]. */
    fun mark(dir: Path, name: String, type: MarkType) {
        check(type == MarkType.METADATA)
        xattr(dir, name, metadataDigest(currentDir.resolve(dir), false))
    }

    /**
     * True when the tree's metadata has changed since [mark] was called.
     *
     * @throws NoSuchMarkException when there is no such mark on [dir].
     */
    fun modifiedSinceMark(dir: Path, name: String, followLinks: Boolean): Boolean {
        // Read back from the extended attribute that mark wrote on the directory.
        val stored = xattr(dir, name) ?: throw NoSuchMarkException(dir, name)
        return stored != metadataDigest(currentDir.resolve(dir), followLinks)
    }

    class DownloadOptions(val url: URI) {
        var userAgent: String? = null
    }

    class HttpException(val url: URI, val statusCode: Int) : RuntimeException("HTTP status $statusCode for $url")

    /**
     * Downloads over HTTP(S) into [dir], under the last segment of the URL's path, and returns the file. Redirects are
     * followed and the URL's fragment isn't sent.
     *
     * @throws HttpException when the server answers with a status other than 2xx.
     */
    fun wget(dir: Path, options: DownloadOptions): Path {
        val url = options.url
        val name = url.path.orEmpty().substringAfterLast('/').ifEmpty { "index.html" }
        /**
         * An existing file of that name is overwritten.
         */
        val file = currentDir.resolve(dir).createDirectories().resolve(name)
        log { "wget $url" }
        /**
         * The fragment is cut off before the request is built, so it is never sent.
         */
        val request = HttpRequest.newBuilder(URI(url.toString().substringBefore('#')))
        options.userAgent?.let { request.header("User-Agent", it) }
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream())
        /**
         * The status is checked inside use, so a rejected response's body is still closed.
         */
        response.body().use { body ->
            if (response.statusCode() !in 200..299) throw HttpException(url, response.statusCode())
            val total = response.headers().firstValueAsLong("Content-Length").orElse(-1)
            // Without a Content-Length the report has no total and shows only the bytes so far.
            var report = ProgressReport("Downloading $name", total.takeIf { it >= 0 }?.toInt())
            progressTracker.accept(report)
            Files.newOutputStream(file).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = body.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // completed counts bytes.
                    report = report.copy(completed = report.completed + read)
                    progressTracker.accept(report)
                }
            }
        }
        return file
    }

    private fun run(command: String): List<String> {
        // A trailing ">log:LEVEL" sends the output to the log at that level.
        val logTo = Regex("\\s*>log:(\\w+)\\s*$").find(command)
        // E.g. "make all >log:info" runs "make all" and logs each output line at INFO. An unknown
        // level name throws IllegalArgumentException once the command has run.
        val commandLine = if (logTo != null) command.substring(0, logTo.range.first) else command
        log { commandLine }
        val process = ProcessBuilder("/bin/sh", "-c", commandLine).directory(currentDir.toFile()).redirectErrorStream(true).start()
        // Closing stdin makes a command that reads input see end of file instead of waiting.
        process.outputStream.close()
        // stderr is merged and read to the end before waitFor, so a full pipe can't stall the
        // command.
        val output = process.inputStream.bufferedReader().readLines()
        val exitCode = process.waitFor()
        if (logTo != null) {
            val level = Level.valueOf(logTo.groupValues[1].uppercase())
            output.forEach { line -> log(level) { line } }
        }
        // The output goes into the message, so a failure can be read from the exception alone.
        if (exitCode != 0) throw IOException("Command failed with exit code $exitCode: $commandLine\n${output.joinToString("\n")}")
        return output
    }

    /**
     * Runs a command line with /bin/sh in the working directory.
     *
     * @throws IOException with the output when the command fails.
     */
    operator fun invoke(command: String) {
        run(command)
    }

    /** Runs a command line as [invoke] does and returns its output as a list of lines. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> invoke(command: String, vararg noArguments: Unit): T = run(command) as T

    /**
     * Extracts a zip, tar (plain, gzip or xz) or ar archive into [to], keeping Unix modes and links.
     */
    fun unzip(archive: Path, to: String = ".") {
        val source = currentDir.resolve(archive)
        val target = currentDir.resolve(to).normalize().createDirectories()
        log { "unzip $source $target" }
        val directoryModes = LinkedHashMap<Path, Int>()
        fun extract(entry: ArchiveEntry, mode: Int, linkTarget: String?, content: () -> InputStream) {
            val path = target.resolve(entry.name).normalize()
            // normalize followed by startsWith rejects names like "../x", or absolute ones, that
            // would land outside target.
            require(path.startsWith(target)) { "Archive entry ${entry.name} lies outside $target" }
            // Archives may omit entries for parent directories.
            path.parent.createDirectories()
            when {
                // Directory modes are held back and applied at the end.
                entry.isDirectory -> directoryModes[path.createDirectories()] = mode
                linkTarget != null -> Files.createSymbolicLink(path, Path.of(linkTarget))
                else -> {
                    // For tar and ar, content() is the archive stream at this entry. Files.copy
                    // doesn't close it, so the next entry can still be read.
                    Files.copy(content(), path, StandardCopyOption.REPLACE_EXISTING)
                    // Only the nine permission bits count. Zero means the archive carried no mode,
                    // so the default permissions stay.
                    if (mode and 0x1ff != 0) Files.setPosixFilePermissions(path, permissionsOf(mode))
                }
            }
            // Skipped for links, since setting the time would follow the link to its target.
            if (linkTarget == null) Files.setLastModifiedTime(path, FileTime.from(entry.lastModifiedDate.toInstant()))
        }
        // Detected on the decompressed stream, so a gzip-compressed tar is seen as tar.
        val format = BufferedInputStream(Files.newInputStream(source)).use { ArchiveStreamFactory.detect(decompressed(it)) }
        if (format == ArchiveStreamFactory.ZIP) {
            // Zip is read through ZipFile, which gives Unix modes and link targets.
            ZipFile.builder().setPath(source).get().use { zip ->
                for (entry in zip.entries) {
                    val link = if (entry.isUnixSymlink) zip.getUnixSymlink(entry) else null
                    extract(entry, entry.unixMode, link) { zip.getInputStream(entry) }
                }
            }
        } else BufferedInputStream(Files.newInputStream(source)).use { raw ->
            ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<ArchiveEntry>>(format, decompressed(raw)).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    when (entry) {
                        is TarArchiveEntry -> when {
                            entry.isSymbolicLink -> extract(entry, entry.mode, entry.linkName) { input }
                            // The link's target must already have been extracted under target.
                            entry.isLink -> Files.createLink(target.resolve(entry.name), target.resolve(entry.linkName))
                            else -> extract(entry, entry.mode, null) { input }
                        }
                        is ArArchiveEntry -> extract(entry, entry.mode, null) { input }
                        else -> extract(entry, 0, null) { input }
                    }
                }
            }
        }
        // Directory modes are set last, so that a read-only directory can still be filled.
        directoryModes.entries.reversed().forEach { (path, mode) ->
            if (mode and 0x1ff != 0) Files.setPosixFilePermissions(path, permissionsOf(mode))
        }
    }

    /**
     * Autodetection needs mark and reset, hence the buffered stream. When no compression is found,
     * the same stream comes back at its start.
     */
    private fun decompressed(input: BufferedInputStream): BufferedInputStream = try {
        BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(input))
    } catch (e: CompressorException) {
        input
    }

    /**
     * Bits run from 0x100 (owner read) down to 0x1 (others execute), in the enum's order. 0x1ed
     * (octal 755) gives rwxr-xr-x.
     */
    private fun permissionsOf(mode: Int): Set<PosixFilePermission> =
        PosixFilePermission.values().filterIndexed { index, _ -> mode and (0x100 shr index) != 0 }.toSet()

    /** Gives the text shown beside an entry in a [tree], or null for none. */
    fun interface TreeAnnotator {
        fun annotate(path: Path): String?
    }

    /**
     * Every entry under [root], sorted, one a line, indented by depth, with its annotation beside it where there is one.
     * Directories end in a slash.
     */
    fun tree(root: Path, annotator: TreeAnnotator): String = buildString {
        fun visit(dir: Path, depth: Int) {
            for (entry in dir.listDirectoryEntries().sortedBy { it.name }) {
                // Links to directories aren't descended into, so a link loop can't recurse
                // forever.
                val isDirectory = entry.isDirectory(LinkOption.NOFOLLOW_LINKS)
                append("    ".repeat(depth)).append(entry.name)
                if (isDirectory) append('/')
                annotator.annotate(entry)?.let { append("  ").append(it) }
                append('\n')
                if (isDirectory) visit(entry, depth + 1)
            }
        }
        visit(currentDir.resolve(root), 0)
    }

    fun annotateWithNothing() = TreeAnnotator { null }

    /** Annotates each entry with its POSIX permissions. */
    fun annotateWithPosix() = TreeAnnotator {
        PosixFilePermissions.toString(Files.getPosixFilePermissions(it, LinkOption.NOFOLLOW_LINKS))
    }

    /** Annotates each file with the SHA-256 of its contents. */
    fun annotateWithFingerprints() = TreeAnnotator { if (it.isRegularFile(LinkOption.NOFOLLOW_LINKS)) sha256(it) else null }

    /** Annotates each entry with its size and POSIX permissions. */
    fun annotateWithMetadata() = TreeAnnotator {
        // Directories show "-" in place of a size, while a file shows e.g. "1024 rw-r--r--".
        val attributes = Files.readAttributes(it, PosixFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        "${if (attributes.isDirectory) "-" else attributes.size()} ${PosixFilePermissions.toString(attributes.permissions())}"
    }

    /** A unified diff of two files, made with diff -u. */
    fun diff(expected: Path, actual: Path): String {
        val process = ProcessBuilder("diff", "-u", currentDir.resolve(expected).toString(), currentDir.resolve(actual).toString())
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // diff exits 1 when the files differ, so the exit code is ignored. Equal files give an
        // empty string.
        process.waitFor()
        return output
    }

    override fun close() {}
}
