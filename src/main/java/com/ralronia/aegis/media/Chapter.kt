/*
 * Serializable chapter holding a mutable title and its start time as text.
 */
package com.ralronia.aegis.media

import java.io.Serializable

data class Chapter(var title: String, var startTime: String) : Serializable
