/*
 * Pairs a separator string with a mutable, nullable list of label strings.
 */
package com.ralronia.aegis.core.config

data class QualityTrackLabel(
    val separator: String = "",
    val label: ArrayList<String>? = ArrayList()
)
