/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    Component label();

    static BooleanInput.Builder bool(String key, Component label) {
        return new BooleanInput.Builder(key, label);
    }

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }

    /**
     * Paper calls this type BooleanDialogInput and declares it on its own rather than nested in
     * DialogInput; this stub's nested record takes its place.
     */
    record BooleanInput(String key, Component label, boolean initial, String onTrue, String onFalse) implements DialogInput {
        public static final class Builder {
            private final String key;
            private final Component label;
            private boolean initial;
            private String onTrue = "true";
            private String onFalse = "false";

            private Builder(String key, Component label) {
                this.key = key;
                this.label = label;
            }

            public Builder initial(boolean initial) {
                this.initial = initial;
                return this;
            }

            public Builder onTrue(String onTrue) {
                this.onTrue = onTrue;
                return this;
            }

            public Builder onFalse(String onFalse) {
                this.onFalse = onFalse;
                return this;
            }

            public BooleanInput build() {
                return new BooleanInput(key, label, initial, onTrue, onFalse);
            }
        }
    }
}
