/*
 * Builds and displays Paper dialogs from Adventure components. The list, form, report and notice
 * screens each assemble a Dialog through Dialog.create and pass it to show, which displays it only
 * to players who are online. Every clickable button goes through button, which wraps its handler
 * with guarded, so each click is moved onto the main server thread, checked again for permission,
 * and turned into a notice if it fails. Sizes come from DialogLayout and the settings supplier,
 * which are read again each time a dialog is built, so a change to columns or page size affects
 * the next dialog opened. The home callback is used only as the back target of error notices.
 */
package dev.configeditor.dialog

import dev.configeditor.ConfigEditorPlugin
import dev.configeditor.settings.EditorSettings
import dev.configeditor.util.shortMessage
import io.papermc.paper.dialog.Dialog
import io.papermc.paper.dialog.DialogResponseView
import io.papermc.paper.registry.data.dialog.ActionButton
import io.papermc.paper.registry.data.dialog.DialogBase
import io.papermc.paper.registry.data.dialog.action.DialogAction
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback
import io.papermc.paper.registry.data.dialog.body.DialogBody
import io.papermc.paper.registry.data.dialog.input.DialogInput
import io.papermc.paper.registry.data.dialog.type.DialogType
import java.time.Duration
import java.util.logging.Level
import kotlin.math.max
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickCallback
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

/**
 * Everything needed to put a dialog on screen: laying out a paged
 * [showList], a [showForm] for editing a value, a [showReport], and a
 * [showNotice] for short messages.
 *
 * Button widths are derived from [DialogLayout] and follow the column
 * setting live, which is why this reads from [EditorSettings] instead of
 * receiving sizes as parameters.
 */
