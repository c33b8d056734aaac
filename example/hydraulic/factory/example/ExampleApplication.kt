/*
 * Runs a picocli command whose execution strategy first calls init, which creates the data
 * directory, and then runs the last parsed subcommand. The build file is read lazily into
 * Properties with the -K overrides laid over it. Its keys set up a download task, an archive task
 * fed by that download, and a sources task. A UserError ends the run with its message on standard
 * error and exit code 1; the handler rethrows any other exception, and the application is closed
 * either way.
 */
package hydraulic.factory.example

import hydraulic.app.printables.printError
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.ArchiveTask
import hydraulic.factory.tasks.AttachedDirectoryBuildTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.DownloadTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import picocli.CommandLine
import java.net.URI
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.Properties
import java.util.ResourceBundle
import kotlin.io.path.createDirectories
import kotlin.system.exitProcess

/**
 * An example program built on [BuildSystemApplication]: it downloads a file, archives it and keeps a folder of sources
 * in an editable cache entry, as the build file (-f, Java properties) says.
 */
@CommandLine.Command(name = "example", mixinStandardHelpOptions = true, version = ["example 1.0-SNAPSHOT"])
class ExampleApplication : BuildSystemApplication() {
    @CommandLine.Option(names = ["--data-dir"], description = ["Where the program keeps its data."], paramLabel = "DIR")
    var dataDirectory: Path = Path.of(System.getProperty("user.home"), ".factory-example")

    @CommandLine.Option(names = ["--cache-dir"], description = ["Where the disk cache lives; <data-dir>/cache by default."], paramLabel = "DIR")
    var cacheDirectory: Path? = null

    @CommandLine.Option(names = ["-K"], description = ["Overrides a key of the build file."], paramLabel = "KEY=VALUE")
    var configOverrides: MutableMap<String, String> = LinkedHashMap()

    /**
     * With no --cache-dir, the default data directory gives ~/.factory-example/cache.
     */
    override val pathToCache: Path
        get() = cacheDirectory ?: dataDirectory.resolve("cache")

    override val translations: ResourceBundle? = ResourceBundle.getBundle("hydraulic.factory.example.translations")

    override fun init() {
        dataDirectory.createDirectories()
    }

    /**
     * Lazy, so the file is read only after picocli has filled the options; a missing file becomes
     * a UserError, while other read failures pass through.
     */
    private val config: Properties by lazy {
        Properties().apply {
            try {
                Files.newBufferedReader(buildFilePathOrDefault).use { load(it) }
            } catch (e: NoSuchFileException) {
                throw UserError("Build file $buildFilePathOrDefault not found.")
            }
            // Applied after load, so -K archive.name=out replaces that key's value from the file.
            putAll(configOverrides)
        }
    }

    private fun key(name: String): String = config.getProperty(name) ?: throw UserError("The build file has no $name key.")

    override val invokableTasks: Set<BuildTask> by lazy {
        // An absent key or blank pieces give no mirrors: "a, ,b" yields the URIs a and b, each
        // trimmed.
        val mirrors = config.getProperty("download.mirrors").orEmpty().split(',').filter { it.isNotBlank() }.map { URI(it.trim()) }
        val download = DownloadTask(build, URI(key("download.url")), mirrors)
        val archive = ArchiveTask(build, download, key("archive.name"))
        // A relative sources.dir is taken against build.originDirectory.
        val sources = SourcesTask(build, build.originDirectory.resolve(key("sources.dir")))
        setOf(download, archive, sources)
    }

    /** Keeps a copy of the files of a directory in an editable cache entry. */
    class SourcesTask(build: Build, directory: Path) : AttachedDirectoryBuildTask(build, directory) {
        override fun editCacheEntry(shell: Shell) {
            // As Shell.cp does for a directory, the contents are merged into the entry, replacing
            // files of the same name and leaving the others.
            shell.cp(attachedDirectory, shell.dir())
        }
    }

    companion object {
        /** The running application. */
        @JvmField
        var app: ExampleApplication? = null

        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(execute(args))
        }

        /** Runs the program and returns its exit code; a [UserError] prints its message on standard error. */
        fun execute(args: Array<String>): Int {
            val application = ExampleApplication()
            app = application
            // use closes the application after the run, also when the handler rethrows.
            return application.use {
                CommandLine(application)
                    .setExecutionStrategy { result ->
                        application.init()
                        CommandLine.RunLast().execute(result)
                    }
                    .setExecutionExceptionHandler { e, _, _ ->
                        if (e !is UserError) throw e
                        printError(e.message ?: e.toString())
                        1
                    }
                    .execute(*args)
            }
        }
    }
}
