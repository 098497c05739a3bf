/*
 * One account row of the admin panel. category is stu (student), cant (canteen), comp (company)
 * or dev (device); flag is the banned / disabled state and archived marks a record kept on file.
 */
package com.fenvilin.imfull

data class AdminRow(
    val id: String,
    val category: String,
    val title: String,
    val sub: String,
    val archived: Boolean,
    val flag: Boolean
)
