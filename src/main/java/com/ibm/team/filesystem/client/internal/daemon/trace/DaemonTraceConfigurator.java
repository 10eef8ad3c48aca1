package com.ibm.team.filesystem.client.internal.daemon.trace;

import com.ibm.team.filesystem.client.internal.daemon.Messages;
import com.ibm.team.filesystem.client.restproxy.Discovery2;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * This class is responsible for deriving the trace configuration for the daemon based on environment variables and its
 * configuration properties.
 */
public abstract class DaemonTraceConfigurator {

    private static final Log log = LogFactory.getLog(DaemonTraceConfigurator.class.getName());

    public static final String PREF_TRACE_DISABLE = "trace.disable"; //$NON-NLS-1$
    /**
     * Tracing stays off unless SCM_TRACE_DISABLE or trace.disable parses as false.
     */
    public static final boolean DEFAULT_TRACE_DISABLE = true;

    public static final String PREF_TRACE_DIR = "trace.dir"; //$NON-NLS-1$

    public static final String PREF_MAX_TRACE_FILE_SIZE = "trace.file.max_size"; //$NON-NLS-1$
    /**
     * Decimal thousands: 80 * 1000 = 80,000, not 80 * 1024 = 81,920.
     */
    public static final long DEFAULT_MAX_TRACE_FILE_SIZE = 80 * 1000; /* ~ 80K */

    public static final String PREF_MAX_TRACE_DIR_SIZE = "trace.dir.max_size"; //$NON-NLS-1$
    /**
     * Decimal as well: 2,000,000, not 2 * 1024 * 1024 = 2,097,152.
     */
    public static final long DEFAULT_MAX_TRACE_DIR_SIZE = 2 * 1000 * 1000; /* ~ 2M */

    public static final String PREF_TRACE_COMPRESS = "trace.file.compress"; //$NON-NLS-1$
    public static final boolean DEFAULT_TRACE_COMPRESS = true;

