/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit;

public enum Material {
    BARRIER, LIME_DYE, BOOKSHELF, CHEST, WRITABLE_BOOK, PAPER, LEVER, COMPARATOR, BUNDLE, NAME_TAG
}
