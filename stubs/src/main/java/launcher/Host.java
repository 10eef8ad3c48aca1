// Stand-in for the host program (the Eclipse runtime) that loads this plug-in, written for this
// project: it builds the extension registry from the project's plugin.xml outside OSGi.
package launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class Host {

    public static final String PLUGIN_ID = "com.ibm.team.filesystem.client.daemon";

    /** The host declares the applications extension point, as the Eclipse runtime does. */
    private static final String RUNTIME_XML = "<plugin><extension-point id=\"applications\" name=\"Applications\"/></plugin>";

    private static final Object TOKEN = new Object();

    private static IExtensionRegistry registry;

    /**
     * Creates the default extension registry, once, with the host's and the project's
     * contributions.
     */
    public static synchronized IExtensionRegistry startRegistry() throws IOException {
        if (registry == null) {
            IExtensionRegistry created = RegistryFactory.createRegistry(null, TOKEN, null);
            try {
                RegistryFactory.setDefaultRegistryProvider(() -> created);
            } catch (Exception e) {
                throw new IOException(e);
            }
            registry = created;
            contribute(new ByteArrayInputStream(RUNTIME_XML.getBytes(StandardCharsets.UTF_8)), "org.eclipse.core.runtime");
            InputStream in = Host.class.getResourceAsStream("/plugin.xml");
            if (in == null) {
                throw new IOException("plugin.xml is not on the class path");
            }
            contribute(in, PLUGIN_ID);
        }
        return registry;
    }

    /** Adds one plugin.xml, as a plug-in with the given name would contribute it. */
    public static synchronized void contribute(InputStream pluginXml, String contributorName) throws IOException {
        try (InputStream in = pluginXml) {
            if (!registry.addContribution(in, ContributorFactorySimple.createContributor(contributorName), false,
                    contributorName, null, TOKEN)) {
                throw new IOException("The registry refused the contribution of " + contributorName);
            }
        }
    }
}
