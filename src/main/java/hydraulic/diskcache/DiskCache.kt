package hydraulic.diskcache

import java.nio.file.Path

/**
 * A cache of directories on disk, each one keyed by a text.
 */
interface DiskCache : AutoCloseable {
    /**
     * Returns the entry for [key]. When it doesn't exist yet, or [rerun] is set, [block] fills a new directory that
     * becomes the entry once it returns. A block that throws leaves no entry behind.
     */
    fun get(key: String, rerun: Boolean = false, block: (Path) -> Unit): OpenedEntry

    /**
     * Returns the entry for [key] after [block] has run in its directory, which is created when missing and emptied
     * first when [rerun] is set. The block sees what its last run left there.
     */
    fun edit(key: String, rerun: Boolean = false, block: (Path) -> Unit): OpenedEntry

    /** An entry in use. */
    class OpenedEntry(val directory: Path) : AutoCloseable {
        /**
         * Nothing to release, and the entry stays on disk after closing.
         */
        override fun close() {}
    }

    class CacheNoLongerFitsException(message: String) : Exception(message)
}
