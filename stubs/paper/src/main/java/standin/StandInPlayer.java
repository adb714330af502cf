/*
 * Stand-in for the Paper server, written for this project: the one online player, Admin. It keeps
 * its chat and the dialog on its screen with the inputs' current values, and presses buttons.
 */
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public final class StandInPlayer implements Player {
    /** An operator has every permission; otherwise only those in [permissions]. */
    public boolean op = true;
    public final Set<String> permissions = new HashSet<>();
    public final List<String> chat = new ArrayList<>();
    private final Map<String, Object> inputs = new LinkedHashMap<>();
    private Dialog dialog;
    private int shown;

    @Override
    public String getName() {
        return "Admin";
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(getName().getBytes());
    }

    @Override
    public boolean hasPermission(String name) {
        return op || permissions.contains(name);
    }

    @Override
    public void sendMessage(Component message) {
        chat.add(StandInServer.plain(message));
    }

    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = (Dialog) dialog;
        shown++;
        inputs.clear();
        for (DialogInput input : this.dialog.base().inputs()) {
            inputs.put(input.key(), input instanceof DialogInput.BooleanInput bool ? (Object) bool.initial() : ((TextDialogInput) input).initial());
        }
    }

    /** The dialog on screen, or null. */
    public Dialog dialog() {
        return dialog;
    }

    /** How many dialogs have been shown so far. */
    public int shown() {
        return shown;
    }

    /** Sets an input on screen: `true`/`false` for a toggle, text otherwise. */
    public void set(String key, String text) {
        if (!inputs.containsKey(key)) throw new IllegalArgumentException("No input " + key);
        inputs.put(key, inputs.get(key) instanceof Boolean ? (Object) Boolean.parseBoolean(text) : text);
    }

    public List<ActionButton> buttons() {
        return dialog == null ? List.of() : dialog.type().buttons();
    }

    /** Presses the first button whose label contains [label]. */
    public void press(String label) {
        press(buttons().stream().filter(b -> StandInServer.plain(b.label()).contains(label)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No button " + label + " on\n" + screen())));
    }

    /** Closes the dialog, then runs the button's callback with the inputs' current values. */
    public void press(ActionButton button) {
        Map<String, Object> values = new LinkedHashMap<>(inputs);
        dialog = null;
        if (button.action() instanceof DialogAction.CustomClickAction click) {
            click.callback().accept(new DialogResponseView() {
                @Override
                public String getText(String key) {
                    return values.get(key) instanceof String text ? text : null;
                }

                @Override
                public Boolean getBoolean(String key) {
                    return values.get(key) instanceof Boolean bool ? bool : null;
                }
            }, this);
        }
    }

    /** The dialog on screen as text: title, bodies, inputs and numbered buttons. */
    public String screen() {
        if (dialog == null) return "(no dialog)";
        StringBuilder text = new StringBuilder("== " + StandInServer.plain(dialog.base().title()) + " ==\n");
        for (DialogBody body : dialog.base().body()) {
            if (body instanceof DialogBody.Item item) {
                text.append('[').append(item.item().getType()).append("] ");
                if (item.description() != null) text.append(StandInServer.plain(item.description().contents()).replace("\n", "\n  "));
            } else if (body instanceof DialogBody.PlainMessage message) {
                text.append(StandInServer.plain(message.contents()));
            }
            text.append('\n');
        }
        for (DialogInput input : dialog.base().inputs()) {
            text.append("input ").append(input.key()).append(" (").append(StandInServer.plain(input.label())).append("): ")
                    .append(String.valueOf(inputs.get(input.key())).replace("\n", "\\n")).append('\n');
        }
        List<ActionButton> buttons = buttons();
        for (int i = 0; i < buttons.size(); i++) {
            ActionButton button = buttons.get(i);
            text.append(i + 1).append(". ").append(StandInServer.plain(button.label()));
            if (button.tooltip() != null) text.append("  - ").append(StandInServer.plain(button.tooltip()).replace("\n", " / "));
            text.append('\n');
        }
        return text.toString();
    }
}
