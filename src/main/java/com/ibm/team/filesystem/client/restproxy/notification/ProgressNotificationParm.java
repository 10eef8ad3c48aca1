/*
 * Carries a task's progress as a parameter wrapper: task and subtask names, percent done and a
 * cancel flag, set directly or through the four-argument constructor.
 */
package com.ibm.team.filesystem.client.restproxy.notification;

import com.ibm.team.repository.common.transport.IParameterWrapper;

public class ProgressNotificationParm implements IParameterWrapper {

    public static String TYPE = "progress";
    
    public String taskName;
    public String subTask;
    /**
     * Percent done, 0 to 100, read against the client monitor's 100-unit task.
     */
    public double progress;
    public boolean cancelled;
    
    /**
     * Leaves the names null, progress zero and cancelled false.
     */
    public ProgressNotificationParm() {
        
    }
    
    public ProgressNotificationParm(String task, String sub, double prog, boolean cancelled) {
        this.taskName = task;
        this.subTask = sub;
        this.progress = prog;
        this.cancelled = cancelled;
    }
}
