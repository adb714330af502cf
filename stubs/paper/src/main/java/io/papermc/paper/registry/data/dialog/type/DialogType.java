/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.ArrayList;
import java.util.List;

public interface DialogType {
    /** The buttons in screen order. */
    List<ActionButton> buttons();

    static MultiAction.Builder multiAction(List<ActionButton> actions) {
        return new MultiAction.Builder(actions);
    }

    static DialogType confirmation(ActionButton yes, ActionButton no) {
        return () -> List.of(yes, no);
    }

    static DialogType notice(ActionButton action) {
        return () -> List.of(action);
    }

    record MultiAction(List<ActionButton> actions, int columns, ActionButton exitAction) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            List<ActionButton> all = new ArrayList<>(actions);
            if (exitAction != null) all.add(exitAction);
            return all;
        }

        public static final class Builder {
            private final List<ActionButton> actions;
            private int columns = 2;
            private ActionButton exitAction;

            private Builder(List<ActionButton> actions) {
                this.actions = List.copyOf(actions);
            }

            public Builder columns(int columns) {
                this.columns = columns;
                return this;
            }

            public Builder exitAction(ActionButton exitAction) {
                this.exitAction = exitAction;
                return this;
            }

            public MultiAction build() {
                return new MultiAction(actions, columns, exitAction);
            }
        }
    }
}
