package com.ibm.team.filesystem.client.internal.daemon.trace;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.rest.TracerObscure;

/**
 * A service the tests contribute (see TraceTestService); its parameter hides the password from
 * the trace.
 */
public interface ILoginRestClient {

    @TracerObscure("password")
    public static class LoginParam implements IValidatingParameterWrapper {
        public String user;
        public String password;

        @Override
        public void validate(String methodName, Object[] args) {
        }
    }

    public String postLogin(LoginParam param);
}
