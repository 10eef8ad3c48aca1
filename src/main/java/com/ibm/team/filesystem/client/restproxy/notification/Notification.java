package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * One notification on the channel: the key it is addressed to (e.g. a progress key), its type
 * name and its body, which is null when the reader does not know the type.
 */
public class Notification<T extends IParameterWrapper> {
    public final String key;
    public final String type;
    public final T notification;

    public Notification(String key, String type, T notification) {
        this.key = key;
        this.type = type;
        this.notification = notification;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public T getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "Notification [key=" + key + ", type=" + type + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
