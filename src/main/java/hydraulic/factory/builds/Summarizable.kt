package hydraulic.factory.builds

/**
 * Something whose output can be summarized in a string that changes whenever the output does. Caching tasks require
 * it of their dependencies, as the summaries go into their cache keys.
 */
interface Summarizable {
    /**
     * Different outputs must give different summaries, or a dependent task reuses a stale cache
     * entry.
     */
    fun summarize(): String
}
