package hydraulic.app

import java.nio.file.Path

/**
 * A command line program. Its options are read by picocli from the implementing class.
 */
interface Application : AutoCloseable {
    /** Where the program keeps its disk cache. */
    val pathToCache: Path

    /** Called after the command line was parsed and before the command runs. */
    fun init()

    /**
     * A no-op by default, for programs that hold nothing to release.
     */
    override fun close() {}
}
