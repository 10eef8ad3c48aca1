// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.serialize.IStackAdjuster;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

/**
 * Reads JSON written by the matching serializer. Errors are objects with the keys
 * errorClass, errorMessage, errorTraceMarshall (frames with errorTraceClassName,
 * errorTraceMethodName, errorTraceFileName, errorTraceLineNumber) and nestedError (the cause).
 */
public class JSONDeserializer {
    protected final HttpUtil.MediaType mediaType;
    protected final IURISerializer uriSerializer;
    private IJSONDeserializationParticipant participant;

    public JSONDeserializer(HttpUtil.MediaType mediaType, IURISerializer uriSerializer) {
        this.mediaType = mediaType;
        this.uriSerializer = uriSerializer;
    }

    /** Sets the participant asked first for the classes named in the data; null for none. */
    public void setParticipant(IJSONDeserializationParticipant participant) {
        this.participant = participant;
    }

    /**
     * Reads a serialized error and rebuilds the throwable. Its stack is the serialized frames
     * followed by the frames of the calling thread; the adjuster, when given, reshapes that whole
     * stack and the stacks of the nested causes.
     */
    public Throwable deserializeException(Reader reader, ClassLoader classLoader, IStackAdjuster adjuster)
            throws SerializeException {
        Object parsed;
        try {
            parsed = JSONObject.parseAny(reader);
        } catch (IOException e) {
            throw new SerializeException("Cannot read the serialized error", e); //$NON-NLS-1$
        }
        if (!(parsed instanceof JSONObject)) {
            throw new SerializeException("The serialized error is not a JSON object"); //$NON-NLS-1$
        }
        Throwable error = deserializeErrorObj((JSONObject) parsed, classLoader, adjuster);

        StackTraceElement[] remote = error.getStackTrace();
        StackTraceElement[] local = new Throwable().getStackTrace();
        StackTraceElement[] frames = StackUtil.append(remote, local);
        if (adjuster != null) {
            frames = adjuster.adjustFrames(frames, remote.length);
        }
        error.setStackTrace(frames);
        return error;
    }

    /**
     * Rebuilds one error object: its class (loaded through the participant, the given class
     * loader, then this library's; a class that cannot be loaded or built gives a
     * TeamRepositoryException naming it), message, frames and nested cause. The frames of a nested
     * cause go through the adjuster's adjustDeserializedFrames; those of this object are left as
     * read.
     */
    protected Throwable deserializeErrorObj(JSONObject jsonObject, ClassLoader classLoader, IStackAdjuster adjuster)
            throws SerializeException {
        if (jsonObject == null) {
            throw new SerializeException("No error object"); //$NON-NLS-1$
        }
        Object o = jsonObject.get("errorClass"); //$NON-NLS-1$
        String className = o instanceof String ? (String) o : null;
        o = jsonObject.get("errorMessage"); //$NON-NLS-1$
        String message = o instanceof String ? (String) o : null;

        Throwable cause = null;
        o = jsonObject.get("nestedError"); //$NON-NLS-1$
        if (o instanceof JSONObject) {
            cause = deserializeErrorObj((JSONObject) o, classLoader, adjuster);
            if (adjuster != null) {
                cause.setStackTrace(adjuster.adjustDeserializedFrames(cause.getStackTrace()));
            }
        }

        Throwable error = null;
        Class<?> cls = className == null ? null : loadClass(className, classLoader);
        if (cls != null && Throwable.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
            error = instantiate(cls.asSubclass(Throwable.class), message, cause);
        }
        if (error == null) {
            String text = className == null ? message : (message == null ? className : className + ": " + message); //$NON-NLS-1$
            error = new TeamRepositoryException(text, cause);
        }
        if (cause != null && error.getCause() == null) {
            try {
                error.initCause(cause);
            } catch (IllegalStateException e) {
                // the class fixed its cause itself
            }
        }
        error.setStackTrace(readFrames(jsonObject.get("errorTraceMarshall"))); //$NON-NLS-1$
        return error;
    }

    private StackTraceElement[] readFrames(Object marshalled) throws SerializeException {
        if (!(marshalled instanceof JSONArray)) {
            return new StackTraceElement[0];
        }
        JSONArray array = (JSONArray) marshalled;
        StackTraceElement[] frames = new StackTraceElement[array.size()];
        for (int i = 0; i < frames.length; i++) {
            Object item = array.get(i);
            if (!(item instanceof JSONObject)) {
                throw new SerializeException("Bad stack frame: " + item); //$NON-NLS-1$
            }
            JSONObject frame = (JSONObject) item;
            Object cls = frame.get("errorTraceClassName"); //$NON-NLS-1$
            Object method = frame.get("errorTraceMethodName"); //$NON-NLS-1$
            Object file = frame.get("errorTraceFileName"); //$NON-NLS-1$
            Object line = frame.get("errorTraceLineNumber"); //$NON-NLS-1$
            frames[i] = new StackTraceElement(
                cls instanceof String ? (String) cls : "<unknown>", //$NON-NLS-1$
                method instanceof String ? (String) method : "<unknown>", //$NON-NLS-1$
                file instanceof String ? (String) file : null,
                line instanceof Number ? ((Number) line).intValue() : -1);
        }
        return frames;
    }

    /**
     * Tries the constructors (String, Throwable), (String), (Throwable) and (); null if none of
     * them works.
     */
    private Throwable instantiate(Class<? extends Throwable> cls, String message, Throwable cause) {
        Object[][] argLists = new Object[][] {
            { message, cause }, { message }, { cause }, {} };
        Class<?>[][] typeLists = new Class<?>[][] {
            { String.class, Throwable.class }, { String.class }, { Throwable.class }, {} };
        for (int i = 0; i < argLists.length; i++) {
            if (i == 2 && cause == null) {
                continue;
            }
            try {
                Constructor<? extends Throwable> c = cls.getDeclaredConstructor(typeLists[i]);
                c.setAccessible(true);
                return c.newInstance(argLists[i]);
            } catch (Exception e) {
                // try the next form
            } catch (LinkageError e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Loads a class by its binary or canonical name (for nested classes the dots before the
     * member names are tried as '$').
     */
    protected Class<?> loadClass(String className, ClassLoader classLoader) {
        if (participant != null) {
            Class<?> c = participant.resolveClass(className, classLoader);
            if (c != null) {
                return c;
            }
        }
        ClassLoader[] loaders = { classLoader, Thread.currentThread().getContextClassLoader(),
            JSONDeserializer.class.getClassLoader() };
        String name = className;
        while (true) {
            for (ClassLoader loader : loaders) {
                if (loader == null) {
                    continue;
                }
                try {
                    return Class.forName(name, false, loader);
                } catch (ClassNotFoundException | LinkageError e) {
                    // try the next loader
                }
            }
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                return null;
            }
            name = name.substring(0, dot) + '$' + name.substring(dot + 1);
        }
    }
}
