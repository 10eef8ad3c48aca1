package com.ibm.team.filesystem.client.internal.daemon.trace;

import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Facts about a daemon that has started listening, written to the trace like the parameters of a
 * request.
 */
public class DaemonInfoPseudoParms implements IParameterWrapper {
    public String daemonEntryDir;
    public int listeningPort;
    public String daemonUuid;
    public String buildId;
}
