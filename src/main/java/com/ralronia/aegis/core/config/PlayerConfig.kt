/*
 * Holds a player's id, theme and options, each nullable with a default.
 */
package com.ralronia.aegis.core.config

data class PlayerConfig(
    val id: String? = "",
    val theme: String? = "",
    val options: PlayerOptions? = PlayerOptions()
)
