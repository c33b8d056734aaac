package hydraulic.factory.utils.native_

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import net.fornwall.jelf.ElfFile
import net.fornwall.jelf.ElfStringTable
import net.jsign.pe.MachineType
import net.jsign.pe.PEFile
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Retrieve the CPU architecture of a provided ELF file.
 *
 * @param path A [Path] to the file being checked.
 * @return The [CPUArchitecture] of the ELF library.
 * @throws IOException if the file cannot be read.
 */
@Throws(IOException::class)
internal fun cpuArchitectureFromELF(path: Path): CPUArchitecture {
    val elfFile = Files.newInputStream(path).use {
        ElfFile.from(it)
    }
    return when(elfFile.arch.toInt()) {
        ElfFile.ARCH_X86_64 -> CPUArchitectures.AMD64
        ElfFile.ARCH_AARCH64 -> CPUArchitectures.AARCH64
        ElfFile.ARCH_i386 -> CPUArchitectures.X86
        else -> CPUArchitectures.UNKNOWN
    }
}

/**
 * Retrieve the target operating system flavor of a provided ELF file.
 *
 * @param path A [Path] to the file being checked.
 * @return A string representing the associated operating system.
 */
internal fun unixFlavorFromELF(path: Path): String {
    try {
        val elfFile = Files.newInputStream(path).use {
            ElfFile.from(it)
        }
        // The section and symbol checks run before the ABI byte, so a file carrying these markers
        // is reported as that system even when its ABI byte is 0 or 3.
        if (elfFile.firstSectionByName(".SUNW_version") != null) {
            Logger.debug { "ELF file detected as Solaris: $path" }
            return "solaris"
        }
        // FreeBSD is detected by a versioned symbol string containing "@@FBSD_" anywhere in the
        // string table.
        if (elfFile.getStringTable()?.sequence?.any { it.contains("@@FBSD_") } == true) {
            Logger.debug { "ELF file detected as FreeBSD: $path" }
            return "freebsd"
        }
        if (elfFile.firstSectionByName(".note.openbsd.ident") != null) {
            Logger.debug { "ELF file detected as OpenBSD: $path" }
            return "openbsd"
        }
        when(elfFile.abi.toInt()) {
            0, 3 -> return "linux" // 0 = System V, 3 = GNU/Linux
        }
        Logger.debug { "ELF library with non-Linux ABI marker ${elfFile.abi}: $path" }
        when(elfFile.abi.toInt()) {
            1 -> return "hpux"
            2 -> return "netbsd"
            6 -> return "solaris"
            7 -> return "aix"
            8 -> return "irix"
            9 -> return "freebsd"
            10 -> return "tru64"
            11 -> return "modesto"
            12 -> return "openbsd"
            13 -> return "openvms"
            14 -> return "nonstop"
            else -> return "unknown"
        }
    } catch (e: Exception) {
        // Any failure, including a parse error, yields "unknown" instead of propagating.
        // cpuArchitectureFromELF, by contrast, lets IOException escape.
        Logger.error(e, "Unable to detect operating system of ELF file ${path.fileName}")
        return "unknown"
    }
}
/**
 * Obtains a sequence of strings from the string table.
 */
internal val ElfStringTable.sequence: Sequence<String>
    get() = sequence {
        // Strings are stored back to back, each ending in a NUL byte, so the next one starts one
        // past the current length. For "a" then "bc", the offsets are 0 and 2.
        var offset = 0
        var count = 0
        while (count < numStrings) {
            val str = get(offset)
            yield(str)
            ++count
            offset += str.length + 1
        }
    }

private const val MH_MAGIC = 0xFEEDFACE.toInt()
private const val MH_CIGAM = 0xCEFAEDFE.toInt()
private const val MH_MAGIC_64 = 0xFEEDFACF.toInt()
private const val MH_CIGAM_64 = 0xCFFAEDFE.toInt()
private const val MH_UNIVERSAL = 0xCAFEBABE.toInt() // Also the Java class file magic

/**
 * Retrieve the CPU architecture of a provided Mach-O binary.
 *
 * @param path A [Path] to the file being checked.
 * @return A set containing the CPU architectures specified by the object file.
 * @throws IOException if the file cannot be read.
 */
