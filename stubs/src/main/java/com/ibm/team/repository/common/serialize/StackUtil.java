// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize;

import java.lang.reflect.Method;

/**
 * Helpers to cut and join stack traces.
 */
public class StackUtil {

    private StackUtil() {
    }

    /**
     * Keeps the frames from the top of the stack down to and including the first frame whose
     * class name contains the given text; the frames below it are dropped. Without such a frame
     * the stack is returned whole.
     */
    public static StackTraceElement[] pruneUpTo(String classNamePart, StackTraceElement[] frames) {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getClassName().contains(classNamePart)) {
                StackTraceElement[] result = new StackTraceElement[i + 1];
                System.arraycopy(frames, 0, result, 0, result.length);
                return result;
            }
        }
        return frames;
    }

    /**
     * Drops the frames from the top of the stack down to and including the first frame running
     * the given method; the frames below it (its callers) are kept. Without such a frame the
     * stack is returned whole.
     */
    public static StackTraceElement[] pruneDownTo(Method method, StackTraceElement[] frames) {
        String className = method.getDeclaringClass().getName();
        String methodName = method.getName();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getClassName().equals(className) && frames[i].getMethodName().equals(methodName)) {
                StackTraceElement[] result = new StackTraceElement[frames.length - i - 1];
                System.arraycopy(frames, i + 1, result, 0, result.length);
                return result;
            }
        }
        return frames;
    }

    /** Returns the frames of a followed by those of b. */
    public static StackTraceElement[] append(StackTraceElement[] a, StackTraceElement[] b) {
        StackTraceElement[] result = new StackTraceElement[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