    /**
     * Configure the daemon trace.
     * <p>
     * If the daemon should have a tracer attached to it then <code> {@link Discovery2.AutoTracingParams} </code> will be
     * returned and the parameters are also set in the given <code>params</code> object.
     *
     * @param params the in-out auto trace parameters of this daemon.
     * @param configRoot the top level directory for the daemon configuration.
     * @param env the environment variables to use in the configuration of the tracer.
     * @param config the configuration properties for the daemon.
     * @return the resolved auto trace parameters if any or <code>null</code> if no tracing should be attached or the
     *         configuration failed.
     */
    public static Discovery2.AutoTracingParams configure(Discovery2.DiscoveryParams params, File configRoot,
            Map<String, String> env, Map<String, String> config) {
        try {
            // Any exception from the lookups or from building the params is logged and turned into
            // a null result. The caller sees "no tracing" rather than a failure.
            return doConfigure(params, configRoot, env, config);
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    private static Discovery2.AutoTracingParams doConfigure(
            Discovery2.DiscoveryParams params, File configRoot,
            Map<String, String> env, Map<String, String> config) {

        /* This will produce a deterministic result we lookup each property in order from the environment variables,
         * configuration file, and finally defaults.
         */
        if (getBoolean(env, "SCM_TRACE_DISABLE", config, PREF_TRACE_DISABLE, DEFAULT_TRACE_DISABLE)) //$NON-NLS-1$
            return null;

        String rootString = getString(env, "SCM_TRACE_DIR", config, PREF_TRACE_DIR, null);//$NON-NLS-1$
        File traceRoot;
        // With neither SCM_TRACE_DIR nor trace.dir set, traces go to a "trace" subdirectory of
        // configRoot. A given value is used verbatim, so a relative path resolves against the
        // working directory.
        if (rootString == null) {
            traceRoot = new File(configRoot, "trace"); //$NON-NLS-1$
        } else {
            traceRoot = new File(rootString);
        }

        Discovery2.AutoTracingParams autoTrace = new Discovery2.AutoTracingParams(traceRoot, getSize(env, //
                "SCM_TRACE_MAX_FILE_SIZE", config, PREF_MAX_TRACE_FILE_SIZE, DEFAULT_MAX_TRACE_FILE_SIZE), //$NON-NLS-1$
                getSize(env, "SCM_TRACE_MAX_DIR_SIZE", config, PREF_MAX_TRACE_DIR_SIZE, DEFAULT_MAX_TRACE_DIR_SIZE), //$NON-NLS-1$
                getBoolean(env, "SCM_TRACE_COMPRESS", config, PREF_TRACE_COMPRESS, DEFAULT_TRACE_COMPRESS)//$NON-NLS-1$
        );

        // params is only changed when tracing is enabled. On the disabled path it is left
        // untouched.
        params.setAutoTraceParams(autoTrace);
        return autoTrace;
    }

    private static boolean getBoolean(Map<String, String> env, String envKey, Map<String, String> config,
            String configKey, boolean defaultValue) {
        // A malformed environment value is logged and the config file is then consulted, not the
        // default. A malformed config value falls back to the default.
        if (env != null) {
            String envValue = env.get(envKey);
            if (envValue != null) {
                try {
                    return parseBoolean(envValue);
                } catch (NumberFormatException e) {
                    log.error(NLS.bind(Messages.getString("DaemonTraceConfigurator_BAD_ENVIRONMENT_VARIABLE"), //$NON-NLS-1$
                            envValue, envKey), e);
                }
            }
        }
        if (config == null)
            return defaultValue;
        String val = config.get(configKey);
        if (val == null)
            return defaultValue;
        try {
            return parseBoolean(val);
        } catch (NumberFormatException e) {
            log.error(NLS.bind(Messages.getString("DaemonTraceConfigurator_BAD_CONFIG_FILE"), val, configKey), e); //$NON-NLS-1$
            return defaultValue;
        }
    }

    /**
     * Trimmed and case-insensitive: " TRUE " and "t" give true, "0" and "False" give false.
     * Anything else, e.g. "yes", throws. NumberFormatException only serves as the failure signal
     * for the callers.
     */
    private static boolean parseBoolean(String value) throws NumberFormatException {
        value = value.trim();
        if ("1".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return true;
        if ("0".equalsIgnoreCase(value) || "f".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;
        throw new NumberFormatException();
    }

    private static long getSize(Map<String, String> env, String envKey, Map<String, String> config, String configKey,
            long defaultValue) {
        if (env != null) {
            String envValue = env.get(envKey);
            if (envValue != null) {
                try {
                    // Parsed as an int, so a value outside int range or with a suffix such as
                    // "80K" is treated as malformed. The result is widened to long.
                    return Integer.parseInt(envValue);
                } catch (NumberFormatException e) {
                    log.error(NLS.bind(Messages.getString("DaemonTraceConfigurator_BAD_ENVIRONMENT_VARIABLE"), //$NON-NLS-1$
                            envValue, envKey), e);
                }
            }
        }
        if (config == null)
            return defaultValue;
        String val = config.get(configKey);
        if (val == null)
            return defaultValue;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            log.error(NLS.bind(Messages.getString("DaemonTraceConfigurator_BAD_CONFIG_FILE"), val, configKey), e); //$NON-NLS-1$
            return defaultValue;
        }
    }

    private static String getString(Map<String, String> env, String envKey, Map<String, String> config,
            String configKey, String defaultValue) {
        if (env != null) {
            String envValue = env.get(envKey);
            // Unlike the other getters there is no parsing or trimming: any present value wins,
            // even a blank one.
            if (envValue != null)
                return envValue;
        }
        if (config == null)
            return defaultValue;
        String val = config.get(configKey);
        if (val == null)
            return defaultValue;
        return val;
    }

}
