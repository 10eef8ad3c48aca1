// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.serialize.internal;

/**
 * Lets a client take part in deserialization: it is asked first for the classes named in the
 * serialized data, for instance exception classes its own class loader can see.
 */
public interface IJSONDeserializationParticipant {
    /**
     * @return the class of that name, or null to let the deserializer load it itself
     */
    Class<?> resolveClass(String className, ClassLoader classLoader);
}
