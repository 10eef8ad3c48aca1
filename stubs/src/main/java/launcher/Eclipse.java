// Stand-in for the Eclipse launcher, written for this project: runs one application contributed
// to the extension registry, as `eclipse -application ID args...`, and exits with its result.
package launcher;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Creates the class named by the application's first run element, starts it with the arguments
 * after the ID, and exits with its Integer result, or 0 otherwise.
 */
public class Eclipse {

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !"-application".equals(args[0])) {
            System.err.println("Usage: eclipse -application ID [args...]");
            System.exit(2);
        }
        IExtension ext = Host.startRegistry().getExtension("org.eclipse.core.runtime.applications", args[1]);
        if (ext == null) {
            System.err.println("Unknown application: " + args[1]);
            System.exit(2);
        }
        IConfigurationElement run = ext.getConfigurationElements()[0].getChildren("run")[0];
        IApplication app = (IApplication) run.createExecutableExtension("class");
        Map<String, Object> arguments = Collections.singletonMap(IApplicationContext.APPLICATION_ARGS,
                Arrays.copyOfRange(args, 2, args.length));
        IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(Eclipse.class.getClassLoader(),
                new Class<?>[] { IApplicationContext.class },
                (proxy, method, margs) -> "getArguments".equals(method.getName()) ? arguments : null);
        Object result = app.start(context);
        System.exit(result instanceof Integer ? (Integer) result : 0);
    }
}
