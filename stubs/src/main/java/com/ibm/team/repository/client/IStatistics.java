// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.client;

import java.util.Set;

/**
 * Named counters kept per context and key, e.g. per service method.
 */
public interface IStatistics {
    /**
     * @return the value of the named counter for that key in that context; 0 if never counted
     */
    long getStatisticValue(String context, Object key, String name);

    /**
     * @return the keys that have counters in that context, in the order they were first counted
     */
    Set<Object> getStatisticKeys(String context);
}