@Throws(IOException::class)
internal fun cpuArchitecturesFromMachO(path: Path): Set<CPUArchitecture> {
    // Only the first 1024 bytes are read. That covers the header plus two 20-byte fat entries (48
    // bytes).
    val buffer = ByteBuffer.allocate(1024)
    FileChannel.open(path).use { fileChannel ->
        fileChannel.read(buffer)
    }
    // The flip makes reads start at 0 and stop at the bytes actually read. A file shorter than the
    // header makes the reads throw BufferUnderflowException.
    buffer.flip()
    val magic = buffer.int
    // ByteBuffer defaults to big-endian, so the magic is compared as big-endian. A fat header is
    // always big-endian; only thin files get their order chosen below.
    if (magic == MH_UNIVERSAL) {
        buffer.order(ByteOrder.BIG_ENDIAN)
        val numEmbeddedBinaries = buffer.int
        // Only one or two slices are accepted. Any other count throws IllegalStateException rather
        // than reading past the entries that fit in the buffer.
        check(numEmbeddedBinaries in 1..2) { "Corrupt fat binary in $path, $numEmbeddedBinaries CPU architectures?" }
        val ret = HashSet<CPUArchitecture>()
        // Each fat_arch entry is 20 bytes: the 4-byte cputype read here plus the 16 skipped below.
        // After the 8-byte header, the first entry starts at 8 and the second at 28.
        repeat(numEmbeddedBinaries) {
            ret.add(readArchFromMachOBuffer(buffer, magic, path))
            /*
              Structure:
                * cputype (4 bytes), cpusubtype (4 bytes)
                * offset (4 bytes), size (4 bytes), align (4 bytes)
                * Skip at least 16 bytes, we don't need the rest
                (The rest are big-endian uint32s anyways)
             */
            buffer.position(buffer.position() + 16)
        }
        return ret
    }
    // A thin header's magic was read big-endian. If it shows up byte-swapped, the rest of the
    // header is little-endian and must be read that way.
    buffer.order(
        // Byte-swapped magic means a little-endian file
        if (magic == MH_CIGAM || magic == MH_CIGAM_64) {
            ByteOrder.LITTLE_ENDIAN
        } else if (magic == MH_MAGIC || magic == MH_MAGIC_64) {
            ByteOrder.BIG_ENDIAN
        } else {
            throw IllegalStateException("Unknown Mach-O header in $path: ${magic.toUInt().toString(16)}")
        }
    )
    // The cputype field directly follows the 4-byte magic, and the buffer position is already
    // there.
    return setOf(readArchFromMachOBuffer(buffer, magic, path))
}

private const val MACHO_CPU_ARCH_ABI64 = 0x01000000
private const val MACHO_CPU_ARCH_ARM = 12
private const val MACHO_CPU_ARCH_X86 = 7

private fun readArchFromMachOBuffer(buf: ByteBuffer, header: Int, path: Path): CPUArchitecture {
    val cpu = buf.int
    return when (cpu) {
        // 64-bit CPU types set the ABI64 bit on top of the base type, e.g. 12 or 0x01000000 =
        // 0x0100000C for AARCH64.
        MACHO_CPU_ARCH_ARM or MACHO_CPU_ARCH_ABI64 -> CPUArchitectures.AARCH64
        MACHO_CPU_ARCH_X86 or MACHO_CPU_ARCH_ABI64 -> CPUArchitectures.AMD64
        MACHO_CPU_ARCH_ARM -> CPUArchitectures.ARM7
        MACHO_CPU_ARCH_X86 -> CPUArchitectures.X86
        else -> throw IllegalStateException(
            "Unsupported Mach-O CPU type (0x${cpu.toUInt().toString(16)} " +
                    "/ ${header.toUInt().toString(16)}) in ${path.fileName}, please report this."
        )
    }
}

/**
 * Retrieve the CPU architecture of a provided PE file.
 *
 * @param path A [Path] to the file being checked.
 * @return The [CPUArchitecture] of the PE library.
 */
internal fun cpuArchitectureFromPE(path: Path): CPUArchitecture {
    val machine = FileChannel.open(path, StandardOpenOption.READ).use {
        PEFile(it).machineType
    }
    if (machine == MachineType.AMD64) {
        return CPUArchitectures.AMD64
    } else if (machine == MachineType.ARM64) {
        return CPUArchitectures.AARCH64
    } else if (machine == MachineType.ARM) {
        return CPUArchitectures.ARM7
    } else if (machine == MachineType.I386) {
        return CPUArchitectures.X86
    }
    // Any other PE machine type maps to UNKNOWN rather than throwing, unlike the Mach-O path.
    return CPUArchitectures.UNKNOWN
}
