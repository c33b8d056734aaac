package hydraulic.factory.tasks

import hydraulic.factory.builds.Summarizable
import java.nio.file.Path

/**
 * A task that can be summarized and whose result is a [Path].
 */
interface SummarizablePathTask : Summarizable, BuildTaskWithResult<Path>
