/*
 * Wraps a reflected method together with the object it is invoked on, and sorts out the method's
 * parameters when constructed. From the parameter count, the constructor decides whether the
 * method takes a validating parameter wrapper, a progress monitor, or both. It then collects the
 * wrapper's public, non-transient fields and the method's return type, which callers read through
 * the getters.
 */
package com.ibm.team.filesystem.client.daemon;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class JSONMethod {
    protected Object receiver;
    protected Method method;
    protected Class<? extends IValidatingParameterWrapper> parameterType;
    protected boolean takesProgress;
    protected Field[] parameterFields;
    protected Class<?> returnType;

    public JSONMethod(Object receiver, Method method) {
        this.receiver = receiver;
        this.method = method;
        Class<?>[] params = method.getParameterTypes();
        // With one parameter, a wrapper type sets parameterType and any other type only sets
        // takesProgress; zero or more than two parameters leave both unset.
        if (params.length == 1) {
            if (IValidatingParameterWrapper.class.isAssignableFrom(params[0])) {
                parameterType = params[0].asSubclass(IValidatingParameterWrapper.class);
            } else {
                // a single non-wrapper parameter is the progress monitor
                takesProgress = true;
            }
        } else if (params.length == 2) {
            // With two parameters the first must be a wrapper type, or asSubclass throws
            // ClassCastException; the second is taken as the progress monitor.
            parameterType = params[0].asSubclass(IValidatingParameterWrapper.class);
            takesProgress = true;
        }

        // Has to run after the classification above, because it reads parameterType.
        initParameterFields();
        returnType = method.getReturnType();
    }

    protected void initParameterFields() {
        if (parameterType != null) {
            Field[] fld = parameterType.getDeclaredFields();
            List<Field> list = new ArrayList<Field>(fld.length);
            for (Field f : fld) {
                int modifiers = f.getModifiers();
                // getDeclaredFields covers only fields declared on the wrapper class itself. With
                // no wrapper type, parameterFields stays null.
                if (Modifier.isPublic(modifiers) && !Modifier.isTransient(modifiers)) {
                    list.add(f);
                }
            }
            parameterFields = list.toArray(new Field[list.size()]);
        }
    }

    public Method getMethod() {
        return method;
    }

    public Object getReceiver() {
        return receiver;
    }

    public Class<? extends IValidatingParameterWrapper> getParameterType() {
        return parameterType;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public Field[] getParameterFields() {
        return parameterFields;
    }

    public boolean takesProgress() {
        return takesProgress;
    }

}
