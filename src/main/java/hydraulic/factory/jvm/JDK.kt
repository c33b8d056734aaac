/*
 * Describes a JDK installed on disk and builds one from a directory. detect accepts either a JDK
 * home holding a `release` file or a macOS bundle whose Contents/Home holds it. It takes the
 * version and platform from the release file's OS_NAME, OS_ARCH and optional LIBC keys, and falls
 * back to running `jmod describe` on java.base.jmod when those keys are absent. Module names come
 * from listing the jmods directory. The returned object's pathToGet is the bundle root for a macOS
 * bundle, and otherwise the directory passed to detect.
 */
package hydraulic.factory.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries

interface JDK : Gettable {
    val path: Path?
    val bundleRoot: Path?
        get() {
            val path = path ?: return null
            val macExtra = Paths.get("Contents", "Home")
            // Only a macOS JDK whose path ends in Contents/Home has a bundle root; every other JDK
            // returns null here.
            if (machine.os == OperatingSystems.macOS && path.endsWith(macExtra))
                // ../.. e.g. jdk24.jdk/Contents/Home -> jdk24.jdk.
                return path.resolve("..").resolve("..").normalize()
            else
                return null
        }
    val javaVersion: Runtime.Version
    val implementor: String?
    val implementorVersion: String?
    val modulesForLinking: List<String>
    val source: String?

    val machine: Machine

    companion object {
        @JvmStatic
        fun detect(path: Path): JDK {
            val releaseFileName = Paths.get("release")
            val givenPath = path
            // This shadows the parameter, so givenPath keeps the caller's directory for pathToGet
            // while path becomes the JDK home.
            val path = when {
                Files.isReadable(path.resolve(releaseFileName)) -> path
                Files.isReadable(path.resolve("Contents").resolve("Home").resolve(releaseFileName)) -> path
                    .resolve("Contents").resolve("Home")

                else -> throw IllegalArgumentException("No JDK found because the file '$releaseFileName' wasn't located.")
            }

            val releaseFile = JDKReleaseFile.parseJDK(path)
            val jmods = path.resolve("jmods")
            val machine: Machine
            val javaVersion: Runtime.Version
            val os = releaseFile?.osName
            val arch = releaseFile?.osArch
            if (releaseFile != null && os != null && arch != null) {
                // For example, OS_NAME linux, OS_ARCH x64 and LIBC musl give "linux.x64.musl"; a
                // missing LIBC or "default" gives "linux.x64".
                val libcSuffix = releaseFile.libc
                    ?.takeIf { it != "default" }
                    ?.let { ".$it" }
                    ?: ""
                machine = Machine.parse("$os.$arch$libcSuffix".lowercase())
                javaVersion = releaseFile.javaVersion
            } else if (jmods.exists()) {
                // Without os name/arch in the release file, read version and platform from java.base.jmod.
                try {
                    val baseJMod = jmods.resolve("java.base.jmod")
                    require(baseJMod.exists()) { "$baseJMod does not exist, bad JDK build" }
                    // Runs the jmod tool through a Shell rooted at the current directory and takes
                    // its output as a list of lines.
                    val jmodinfo = Shell(Path.of(".")).use {
                        it.invoke<List<String>>("jmod describe '$baseJMod'")
                    }
                    // Reads the version from the "java.base@<version>" line; single throws unless
                    // exactly one line matches.
                    javaVersion = Runtime.Version.parse(jmodinfo.single { it.startsWith("java.base@") }.split('@')[1])
                    // For example, "platform linux-amd64" gives os linux and arch amd64, so the
                    // machine is parsed from "linux.amd64".
                    val (os, arch) = jmodinfo.single { it.startsWith("platform ") }.split(' ')[1].split('-')
                    machine = Machine.parse("$os.$arch".lowercase())
                } catch (ie: IllegalArgumentException) {
                    throw ie
                } catch (ie: IllegalStateException) {
                    throw ie
                } catch (e: Exception) {
                    throw IllegalArgumentException("Directory does not seem to contain readable jmods", e)
                }
            } else {
                throw IllegalArgumentException(
                    "Attempt to find a JDK in $path failed, release file does not " +
                            "contain os name/arch and jmods not present."
                )
            }

            val modulesInJdk = if (jmods.exists()) {
                // Module names are the jmod file names without the extension.
                jmods.listDirectoryEntries("*.jmod").map { it.fileName.toString().removeSuffix(".jmod") }
            } else {
                emptyList()
            }

            return object : JDK {
                override val path = path
                override val javaVersion = javaVersion
                override val implementor = releaseFile?.implementor
                override val implementorVersion = releaseFile?.implementorVersion
                override val modulesForLinking = modulesInJdk
                override val source = releaseFile?.source
                override val machine = machine
                override val pathToGet: Path
                    get() = super.bundleRoot ?: givenPath
                override fun toString() = buildString {
                    append("JDK $javaVersion for $machine")
                    // The distribution line appears only when the release file names an
                    // implementor.
                    implementor?.let {
                        appendLine()
                        appendLine("Distribution: $it $implementorVersion")
                    }
                }
            }
        }
    }
}
