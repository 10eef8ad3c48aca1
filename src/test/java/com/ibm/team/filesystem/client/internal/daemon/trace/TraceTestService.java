/*
 * Registers the login service with the extension registry from an in-memory plug-in description,
 * and implements it: postLogin answers "welcome " followed by the user name. install starts the
 * registry on every call but contributes the description only once per class loader, guarded by a
 * static flag under the class lock, so several test classes can call it in either order.
 */
package com.ibm.team.filesystem.client.internal.daemon.trace;

import com.ibm.team.filesystem.client.daemon.JSONReceiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import launcher.Host;

/**
 * The login service the tests contribute to the daemon, as an extension plug-in would.
 */
public class TraceTestService extends JSONReceiver implements ILoginRestClient {

    /**
     * Set after the first contribution, so that later calls do not contribute the service a second
     * time.
     */
    private static boolean installed;

    /** Starts the extension registry with the project's plug-in and this service. */
    public static synchronized void install() throws IOException {
        Host.startRegistry();
        if (!installed) {
            // The service id is the interface's name and the class is this one; the daemon finds
            // it through the restservice extension point.
            String xml = "<plugin><extension point=\"com.ibm.team.filesystem.client.daemon.restservice\"><service id=\""
                    + ILoginRestClient.class.getName() + "\" class=\"" + TraceTestService.class.getName()
                    + "\" version=\"1.0.0\"/></extension></plugin>";
            Host.contribute(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "trace.test");
            installed = true;
        }
    }

    /**
     * Builds the parameter a test passes to postLogin; the password is what the trace tests expect
     * to see redacted.
     */
    public static LoginParam login(String user, String password) {
        LoginParam param = new LoginParam();
        param.user = user;
        param.password = password;
        return param;
    }

    @Override
    public String postLogin(LoginParam param) {
        return "welcome " + param.user;
    }
}
