// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.common.internal.marshal;

import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;

/**
 * Hands out the shared marshaller of each {@link MarshallerType}.
 */
public class MarshalFactory {
    public static final MarshalFactory eINSTANCE = new MarshalFactory();

    private final WebServicesMarshaller webServicesMarshaller = new WebServicesMarshaller();

    private MarshalFactory() {
    }

    /**
     * @return the marshaller of that type; callers cast it to the class the type names
     */
    public Object getMarshaller(MarshallerType type) {
        switch (type) {
        case WEB_SERVICES_LITERAL:
            return webServicesMarshaller;
        default:
            throw new IllegalArgumentException("Unknown marshaller type: " + type); //$NON-NLS-1$
        }
    }
}
