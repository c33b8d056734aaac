/*
 * Checks how native binaries and JDK layouts are read. Libraries bundled in the JNA jar are copied
 * out, and their ELF, Mach-O and PE headers must give the expected CPU architecture and, for ELF,
 * the Unix flavour. JDK.detect runs on the running JDK and on a made-up JDK whose release file is
 * cut down. thisMachine is parsed with a linux prefix, so the JDK tests expect to run on Linux.
 */
package hydraulic.factory

import dev.hydraulic.types.machines.CPUArchitectures.AARCH64
import dev.hydraulic.types.machines.CPUArchitectures.AMD64
import dev.hydraulic.types.machines.CPUArchitectures.X86
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.jvm.JDK
import hydraulic.factory.utils.native_.cpuArchitectureFromELF
import hydraulic.factory.utils.native_.cpuArchitectureFromPE
import hydraulic.factory.utils.native_.cpuArchitecturesFromMachO
import hydraulic.factory.utils.native_.unixFlavorFromELF
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.readLines
import kotlin.io.path.writeBytes
import kotlin.io.path.writeLines
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class NativeAndJdkTest {
    @TempDir
    lateinit var dir: Path

    private val javaHome = Path.of(System.getProperty("java.home"))
    /**
     * The JDK tests compare against this, taking the OS as Linux and the CPU from os.arch.
     */
    private val thisMachine = Machine.parse("linux.${System.getProperty("os.arch")}")

    /** A native library that JNA's jar carries. */
    private fun jna(name: String): Path = dir.resolve(name.replace('/', '_')).also { file ->
        javaClass.getResourceAsStream("/com/sun/jna/$name")!!.use { Files.copy(it, file) }
    }

    @Test
    fun `ELF files give their architecture and Unix flavour`() {
        // Each JNA platform folder maps to the architecture and flavour its libjnidispatch.so
        // should report. The platform name is passed as the failure message.
        val expected = mapOf(
            "linux-x86-64" to (AMD64 to "linux"), "linux-aarch64" to (AARCH64 to "linux"), "linux-x86" to (X86 to "linux"),
            "freebsd-x86-64" to (AMD64 to "freebsd"), "openbsd-x86-64" to (AMD64 to "openbsd"),
            "sunos-x86-64" to (AMD64 to "solaris"),
        )
        for ((platform, architectureAndFlavour) in expected) {
            val library = jna("$platform/libjnidispatch.so")
            assertEquals(architectureAndFlavour, cpuArchitectureFromELF(library) to unixFlavorFromELF(library), platform)
        }
    }

    @Test
    fun `Mach-O files give the architectures of thin and fat binaries`() {
        assertEquals(setOf(AARCH64), cpuArchitecturesFromMachO(jna("darwin-aarch64/libjnidispatch.jnilib")))
        assertEquals(setOf(AMD64), cpuArchitecturesFromMachO(jna("darwin-x86-64/libjnidispatch.jnilib")))
        // A 48-byte universal header: the magic, a count of 2, then two 20-byte entries, which the
        // assertion expects to map to AMD64 and AARCH64.
        val fat = ByteBuffer.allocate(48).putInt(0xCAFEBABE.toInt()).putInt(2)
            .putInt(0x01000007).put(ByteArray(16)).putInt(0x0100000C).put(ByteArray(16))
        val universal = dir.resolve("universal").apply { writeBytes(fat.array()) }
        assertEquals(setOf(AMD64, AARCH64), cpuArchitecturesFromMachO(universal))
    }

    @Test
    fun `PE files give their architecture`() {
        assertEquals(AMD64, cpuArchitectureFromPE(jna("win32-x86-64/jnidispatch.dll")))
        assertEquals(AARCH64, cpuArchitectureFromPE(jna("win32-aarch64/jnidispatch.dll")))
        assertEquals(X86, cpuArchitectureFromPE(jna("win32-x86/jnidispatch.dll")))
    }

    @Test
    fun `a JDK is detected from its release file`() {
        // Detecting the running JDK must agree with the runtime on feature version, OS, CPU and
        // path.
        val jdk = JDK.detect(javaHome)
        assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
        assertEquals(OperatingSystems.linux, jdk.machine.os)
        assertEquals(thisMachine.cpu, jdk.machine.cpu)
        assertEquals(javaHome, jdk.pathToGet)
    }

    /** A JDK whose release file holds only the given lines and whose jmods are the running JDK's. */
    private fun jdkWithRelease(vararg keys: String): Path = dir.resolve("jdk").createDirectories().also {
        // Only the given lines go into release, so detection has to find anything else from other
        // sources.
        it.resolve("release").writeLines(keys.toList())
        // The symlink gives the made-up JDK real jmods without copying them.
        it.resolve("jmods").createSymbolicLinkPointingTo(javaHome.resolve("jmods"))
    }

    @Test
    fun `a release file without OS keys falls back to jmod, and one without modules is refused`() {
        val release = javaHome.resolve("release").readLines()
        val version = release.single { it.startsWith("JAVA_VERSION=") }
        // With JAVA_VERSION and MODULES but no OS or architecture keys, the machine must come from
        // the jmods and still equal thisMachine.
        val jdk = JDK.detect(jdkWithRelease(version, release.single { it.startsWith("MODULES=") }))
        assertEquals(thisMachine, jdk.machine)
        assertEquals(Runtime.version().feature(), jdk.javaVersion.feature())
        assertTrue("java.base" in jdk.modulesForLinking)
        // Rewrites release with JAVA_VERSION alone, which detection refuses.
        Files.delete(dir.resolve("jdk/release"))
        dir.resolve("jdk/release").writeLines(listOf(version))
        assertFailsWith<IllegalArgumentException> { JDK.detect(dir.resolve("jdk")) }
    }
}
