/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.List;

public final class LifecycleEventManager {
    private final List<Object[]> handlers = new ArrayList<>();

    public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
        handlers.add(new Object[] {type, handler});
    }

    /** Called by the server: runs every handler registered for [type]. */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        for (Object[] entry : handlers) {
            if (entry[0] == type) ((LifecycleEventHandler<? super E>) entry[1]).run(event);
        }
    }
}
