// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize;

/**
 * Reshapes the stack of an exception rebuilt from a remote error: the frames that came over the
 * wire (deserialized) and the frames of the local thread that received the error.
 */
public interface IStackAdjuster {
    /** Adjusts the frames read from the serialized error. */
    StackTraceElement[] adjustDeserializedFrames(StackTraceElement[] frames);

    /** Adjusts the frames of the local thread. */
    StackTraceElement[] adjustLocalFrames(StackTraceElement[] frames);

    /**
     * Adjusts a whole stack whose frames [0, splitIndex) were deserialized and whose frames
     * [splitIndex, length) are local.
     */
    StackTraceElement[] adjustFrames(StackTraceElement[] frames, int splitIndex);
}
