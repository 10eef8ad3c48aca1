/*
 * Interface for subscribing notification listeners under a uuid string, which may raise
 * KeyInUseException, and for registering or removing IParameterWrapper classes under string keys.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.restproxy.notification.KeyInUseException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Notification channel 
 * 
 */
public interface IClientNotificationChannel {
	/**
	 * Add a listener for the given key
	 */
	public String addListener(String uuid, INotificationListener listener, boolean multiuse) throws KeyInUseException;
	public void removeListener(String uuid, INotificationListener listener);
	public void addType(String key, Class<? extends IParameterWrapper> type);
	public void removeType(String key, Class<? extends IParameterWrapper> type);
}
