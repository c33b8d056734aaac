package hydraulic.diskcache

import picocli.CommandLine
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.TimeoutException
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists

/**
 * A [DiskCache] in a directory on the local disk. Each entry is a directory named from a digest of its key. Only one
 * open cache at a time may use the directory.
 */
class LocalDiskCache(private val root: Path, private val configuration: Configuration) {
    class Configuration {
        @CommandLine.Option(
            names = ["--cache-limit"],
            description = ["The most disk space the cache may use, in gigabytes."],
            paramLabel = "GB",
            defaultValue = "5"
        )
        var cacheLimitGB: Long = 5

        /** The most disk space the cache may use, in bytes. */
        val maxSize: Long get() = cacheLimitGB shl 30
    }

    /**
     * Opens the cache, holding a lock on it until it is closed.
     *
     * @throws TimeoutException if the cache is already open, in this process or another.
     */
    fun open(): DiskCache {
        root.createDirectories()
        val channel = FileChannel.open(root.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val lock = try {
            channel.tryLock()
        } catch (e: OverlappingFileLockException) {
            null
        }
        if (lock == null) {
            channel.close()
            throw TimeoutException("The cache at $root is locked.")
        }
        return Opened(lock)
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private inner class Opened(private val lock: FileLock) : DiskCache {
        private val entries = root.resolve("entries").createDirectories()
        private val temporary = root.resolve("tmp").createDirectories()

        private fun directoryFor(key: String): Path =
            entries.resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray())))

        override fun get(key: String, rerun: Boolean, block: (Path) -> Unit): DiskCache.OpenedEntry {
            val directory = directoryFor(key)
            if (directory.exists() && !rerun) return DiskCache.OpenedEntry(directory)
            val building = Files.createTempDirectory(temporary, directory.fileName.toString())
            try {
                block(building)
                if (directory.exists()) directory.deleteRecursively()
                Files.move(building, directory, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                if (building.exists()) building.deleteRecursively()
            }
            return DiskCache.OpenedEntry(directory)
        }

        override fun edit(key: String, rerun: Boolean, block: (Path) -> Unit): DiskCache.OpenedEntry {
            val directory = directoryFor(key)
            if (rerun && directory.exists()) directory.deleteRecursively()
            block(directory.createDirectories())
            return DiskCache.OpenedEntry(directory)
        }

        override fun close() {
            lock.release()
            lock.channel().close()
        }
    }
}
