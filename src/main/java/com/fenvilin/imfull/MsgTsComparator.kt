/*
 * Sorts items by their Msg timestamp; every item must be a Msg.
 */
package com.fenvilin.imfull

class MsgTsComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = (o1 as Msg).ts.compareTo((o2 as Msg).ts)
}
