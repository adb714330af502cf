/*
 * Small factories for Adventure text components in the fixed colours and styles the dialogs use,
 * plus split, which fits a two-colour line into a character budget.
 */
package dev.configeditor.dialog

import dev.configeditor.util.truncate
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor
import net.kyori.adventure.text.format.TextDecoration
import kotlin.math.max

/** Building blocks for label text. */
object Labels {
    fun text(text: String, color: TextColor? = null): Component = Component.text(text, color)

    fun bold(text: String, color: TextColor? = null): Component = Component.text(text, color).decorate(TextDecoration.BOLD)

    fun muted(text: String): Component = Component.text(text, NamedTextColor.GRAY)

    fun faint(text: String): Component = Component.text(text, NamedTextColor.DARK_GRAY)

    fun line(vararg parts: Component): Component = Component.textOfChildren(*parts)

    /**
     * A single line with the main part first and the rest after it in its own
     * colour, together truncated to [maxChars]; the main part takes precedence.
     */
    fun split(main: String, mainColor: TextColor, rest: String, restColor: TextColor, maxChars: Int): Component {
        val head = main.truncate(maxChars)
        // The rest gets only the budget the main part left. With maxChars 20 and a 12-character
        // head, truncate is given 8, and max keeps the budget from going negative.
        val tail = rest.truncate(max(0, maxChars - head.length))
        // An empty tail gives a single-coloured component instead of a line with an empty second
        // child.
        return if (tail.isEmpty()) Component.text(head, mainColor) else line(Component.text(head, mainColor), Component.text(tail, restColor))
    }
}
