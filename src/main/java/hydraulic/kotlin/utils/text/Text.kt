package hydraulic.kotlin.utils.text

/** Joins the items into lines, each starting with [prefix]. */
fun <T> Iterable<T>.joinToLines(prefix: String = "", transform: (T) -> CharSequence = { it.toString() }): String =
    joinToString("\n") { prefix + transform(it) }

/** One "* " line for each item. */
fun <T> bulletedList(items: Iterable<T>, transform: (T) -> CharSequence): String = items.joinToLines("* ", transform)

/** One "* " line for each item. */
fun List<String>.bulletedList(): String = bulletedList(this) { it }

/**
 * The first alternative splits a lower-case letter or digit from a following capital ("fooBar").
 * The second splits before the last capital of a run that is followed by lower case
 * ("JDKRelease").
 */
private val wordBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

/** "JDKRelease" gives "JDK Release". */
fun String.withSpacesBetweenRunTogetherWords(): String = replace(wordBoundary, " ")

/** "JDKRelease" gives "jdk-release". */
fun String.toKebabCase(): String = withSpacesBetweenRunTogetherWords().lowercase().replace(' ', '-')

/** Cuts the string to at most [length] characters, marking a cut with an ellipsis. */
fun String.truncate(length: Int): String = if (this.length <= length) this else take(length) + "…"

/**
 * A lone "\r" is left as it is.
 */
fun String.toUNIXLineEndings(): String = replace("\r\n", "\n")
