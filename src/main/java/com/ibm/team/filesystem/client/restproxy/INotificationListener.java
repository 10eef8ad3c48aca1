/*
 * Callback that receives a uuid string and a notification whose payload type is bounded by
 * IParameterWrapper.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.restproxy.notification.Notification;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public interface INotificationListener<NotificationType extends IParameterWrapper> {
	/**
	 * Receive a notification
	 */
	void notificationReceived(String uuid, Notification<NotificationType> notification);
}
