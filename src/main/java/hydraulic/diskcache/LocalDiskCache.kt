package hydraulic.diskcache

import picocli.CommandLine
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Instant
import java.util.HexFormat
import java.util.concurrent.TimeoutException
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.walk

/**
 * A [DiskCache] in a directory on the local disk. Each entry is a directory named from a digest of its key. Only one
 * open cache at a time may use the directory.
 */
class LocalDiskCache(root: Path, private val configuration: Configuration) {
    /** Absolute, so that the entries handed out don't depend on the directory they are resolved against. */
    private val root: Path = root.toAbsolutePath()

    class Configuration {
        @CommandLine.Option(
            names = ["--cache-limit"],
            description = ["The most disk space the cache may use, in gigabytes."],
            paramLabel = "GB",
            defaultValue = "5"
        )
        // Matches defaultValue, so a Configuration made without picocli gets the same limit. 5
        // gives 5 shl 30 = 5,368,709,120 bytes.
        var cacheLimitGB: Long = 5

        /** The most disk space the cache may use, in bytes. */
        val maxSize: Long get() = cacheLimitGB shl 30
    }

    /**
     * Opens the cache, holding a lock on it until it is closed. While the entries take more than
     * [Configuration.maxSize], the least recently used ones are deleted.
     *
     * @throws TimeoutException if the cache is already open, in this process or another.
     */
    fun open(): DiskCache {
        root.createDirectories()
        // The lock file lives in the root, so any other cache opened on the same root finds it
        // locked.
        val channel = FileChannel.open(root.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val lock = try {
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this process does. Both end as a TimeoutException.
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            // Closed here, since the caller gets nothing to close it with.
            channel.close()
            throw TimeoutException("The cache at $root is locked.")
        }
        return Opened(lock)
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private inner class Opened(private val lock: FileLock) : DiskCache {
        private val entries = root.resolve("entries").createDirectories()
        private val temporary = root.resolve("tmp").createDirectories()

        init {
            // Only regular files count toward an entry's size. Links and directories add nothing.
            val sizes = entries.listDirectoryEntries().associateWith { entry ->
                entry.walk().filter { it.isRegularFile() }.sumOf { it.fileSize() }
            }
            var total = sizes.values.sum()
            // Oldest modification time first. used() refreshes it, so the least recently used
            // entries go first.
            for ((entry, size) in sizes.entries.sortedBy { it.key.getLastModifiedTime() }) {
                if (total <= configuration.maxSize) break
                entry.deleteRecursively()
                total -= size
            }
        }

        /** Marks [directory] as just used, so that it is evicted last. */
        private fun used(directory: Path): DiskCache.OpenedEntry =
            DiskCache.OpenedEntry(directory.setLastModifiedTime(FileTime.from(Instant.now())))

        /**
         * 64 hex characters, so a key of any length or characters makes a valid file name.
         */
        private fun directoryFor(key: String): Path =
            entries.resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray())))

        override fun get(key: String, rerun: Boolean, block: (Path) -> Unit): DiskCache.OpenedEntry {
            val directory = directoryFor(key)
            if (directory.exists() && !rerun) return used(directory)
            // Built under tmp, on the same root as entries, so the move below can be atomic and a
            // half-filled directory never looks like an entry.
            val building = Files.createTempDirectory(temporary, directory.fileName.toString())
            try {
                block(building)
                // With rerun an old entry is still there, and it is deleted first because a move
                // can't replace a non-empty directory.
                if (directory.exists()) directory.deleteRecursively()
                Files.move(building, directory, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // Only left over when block or the move threw.
                if (building.exists()) building.deleteRecursively()
            }
            return used(directory)
        }

        override fun edit(key: String, rerun: Boolean, block: (Path) -> Unit): DiskCache.OpenedEntry {
            val directory = directoryFor(key)
            if (rerun && directory.exists()) directory.deleteRecursively()
            block(directory.createDirectories())
            return used(directory)
        }

        override fun close() {
            lock.release()
            lock.channel().close()
        }
    }
}
