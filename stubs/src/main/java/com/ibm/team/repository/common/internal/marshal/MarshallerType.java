// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.internal.marshal;

/**
 * The kinds of marshaller the {@link MarshalFactory} hands out.
 */
public enum MarshallerType {
    /** Service return values as JSON: {@link com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller}. */
    WEB_SERVICES_LITERAL
}
