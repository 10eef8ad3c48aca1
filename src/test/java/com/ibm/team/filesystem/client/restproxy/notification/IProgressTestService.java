package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Service the tests contribute to the restservice extension point, as an extension plug-in
 * would.
 */
public interface IProgressTestService {

    public static class StepsParam implements IValidatingParameterWrapper {
        /** number of equal steps the 100-unit task is worked in */
        public int steps;
        /** milliseconds to wait before each step */
        public long pauseMillis;
        /** key and text of the notification postNotify queues */
        public String notifyKey;
        public String text;

        @Override
        public void validate(String methodName, Object[] args) {
        }
    }

    public static class TextNotification implements IParameterWrapper {
        public String text;
    }

    /** Works a 100-unit task in param.steps steps until cancelled; returns whether it was cancelled. */
    public boolean postWork(StepsParam param, IProgressMonitor monitor);

    /** Queues a TextNotification under param.notifyKey on the daemon's notification channel. */
    public void postNotify(StepsParam param);
}
