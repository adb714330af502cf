/*
 * Carries whether a reload succeeded plus the messages it produced.
 */
package dev.configeditor.reload

import net.kyori.adventure.text.Component

data class ReloadResult(
  val ok: Boolean,
  /** Anything the command wrote back, so a failed reload says *why*. */
  val output: List<Component>,
)
