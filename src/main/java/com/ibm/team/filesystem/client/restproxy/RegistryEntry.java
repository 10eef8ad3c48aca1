/*
 * Holds one daemon registry record: a key and port that identify a daemon, plus its description,
 * sandbox paths, properties and the owning registry, all fixed at construction. The getters hand
 * back the stored values, and sandbox paths are turned into sandbox objects on request. Equality
 * and hashing depend only on key and port.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class RegistryEntry implements IDaemonRegistry.IRegistryEntry {

    private final DaemonRegistry registry;
    private final String key;
    private final int port;
    private final String description;
    /**
     * Paths are kept as strings and only wrapped as File objects when the sandboxes are requested.
     */
    private final Collection<String> sandboxes;
    private final Map<String, String> properties;

    public RegistryEntry(DaemonRegistry registry, String key, int port, String description,
            Collection<String> sandboxes, Map<String, String> properties) {
        this.registry = registry;
        this.key = key;
        this.port = port;
        this.description = description;
        this.sandboxes = sandboxes;
        this.properties = properties;
    }

    /**
     * @see com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry.IRegistryEntry#getKey()
     */
    public String getKey() {
        return key;
    }

    /**
     * @see com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry.IRegistryEntry#getPort()
     */
    public int getPort() {
        return port;
    }

    /**
     * @see com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry.IRegistryEntry#getRegisteredSandboxes()
     */
    public IDaemonRegistry.IDaemonSandbox[] getRegisteredSandboxes() {
        // The array is sized from the collection, so an empty collection yields an empty array,
        // not null; order follows the collection's iteration order.
        IDaemonRegistry.IDaemonSandbox[] toReturn = new IDaemonRegistry.IDaemonSandbox[sandboxes.size()];
        int i = 0;
        for (String path : sandboxes) {
            // Each path gets its own final File so the anonymous sandbox can capture it; new
            // wrappers are built on every call.
            final File sandboxFile = new File(path);
            toReturn[i++] = new IDaemonRegistry.IDaemonSandbox() {
                public File getSandboxRoot() {
                    return sandboxFile;
                }
            };
        }
        return toReturn;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof IDaemonRegistry.IRegistryEntry) {
            IDaemonRegistry.IRegistryEntry other = (IDaemonRegistry.IRegistryEntry) o;
            // Only key and port are compared, against any entry implementation, so entries
            // differing just in description, sandboxes or properties are equal.
            if (getKey().equals(other.getKey()) && getPort() == other.getPort()) {
                return true;
            }
            return false;

        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal entries' hashes equal; e.g. key hash
        // 10 and port 3 give 10 ^ 3 = 9.
        return getKey().hashCode() ^ getPort();
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @see com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry.IRegistryEntry#getRegistry()
     */
    public IDaemonRegistry getRegistry() {
        return registry;
    }

    @Override
    public String toString() {
        // E.g. key "k", port 8080, description "d" gives <RegistryEntry k/8080 "d">.
        return "<RegistryEntry " + key + "/" + port + " \"" + description + "\">";
    }
}
