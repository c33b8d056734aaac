package hydraulic.factory.tasks

import java.nio.file.Path

/**
 * Something that has a file or directory to hand to the user, e.g. by copying it into the output directory.
 */
interface Gettable {
    /**
     * May name a single file or a whole directory tree.
     */
    val pathToGet: Path
}
