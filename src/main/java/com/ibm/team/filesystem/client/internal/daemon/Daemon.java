/*
 * Holds the daemon's plug-in identifier as a constant.
 */
package com.ibm.team.filesystem.client.internal.daemon;

public class Daemon {
    public final static String PLUGIN_ID = "com.ibm.team.filesystem.client.daemon";
}
