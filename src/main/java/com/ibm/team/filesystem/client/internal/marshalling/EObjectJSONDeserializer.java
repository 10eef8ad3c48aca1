package com.ibm.team.filesystem.client.internal.marshalling;

import com.ibm.team.filesystem.client.restproxy.RestInvocationHandler;
import com.ibm.team.filesystem.client.restproxy.exceptions.RestMarshallingException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.serialize.IStackAdjuster;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.common.serialize.internal.IJSONDeserializationParticipant;
import com.ibm.team.repository.common.serialize.internal.JSONDeserializer;
import com.ibm.team.repository.common.serialize.internal.UriSerializer;
import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * JSON deserializer designed for use with the RESTful services
 */
public class EObjectJSONDeserializer {
	/**
	 * Handed to each error deserializer when non-null. Null means no participant is set on it.
	 */
	IJSONDeserializationParticipant participant = null;

	/**
     * Deserialize an input stream into a value.
     * 
     * @param classLoader The classloader; not used by this implementation.
     * @param marshalled The input stream to deserialize.
     * @param returnType The class of the instance we expect to be instantiated.
     * @return The deserialized value.
     * @throws RestMarshallingException If deserialization cannot finish successfully.
     */	
	public Object deserialize(ClassLoader classLoader, InputStream marshalled, Class<?> returnType) throws RestMarshallingException {
		// The cast assumes the web-services marshaller is a WebServicesMarshaller. Any other type
		// fails here with ClassCastException.
		WebServicesMarshaller marshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
		try {
			// The body is always decoded as UTF-8. Only MarshallingException is wrapped; runtime
			// exceptions pass through unchanged.
			return marshaller.demarshalInputStreamToReturnValue(marshalled, Charset.forName("UTF-8"), returnType, 1);
		} catch (MarshallingException ex) {
			throw new RestMarshallingException("Deserialization failure", ex);
		} 
	}

	/**
	 * Deserialize an error.
	 * 
	 * @param body The body of the response we will attempt to deserialize.
	 * @param classloader The classLoader to use to deserialize class instances.
	 * @param ourNote A textual note to be attached to the stack trace adjusting code; useful for debugging.
	 * @return The deserialized exception.
	 * @throws RestMarshallingException If deserialization cannot finish successfully.
	 */
	public Throwable deserializeError(InputStream body, ClassLoader classloader, final String ourNote) throws RestMarshallingException {
		// The error body is decoded as UTF-8 whatever charset the response declares.
		final Reader reader = new InputStreamReader(body, Charset.forName("UTF-8"));
		IStackAdjuster stackAdjuster = null;
		// Frames are trimmed only when this debug flag is set. Otherwise no adjuster is passed at
		// all.
		if (RestInvocationHandler.DEBUG_HIDE_MARSHALLING)
			stackAdjuster = new StackAdjuster(ourNote);
		
		// This subclass is needed so that a FileSystemStatusException gets its IStatus rebuilt
		// from the payload.
		JSONDeserializer deserializer = new ExceptionHandlingJSONDeserializer(HttpUtil.MediaType.JSON, new UriSerializer());
		if(participant != null) {
			deserializer.setParticipant(participant);
		}
		try {
			return deserializer.deserializeException(reader, classloader, stackAdjuster);
		} catch (SerializeException ex) {
			throw new RestMarshallingException("Deserialization failure", ex);
		}
	}

	/**
	 * Stack adjuster which trims the server frames above the rest client and the proxy frames
	 * below {@link RestInvocationHandler}'s invoke method.
	 */
	private static class StackAdjuster implements IStackAdjuster {
		private final String serverNote;

		public StackAdjuster(final String serverNote) {
			this.serverNote = serverNote;
		}
		
		/**
		 * Keeps the frames left after pruning up to FilesystemRestClient and appends one marker
		 * frame. Example: 40 frames pruned to 12 gives class "<28 server frames removed>", method
		 * "<note>".
		 */
		public StackTraceElement[] adjustDeserializedFrames(StackTraceElement[] frames) {
			final StackTraceElement[] newStack = StackUtil.pruneUpTo(".FilesystemRestClient", frames); //$NON-NLS-1$
			final int removed = frames.length - newStack.length;
			return StackUtil.append(newStack, new StackTraceElement[] {new StackTraceElement("<" + removed + " server frames removed>", "<" + serverNote + ">", null, 0)  }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		public StackTraceElement[] adjustLocalFrames(StackTraceElement[] frames) {
			Method method = null;
			try {
				// Array.newInstance(Object.class, 0).getClass() is Object[].class, so this
				// resolves invoke(Object, Method, Object[]). If the lookup fails, the error is
				// logged and the frames come back untouched.
				method = RestInvocationHandler.class.getMethod("invoke", Object.class, Method.class, Array.newInstance(Object.class, 0).getClass()); //$NON-NLS-1$
			} catch (NoSuchMethodException e) {
				LogFactory.getLog(EObjectJSONDeserializer.class.getName()).error(e.getMessage(), e);
				return frames;
			}
			StackTraceElement[] newLocals = StackUtil.pruneDownTo(method, frames);
			final int removed = frames.length - newLocals.length;
			// The proxy marker goes before the kept local frames, while the server marker goes
			// after the server frames.
			return StackUtil.append(new StackTraceElement[] {new StackTraceElement("<" + removed + " proxy frames removed>", "<>", null, 0)  }, newLocals); //$NON-NLS-1$ //$NON-NLS-2$
		}
		/**
		 * Frames [0, splitIndex) are server frames and [splitIndex, length) are local ones.
		 * splitIndex must be between 0 and frames.length. Example: 30 frames split at 20 gives 20
		 * server and 10 local, and the result keeps the server half first.
		 */
		public StackTraceElement[] adjustFrames(StackTraceElement[] frames, int splitIndex) {
			StackTraceElement[] localHalf = new StackTraceElement[frames.length - splitIndex];
			System.arraycopy(frames, splitIndex, localHalf, 0, localHalf.length);
			localHalf = adjustLocalFrames(localHalf);
			StackTraceElement[] deserializedHalf = new StackTraceElement[splitIndex]; 
			System.arraycopy(frames, 0, deserializedHalf, 0, deserializedHalf.length);
			deserializedHalf = adjustDeserializedFrames(deserializedHalf);
			return StackUtil.append(deserializedHalf, localHalf);
		}
		
	}

	/**
	 * Sets the currently registered deserialization participant
	 * @param participant
	 */
	public void setDeserializationParticipant(IJSONDeserializationParticipant participant) {
		this.participant = participant;
	}

}
