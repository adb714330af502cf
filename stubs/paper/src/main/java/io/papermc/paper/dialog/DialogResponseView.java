/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** The text input's value, or null when [key] is not a text input. */
    String getText(String key);

    /** The toggle's value, or null when [key] is not a toggle. */
    Boolean getBoolean(String key);
}
