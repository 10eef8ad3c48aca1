package com.ibm.team.filesystem.client.daemon.events;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An event source for a specific event type.
 * This event source doesn't support per-listener filtering.
 *
 * @param <EventType> the type of event.
 */
public class LightweightEventSource<EventType extends ILightweightEvent> {
    /**
     * A concurrent queue lets listeners be added or removed while fireEvent iterates, without
     * ConcurrentModificationException. Iteration may or may not see such changes.
     */
    Collection<ILightweightEventListener<? super EventType>> listeners = new ConcurrentLinkedQueue<ILightweightEventListener<? super EventType>>();

    /**
     * Adds a listener to be notified about specific events.
     * Listeners' handleEvent methods may be invoked on any thread.
     * @param listener the listener to add.
     */
    public void addListener( ILightweightEventListener<? super EventType> listener ) {
        listeners.add(listener);
    }

    public void removeListener(ILightweightEventListener<? super EventType> listener) {
        listeners.remove(listener);
    }

    public void fireEvent(EventType e) {
        // Listeners run on the firing thread in the order they were added. An exception from one
        // stops the rest.
        for ( ILightweightEventListener<? super EventType> listener : listeners ) {
            listener.handleEvent(e);
        }
    }

}
