/*
 * Ranks files by modification timestamp alone; names and sizes are ignored.
 */
package com.fenvilin.imfull

import java.io.File

// Orders files newest first by last-modified time.
class CrashFileComparator : Comparator<File> {
    /**
     * Swapping the arguments reverses compareValues, and equal times tie.
     */
    override fun compare(o1: File, o2: File) = compareValues(o2.lastModified(),o1.lastModified())

}
