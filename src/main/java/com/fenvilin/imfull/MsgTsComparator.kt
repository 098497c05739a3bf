/*
 * Sorts messages by their timestamp.
 */
package com.fenvilin.imfull

class MsgTsComparator : Comparator<Msg> {
    override fun compare(o1: Msg, o2: Msg): Int = o1.ts.compareTo(o2.ts)
}
