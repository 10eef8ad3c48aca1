// Small replacement for a library that no registry serves, written for this project from its callers.
package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.IStatistics;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Prints the service call statistics as a table.
 */
public class StatisticsUtil {
    /** Context of the counters kept per service method (keys are Methods). */
    public static final String SERVICE_METHOD_CONTEXT = "com.ibm.team.repository.statistics.serviceMethod"; //$NON-NLS-1$
    /** Context of the totals of the whole client (keys are whatever counted them). */
    public static final String TOTAL_CONTEXT = "com.ibm.team.repository.totalContext"; //$NON-NLS-1$

    public static final String SERVICE_METHOD_CALL_COUNT = "serviceMethodCallCount"; //$NON-NLS-1$
    public static final String SERVICE_METHOD_ELAPSED_TIME = "serviceMethodElapsedTime"; //$NON-NLS-1$
    public static final String SERVICE_METHOD_PRE_TRANSPORT_TIME = "serviceMethodPreTransportTime"; //$NON-NLS-1$
    public static final String SERVICE_METHOD_TRANSPORT_TIME = "serviceMethodTransportTime"; //$NON-NLS-1$
    public static final String SERVICE_METHOD_POST_TRANSPORT_TIME = "serviceMethodPostTransportTime"; //$NON-NLS-1$
    public static final String TOTAL_SERVICE_CALL_COUNT = "totalServiceCallCount"; //$NON-NLS-1$
    public static final String TOTAL_SERVICE_ELAPSED_TIME = "totalServiceElapsedTime"; //$NON-NLS-1$

    /** An extra column of the table. */
    public interface StatisticsColumn {
        /** The column heading. */
        String getName(IStatistics stats);

        /** The cell of the row of the given service method. */
        String getValue(IStatistics stats, Method method);
    }

    private StatisticsUtil() {
    }

    /**
     * Prints one row per service method that was called (the most time-consuming first): its
     * calls, total and average time and the time before, during and after the transport, in
     * milliseconds, then the extra columns; and a line with the totals.
     */
    public static void printStatistics(final IStatistics stats, PrintStream stream, StatisticsColumn[] extraColumns) {
        if (extraColumns == null) {
            extraColumns = new StatisticsColumn[0];
        }
        List<Method> methods = new ArrayList<Method>();
        for (Object key : stats.getStatisticKeys(SERVICE_METHOD_CONTEXT)) {
            if (key instanceof Method) {
                methods.add((Method) key);
            }
        }
        Collections.sort(methods, (a, b) -> {
            int c = Long.compare(stats.getStatisticValue(SERVICE_METHOD_CONTEXT, b, SERVICE_METHOD_ELAPSED_TIME),
                stats.getStatisticValue(SERVICE_METHOD_CONTEXT, a, SERVICE_METHOD_ELAPSED_TIME));
            return c != 0 ? c : name(a).compareTo(name(b));
        });

        List<String[]> rows = new ArrayList<String[]>();
        String[] heading = new String[7 + extraColumns.length];
        heading[0] = "Service method"; //$NON-NLS-1$
        heading[1] = "Calls"; //$NON-NLS-1$
        heading[2] = "Total ms"; //$NON-NLS-1$
        heading[3] = "Avg ms"; //$NON-NLS-1$
        heading[4] = "Pre ms"; //$NON-NLS-1$
        heading[5] = "Transport ms"; //$NON-NLS-1$
        heading[6] = "Post ms"; //$NON-NLS-1$
        for (int i = 0; i < extraColumns.length; i++) {
            heading[7 + i] = extraColumns[i].getName(stats);
        }
        rows.add(heading);
        for (Method m : methods) {
            long calls = stats.getStatisticValue(SERVICE_METHOD_CONTEXT, m, SERVICE_METHOD_CALL_COUNT);
            long elapsed = stats.getStatisticValue(SERVICE_METHOD_CONTEXT, m, SERVICE_METHOD_ELAPSED_TIME);
            String[] row = new String[heading.length];
            row[0] = name(m);
            row[1] = Long.toString(calls);
            row[2] = Long.toString(elapsed);
            row[3] = calls == 0 ? "-" : Long.toString(elapsed / calls); //$NON-NLS-1$
            row[4] = Long.toString(stats.getStatisticValue(SERVICE_METHOD_CONTEXT, m, SERVICE_METHOD_PRE_TRANSPORT_TIME));
            row[5] = Long.toString(stats.getStatisticValue(SERVICE_METHOD_CONTEXT, m, SERVICE_METHOD_TRANSPORT_TIME));
            row[6] = Long.toString(stats.getStatisticValue(SERVICE_METHOD_CONTEXT, m, SERVICE_METHOD_POST_TRANSPORT_TIME));
            for (int i = 0; i < extraColumns.length; i++) {
                row[7 + i] = extraColumns[i].getValue(stats, m);
            }
            rows.add(row);
        }

        int[] widths = new int[heading.length];
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                widths[i] = Math.max(widths[i], String.valueOf(row[i]).length());
            }
        }
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            String[] row = rows.get(r);
            for (int i = 0; i < row.length; i++) {
                String cell = String.valueOf(row[i]);
                if (i > 0) {
                    out.append("  "); //$NON-NLS-1$
                    pad(out, widths[i] - cell.length());
                }
                out.append(cell);
                if (i == 0) {
                    pad(out, widths[i] - cell.length());
                }
            }
            out.append(System.lineSeparator());
            if (r == 0) {
                int total = 0;
                for (int w : widths) {
                    total += w;
                }
                pad(out, total + 2 * (widths.length - 1), '-');
                out.append(System.lineSeparator());
            }
        }

        long totalCalls = 0;
        long totalTime = 0;
        for (Object key : stats.getStatisticKeys(TOTAL_CONTEXT)) {
            totalCalls += stats.getStatisticValue(TOTAL_CONTEXT, key, TOTAL_SERVICE_CALL_COUNT);
            totalTime += stats.getStatisticValue(TOTAL_CONTEXT, key, TOTAL_SERVICE_ELAPSED_TIME);
        }
        out.append("Total: ").append(totalCalls).append(" calls, ").append(totalTime).append(" ms") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            .append(System.lineSeparator());
        stream.print(out);
        stream.flush();
    }

    private static String name(Method m) {
        return m.getDeclaringClass().getSimpleName() + "." + m.getName(); //$NON-NLS-1$
    }

    private static void pad(StringBuilder out, int count) {
        pad(out, count, ' ');
    }

    private static void pad(StringBuilder out, int count, char c) {
        for (int i = 0; i < count; i++) {
            out.append(c);
        }
    }
}
