/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.plugin.lifecycle.event.handler;

@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
