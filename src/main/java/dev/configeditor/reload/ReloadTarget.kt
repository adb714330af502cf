package dev.configeditor.reload

/**
 * How to reload one plugin's config from its own files.
 *
 * [command] is what is dispatched (null for this plugin's own settings), and [label] is the
 * text that names it.
 */
data class ReloadTarget(
  val folder: String,
  val command: String?,
  val label: String,
  val guessed: Boolean = false,
)
