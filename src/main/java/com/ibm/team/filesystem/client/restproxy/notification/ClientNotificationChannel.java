package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.daemon.NotificationHandler;
import com.ibm.team.filesystem.client.restproxy.HttpClientWrapper;
import com.ibm.team.filesystem.client.restproxy.IClientNotificationChannel;
import com.ibm.team.filesystem.client.restproxy.INotificationListener;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client end of a daemon's notification channel. While any listener is registered, a
 * {@link NotificationJob} holds a GET open on the daemon's notification context and hands every
 * notification it reads back to {@link #notificationReceived(Notification)}, which passes it to
 * the listeners of its key.
 */
public class ClientNotificationChannel implements IClientNotificationChannel, NotificationMarshaller.ITypeFinder {
    private final HttpClientWrapper client;
    private final NotificationJob job;

    /* notification type name -> class of its body */
    private final Map<String, Class<? extends IParameterWrapper>> types = new ConcurrentHashMap<String, Class<? extends IParameterWrapper>>();

    /* key -> listeners; guarded by itself */
    private final Map<String, List<INotificationListener>> listeners = new HashMap<String, List<INotificationListener>>();

    /* serializes connecting and disconnecting the job */
    private final Object connectionLock = new Object();

    /**
     * @param url base url of the daemon, ending with '/'
     * @param key the daemon's secret key
     * @param client the client to issue the notification request through
     */
    public ClientNotificationChannel(String url, String key, HttpClientWrapper client) {
        this.client = client;
        this.job = new NotificationJob("Notifications from " + url, key, this, url + NotificationHandler.NOTIFICATION_PREFIX); //$NON-NLS-1$
    }

    public HttpClientWrapper getClient() {
        return client;
    }

    @Override
    public void addType(String key, Class<? extends IParameterWrapper> type) {
        types.put(key, type);
    }

    @Override
    public void removeType(String key, Class<? extends IParameterWrapper> type) {
        types.remove(key, type);
    }

    @Override
    public Class<?> findTypeFor(String type) {
        return types.get(type);
    }

    /**
     * Adds a listener for the given key, or for a fresh key when <code>key</code> is null. On
     * return the notification request is open, so notifications the daemon sends from now on
     * reach the listener.
     *
     * @param keyMustBeUnique fail if the key already has listeners
     * @return the key listened to
     * @throws KeyInUseException if the key must be unique and already has listeners
     */
    @Override
    public String addListener(String key, INotificationListener listener, boolean keyMustBeUnique) throws KeyInUseException {
        synchronized (listeners) {
            if (key == null) {
                // Keys travel as notification tokens, which allow only letters, digits, '.' and '_'.
                do {
                    key = UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
                } while (listeners.containsKey(key));
            }
            List<INotificationListener> forKey = listeners.get(key);
            if (forKey == null) {
                forKey = new ArrayList<INotificationListener>();
                listeners.put(key, forKey);
            } else if (keyMustBeUnique) {
                throw new KeyInUseException(key);
            }
            forKey.add(listener);
        }
        updateConnection();
        return key;
    }

    @Override
    public void removeListener(String key, INotificationListener listener) {
        synchronized (listeners) {
            List<INotificationListener> forKey = listeners.get(key);
            if (forKey == null || !forKey.remove(listener)) {
                return;
            }
            if (forKey.isEmpty()) {
                listeners.remove(key);
            }
        }
        updateConnection();
    }

    /**
     * Connects the job while there are listeners (waiting until the request is open) and
     * disconnects it once there are none. The decision is taken under the connection lock so that
     * a disconnect for the last listener cannot overtake the connect of a newer one.
     */
    private void updateConnection() {
        synchronized (connectionLock) {
            boolean hasListeners;
            synchronized (listeners) {
                hasListeners = !listeners.isEmpty();
            }
            if (hasListeners) {
                job.connect();
            } else {
                job.disconnect();
            }
        }
    }

    /**
     * Called by the notification job for every notification read: passes it to the listeners of
     * its key. Notifications for keys without listeners are ignored.
     */
    @SuppressWarnings("unchecked")
    public void notificationReceived(Notification<?> notification) {
        List<INotificationListener> toNotify;
        synchronized (listeners) {
            List<INotificationListener> forKey = listeners.get(notification.getKey());
            if (forKey == null) {
                return;
            }
            toNotify = new ArrayList<INotificationListener>(forKey);
        }
        for (INotificationListener l : toNotify) {
            l.notificationReceived(notification.getKey(), notification);
        }
    }
}
