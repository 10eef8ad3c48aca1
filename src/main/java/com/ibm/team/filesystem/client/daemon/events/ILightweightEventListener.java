package com.ibm.team.filesystem.client.daemon.events;

/**
 * Interface implemented by lightweight event listeners.
 *
 * @param <EventType> the type of event.
 */
public interface ILightweightEventListener<EventType extends ILightweightEvent> {
    /**
     * Handles a specific event.
     * @param e the event to handle.
     */
    void handleEvent(EventType e);
}
