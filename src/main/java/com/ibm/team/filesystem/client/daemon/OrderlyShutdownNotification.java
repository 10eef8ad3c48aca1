/*
 * Parameter wrapper with no fields, identified only by its KEY and TYPE strings.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.repository.common.transport.IParameterWrapper;

public class OrderlyShutdownNotification implements IParameterWrapper {
    public final static String KEY = "orderlyShutdown";
    public static String TYPE ="OrderlyShutdown";
}
