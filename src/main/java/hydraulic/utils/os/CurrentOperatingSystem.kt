package hydraulic.utils.os

/** The operating system this program runs on. */
object CurrentOperatingSystem {
    /**
     * A prefix match, so any os.name starting with "Windows" counts.
     */
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")
}
