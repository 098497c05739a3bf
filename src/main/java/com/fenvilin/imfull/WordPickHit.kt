/*
 * The text of the node under a point and that node's bounds on screen.
 */
package com.fenvilin.imfull

import android.graphics.Rect

data class WordPickHit(val text: String, val rect: Rect)
