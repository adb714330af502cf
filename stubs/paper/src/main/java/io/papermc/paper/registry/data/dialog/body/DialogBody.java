/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;

public interface DialogBody {
    static PlainMessage plainMessage(Component contents, int width) {
        return new PlainMessage(contents, width);
    }

    static Item.Builder item(ItemStack item) {
        return new Item.Builder(item);
    }

    record PlainMessage(Component contents, int width) implements DialogBody {
    }

    /**
     * Unlike Paper's item body, this one has no width or height, which Paper sets to 16 by
     * default.
     */
    record Item(ItemStack item, PlainMessage description, boolean showDecorations, boolean showTooltip) implements DialogBody {
        public static final class Builder {
            private final ItemStack item;
            private PlainMessage description;
            private boolean showDecorations = true;
            private boolean showTooltip = true;

            private Builder(ItemStack item) {
                this.item = item;
            }

            public Builder description(PlainMessage description) {
                this.description = description;
                return this;
            }

            public Builder showDecorations(boolean showDecorations) {
                this.showDecorations = showDecorations;
                return this;
            }

            public Builder showTooltip(boolean showTooltip) {
                this.showTooltip = showTooltip;
                return this;
            }

            public Item build() {
                return new Item(item, description, showDecorations, showTooltip);
            }
        }
    }
}