class DialogKit(
    private val plugin: Plugin,
    private val settings: () -> EditorSettings,
    private val home: (Player) -> Unit,
) {

    // --- Sizing ---------------------------------------------------------------

    /** Width buttons must request, in pixels, for the current column setting. */
    val entryWidth: Int
        get() = DialogLayout.buttonWidth(settings().columns)

    /** Characters of label a single line of that button can show. */
    val entryChars: Int
        get() = DialogLayout.charsFor(entryWidth)

    // --- Buttons --------------------------------------------------------------

    fun button(
        label: Component,
        width: Int,
        tooltip: String? = null,
        onClick: (Player, DialogResponseView) -> Unit,
    ): ActionButton {
        // The handler never runs straight from the client click: guarded defers it, and the shared
        // options let the same button be pressed repeatedly within the callback lifetime.
        val builder = ActionButton.builder(label)
            .width(width)
            .action(DialogAction.customClick(guarded(onClick), CALLBACK_OPTIONS))
        // A null tooltip leaves the button with no hover text at all.
        if (tooltip != null) builder.tooltip(Component.text(tooltip))
        return builder.build()
    }

    /** A button sized to the active column layout, for list rows. */
    fun entry(label: Component, tooltip: String? = null, onClick: (Player, DialogResponseView) -> Unit): ActionButton =
        button(label, entryWidth, tooltip, onClick)

    /** A fixed-size button for form actions and navigation. */
    fun control(label: Component, tooltip: String? = null, onClick: (Player, DialogResponseView) -> Unit): ActionButton =
        button(label, DialogLayout.CONTROL_WIDTH, tooltip, onClick)

    // --- Bodies ---------------------------------------------------------------

    /** Lines of description beside an item icon. */
    fun header(icon: Material, lines: List<Component>): DialogBody =
        DialogBody.item(ItemStack(icon))
            .description(DialogBody.plainMessage(joinLines(lines), DialogLayout.HEADER_WIDTH))
            .showDecorations(false)
            .showTooltip(false)
            .build()

    /** A single message body, wrapped at [width] pixels. */
    fun message(text: Component, width: Int = DialogLayout.LIST_WIDTH): DialogBody =
        DialogBody.plainMessage(text, width)

    // --- Lists ----------------------------------------------------------------

    /**
     * Shows [entries] a page at a time, in however many columns the server is
     * set to, with navigation and [controls] buttons after them.
     *
     * Blank filler completes the last row of entries so the page-turning
     * buttons start on a row of their own.
     */
    fun showList(
        player: Player,
        title: Component,
        header: (Component?) -> DialogBody,
        entries: List<ActionButton>,
        controls: List<ActionButton>,
        page: Int,
        openPage: (Int) -> Unit,
        back: ((Player) -> Unit)?,
    ) {
        // With 25 entries and a page size of 10, the page count is (25 + 9) / 10 = 3. With no
        // entries there is still one page, so an empty list still shows its controls and exit
        // button.
        val pageSize = settings().pageSize
        val columns = settings().columns
        val pageCount = max(1, (entries.size + pageSize - 1) / pageSize)
        // An out-of-range page is clamped. For example, page 5 of 3 shows the last page (index 2),
        // whose slice covers entries 20 until 25.
        val current = page.coerceIn(0, pageCount - 1)
        val slice = entries.subList(current * pageSize, minOf(entries.size, (current + 1) * pageSize))

        val buttons = mutableListOf<ActionButton>()
        buttons += slice
        if (columns > 1) {
            // With 7 entries in 3 columns the remainder is 1, so (3 - 1) % 3 = 2 fillers are
            // added. A full row gives (3 - 0) % 3 = 0, so no empty row is added.
            val remainder = buttons.size % columns
            repeat((columns - remainder) % columns) { buttons += filler() }
        }
        if (pageCount > 1) {
            // Previous is left out on the first page and Next on the last. Because current is
            // clamped, the index passed to openPage always lies within 0 until pageCount.
            if (current > 0) buttons += control(Labels.text("◀ Previous")) { _, _ -> openPage(current - 1) }
            if (current < pageCount - 1) buttons += control(Labels.text("Next ▶")) { _, _ -> openPage(current + 1) }
        }
        // Caller controls follow navigation in the same grid, so they can share a row with the
        // page buttons.
        buttons += controls

        // The header callback receives this page indicator, or null when everything fits on one
        // page.
        val pageLine = if (pageCount > 1) Labels.muted("Page ${current + 1} of $pageCount") else null
        // Without a back handler the exit is a plain Close button with no click action, so nothing
        // runs on the server when it is pressed.
        val exit = back?.let { control(Labels.text("◀ Back")) { p, _ -> it(p) } }
            ?: ActionButton.builder(Labels.text("Close")).width(DialogLayout.CONTROL_WIDTH).build()

        // Uses the same columns value as the padding step, which keeps the filler count lined up
        // with the rows multiAction lays out.
        val dialog = Dialog.create { factory ->
            factory.empty().base(
                DialogBase.builder(title)
                    .body(listOf(header(pageLine)))
                    .build(),
            ).type(
                DialogType.multiAction(buttons).columns(columns).exitAction(exit).build(),
            )
        }
        show(player, dialog)
    }

    // --- Forms ----------------------------------------------------------------

    /** A dialog with inputs and Save/Cancel buttons. */
    fun showForm(
        player: Player,
        title: Component,
        body: List<DialogBody>,
        inputs: List<DialogInput>,
        onSave: (Player, DialogResponseView) -> Unit,
        onCancel: (Player) -> Unit,
    ) {
        // Save is the confirmation's first button. Both buttons go through guarded, so onSave runs
        // on the main thread with the submitted response view.
        val save = button(Labels.text("✔ Save", NamedTextColor.GREEN), DialogLayout.CONTROL_WIDTH,
            "Write the change to disk", onSave)
        val cancel = button(Labels.text("Cancel"), DialogLayout.CONTROL_WIDTH) { p, _ -> onCancel(p) }
        val dialog = Dialog.create { factory ->
            factory.empty().base(
                DialogBase.builder(title).body(body).inputs(inputs).build(),
            ).type(
                DialogType.confirmation(save, cancel),
            )
        }
        show(player, dialog)
    }

    // --- Reports and notices --------------------------------------------------

    /** A short titled message with a single back button. */
    fun showNotice(player: Player, title: String, text: String, back: (Player) -> Unit) {
        // Reuses showReport with a barrier icon and a red bold title line above the text, and no
        // extra body sections.
        showReport(player, title, Material.BARRIER, listOf(Labels.bold(title, NamedTextColor.RED), Labels.text(text)), emptyList(), back)
    }

    /** A report: a header plus any number of body sections. */
    fun showReport(
        player: Player,
        title: String,
        icon: Material,
        header: List<Component>,
        details: List<DialogBody>,
        back: (Player) -> Unit,
    ) {
        val ok = control(Labels.text("◀ Back")) { p, _ -> back(p) }
        // The icon header always comes first, followed by the details in their given order.
        val dialog = Dialog.create { factory ->
            factory.empty().base(
                DialogBase.builder(Labels.text(title))
                    .body(listOf(header(icon, header)) + details)
                    .build(),
            ).type(
                DialogType.notice(ok),
            )
        }
        show(player, dialog)
    }

    /** Joins [lines] into one component, separated by newlines. */
    fun joinLines(lines: List<Component>): Component {
        val children = mutableListOf<Component>()
        // Newlines go only between lines. Three lines give five children, one line gives just that
        // line, and an empty list gives a component with no children.
        lines.forEachIndexed { index, line ->
            if (index == 0) children += line else { children += Component.newline(); children += line }
        }
        return Component.textOfChildren(*children.toTypedArray())
    }

    // --- Internals ------------------------------------------------------------

    private fun show(player: Player, dialog: Dialog) {
        // A player who logged off before the dialog was built is silently skipped.
        if (player.isOnline) player.showDialog(dialog)
    }

    /**
     * Filler uses entryWidth so padded cells match real list entries, and it carries no action.
     */
    private fun filler(): ActionButton =
        ActionButton.builder(Component.empty()).width(entryWidth).build()

    /**
     * Wraps [action] so it runs on the main thread, only for online players
     * with permission, and reports runtime failures instead of throwing.
     */
    private fun guarded(action: (Player, DialogResponseView) -> Unit): DialogActionCallback =
        DialogActionCallback { view, audience ->
            val player = audience as? Player ?: return@DialogActionCallback
            // The task runs later on the main thread, so online state and the configeditor.use
            // permission are checked when it runs, not when the click arrived.
            plugin.server.scheduler.runTask(plugin, Runnable {
                if (player.isOnline && player.hasPermission(ConfigEditorPlugin.PERMISSION)) {
                    try {
                        action(player, view)
                    } catch (e: RuntimeException) {
                        // Only RuntimeException is caught. The failure is logged with its stack
                        // trace, and the player sees a notice whose back button returns to home.
                        plugin.logger.log(Level.WARNING, "Config editor action failed for ${player.name}", e)
                        showNotice(player, "Something went wrong", e.shortMessage(), home)
                    }
                }
            })
        }

    /**
     * Holds the callback options shared by every button built here, created once.
     */
    private companion object {
        // Callbacks can be used any number of times for 30 minutes.
        val CALLBACK_OPTIONS: ClickCallback.Options =
            ClickCallback.Options.builder().uses(-1).lifetime(Duration.ofMinutes(30)).build()
    }
}
