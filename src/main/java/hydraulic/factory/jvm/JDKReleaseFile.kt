/*
 * Holds the key/value pairs of a JDK `release` file and exposes typed views of them. parseJDK
 * returns null when the file is unreadable or has no JAVA_VERSION. The constructor parses
 * JAVA_VERSION and splits MODULES at once, so a file lacking MODULES throws
 * IllegalArgumentException during construction. Parse failures are logged together with the file's
 * lines and then rethrown.
 */
package hydraulic.factory.jvm

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import java.nio.file.Path
import kotlin.io.path.isReadable
import kotlin.io.path.readLines
import org.tinylog.kotlin.Logger

class JDKReleaseFile(private val keys: Map<String, String>) {
    val javaVersion = Runtime.Version.parse(this["JAVA_VERSION"])
    val implementor = keys["IMPLEMENTOR"]
    val implementorVersion = keys["IMPLEMENTOR_VERSION"]
    val osArch get() = keys["OS_ARCH"]
    val osName get() = keys["OS_NAME"]
    val libc = keys["LIBC"]
    val modules = this["MODULES"].split(' ')
    val source = keys["SOURCE"]

    /**
     * Used for required keys, so a missing key throws instead of yielding null.
     */
    private operator fun get(name: String) =
        keys[name] ?: throw IllegalArgumentException("Release file has no $name key")

    companion object {
        fun parseJDK(path: Path): JDKReleaseFile? {
            val releaseFile = path.resolve("release")
            if (!releaseFile.isReadable()) return null

            val lines = releaseFile.readLines()
            try {
                // A line whose value itself contains '=' splits into three parts and is dropped.
                // Quotes are stripped once at each end, so IMPLEMENTOR="Acme JDK" becomes Acme
                // JDK.
                val entries = lines.map { it.split('=') }
                    .mapNotNull { if (it.size == 2) it[0] to it[1] else null }
                    .associate { (k, v) -> k to v.removeSuffix("\"").removePrefix("\"") }
                if (!entries.containsKey("JAVA_VERSION")) return null

                return JDKReleaseFile(entries)
            } catch (e: Exception) {
                Logger.error("Caught exception parsing release file $path:\n${lines.joinToLines()}")
                throw e
            }
        }
    }

    override fun toString(): String {
        return buildString {
            append("JDK $javaVersion ")
            append("(${listOfNotNull(implementor, implementorVersion).joinToString(" ")})\n")
            append("$osName $osArch\n")
            append("Modules: \n")
            append(modules.bulletedList())
        }
    }
}
