package hydraulic.kotlin.utils

import java.lang.reflect.Field
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/** Returns this path, or throws if it isn't a directory. */
fun Path.assertIsDirectory(): Path {
    // isDirectory follows links, so a link to a directory passes. check throws
    // IllegalStateException naming the path.
    check(isDirectory()) { "$this is not a directory" }
    return this
}

/** The one entry of this directory; throws if it has none or more than one. */
fun Path.getSingleEntry(): Path = getSingleEntryOrNull() ?: throw IllegalStateException("$this does not hold exactly one entry")

/** The one entry of this directory, or null if it has none or more than one. */
fun Path.getSingleEntryOrNull(): Path? = listDirectoryEntries().singleOrNull()

/** The fields declared by this class and all its superclasses. */
fun Class<*>.getAllFields(): List<Field> = generateSequence(this) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()
