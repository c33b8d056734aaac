/*
 * A cached task whose result is its whole cache entry directory, because loadFrom returns the
 * entry unchanged.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.Build
import java.nio.file.Path

abstract class CachedTreeTask(build: Build, version: Int) : CachedBuildTask<Path>(build, version), SummarizablePathTask {
    override fun loadFrom(cacheEntry: Path): Path {
        return cacheEntry
    }
}
