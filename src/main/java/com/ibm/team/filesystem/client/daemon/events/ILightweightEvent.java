package com.ibm.team.filesystem.client.daemon.events;

/**
 * Interface marker for lightweight events.
 *
 */
public interface ILightweightEvent {
}
