// Stand-in for dev.hydraulic.types.machines, a library published by this code's maker that can't be had here. It
// holds only the members that this project calls, written from those calls.
package dev.hydraulic.types.machines

/** An operating system; [names] are the spellings that [Machine.parse] accepts, the first one being its own. */
enum class OperatingSystems(vararg val names: String) {
    macOS("mac", "darwin", "macos"),
    linux("linux"),
    windows("windows");

    override fun toString() = names.first()
}

/** A CPU architecture; [names] are the spellings that [Machine.parse] accepts, the first one being its own. */
enum class CPUArchitectures(vararg val names: String) {
    AMD64("amd64", "x86_64", "x64"),
    AARCH64("aarch64", "arm64"),
    X86("x86", "i386", "i686"),
    ARM7("arm", "armv7"),
    UNKNOWN("unknown");

    override fun toString() = names.first()
}

typealias CPUArchitecture = CPUArchitectures

/** An operating system, CPU architecture and, optionally, C library ("gnu" or "musl"), named like "linux.amd64.gnu". */
data class Machine(val os: OperatingSystems, val cpu: CPUArchitecture, val libc: String? = null) {
    override fun toString() = listOfNotNull(os, cpu, libc).joinToString(".")

    companion object {
        /** Parses "os.cpu" or "os.cpu.libc", as [toString] writes it. */
        fun parse(text: String): Machine {
            val parts = text.lowercase().split('.')
            require(parts.size in 2..3) { "Not a machine name: $text" }
            val os = OperatingSystems.values().find { parts[0] in it.names } ?: throw IllegalArgumentException("Unknown operating system in $text")
            val cpu = CPUArchitectures.values().find { parts[1] in it.names && it != CPUArchitectures.UNKNOWN }
                ?: throw IllegalArgumentException("Unknown CPU architecture in $text")
            val libc = parts.getOrNull(2)
            require(libc == null || libc == "gnu" || libc == "musl") { "Unknown C library in $text" }
            return Machine(os, cpu, libc)
        }
    }
}
