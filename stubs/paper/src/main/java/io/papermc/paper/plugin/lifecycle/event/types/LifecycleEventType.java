/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
    LifecycleEventType() {
    }
}
