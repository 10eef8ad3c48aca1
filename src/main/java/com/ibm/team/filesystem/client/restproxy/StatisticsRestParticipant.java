/*
 * Times each proxied REST invocation in three phases (before the HTTP request, the request itself,
 * and after it) and adds the elapsed times and call counts to a Statistics object per method, per
 * service interface and in total. preInvoke stores a Timings entry under the call's CallKey,
 * preRequest and postRequest stamp it, and postInvoke removes the entry and records the numbers.
 * The map is shared across invoking threads, so every access locks it. Failed invocations are
 * dropped, and all statistics can optionally be printed to standard error after chosen methods.
 */
package com.ibm.team.filesystem.client.restproxy;

import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.internal.Statistics;
import com.ibm.team.repository.client.util.StatisticsUtil;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class StatisticsRestParticipant extends RestInvocationParticipant {

    /**
     * Statistic name read by the extra "Prog. Updates" column; this class never increments it.
     */
    public static final String SERVICE_METHOD_PROGRESS_POLLS = "serviceMethodProgressPolls";
    final Statistics stats;

    /**
     * Millisecond stamps for one invocation; each request stamp holds NULL_TIME until its hook
     * runs.
     */
    private static class Timings {
        final long startTime;
        long preRequestTime = NULL_TIME, postRequestTime = NULL_TIME;
        final Method method;

        Timings(Method method, long start) {
            this.method = method;
            startTime = start;
        }
    }

    /**
     * An entry lives from preInvoke to postInvoke and is removed even when the call fails.
     */
    HashMap<CallKey, Timings> timings = new HashMap<CallKey, Timings>();

    private Method[] dumpOnMethods = new Method[0];

    static final int NULL_TIME = -1;

    public StatisticsRestParticipant() {
        this.stats = new Statistics(null);
        this.stats.enable();
    }

    @Override
    public void preInvoke(CallKey key, Object proxy, Method method, Object[] args) {
        synchronized (timings) {
            // The handler creates a new CallKey for each invocation, so the key must not already
            // be present.
            assert timings.containsKey(key) == false;
            timings.put(key, new Timings(method, System.currentTimeMillis()));
        }
    }

    @Override
    public void preRequest(CallKey key, HttpUriRequest request) {
        synchronized (timings) {
            Timings timing = timings.get(key);
            assert timing != null;
            // The request is stamped only once per invocation.
            assert timing.preRequestTime == NULL_TIME;
            timing.preRequestTime = System.currentTimeMillis();
        }
    }

    @Override
    public void postRequest(CallKey key, HttpUriRequest request, HttpResponse response, Throwable ex) {
        synchronized (timings) {
            Timings timing = timings.get(key);
            assert timing != null;
            assert timing.postRequestTime == NULL_TIME;
            timing.postRequestTime = System.currentTimeMillis();
        }
    }

    @Override
    public void postInvoke(CallKey key, Object proxy, Method method, Object[] args, Object returnValue,
                   Throwable exception) {
        Timings timing;
        synchronized (timings) {
            timing = timings.remove(key);
        }
        // A failed call records nothing, and its entry has already been removed.
        if (exception != null) {
            return;
        }

        assert timing != null;
        long now = System.currentTimeMillis();
        // Example: start 1000, preRequest 1010, postRequest 1250 and now 1260 give an elapsed time
        // of 260, with 10 before transport, 240 in transport and 10 after.
        long elapsedTime = now - timing.startTime;
        stats.incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method,
                        "serviceMethodElapsedTime",
                        elapsedTime);
        stats.incStatisticValue("com.ibm.team.repository.statistics.service",
                        method.getDeclaringClass().getName(),
                        "serviceElapsedTime",
                        elapsedTime);
        // Totals are keyed by this participant instance, so two participants keep separate totals.
        stats.incStatisticValue("com.ibm.team.repository.totalContext", this,
                        "totalServiceElapsedTime",
                        elapsedTime);
        stats.incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method,
                        "serviceMethodCallCount",
                        1L);
        stats.incStatisticValue("com.ibm.team.repository.statistics.service",
                        method.getDeclaringClass().getName(),
                        "serviceCallCount", 1L);
        stats.incStatisticValue("com.ibm.team.repository.totalContext", this,
                        "totalServiceCallCount", 1L);

        stats.incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method,
						        "serviceMethodPreTransportTime",
						        timing.preRequestTime - timing.startTime);

        stats.incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method,
						        "serviceMethodTransportTime",
						        timing.postRequestTime - timing.preRequestTime);

        stats.incStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method,
						        "serviceMethodPostTransportTime",
						        now - timing.postRequestTime);

        // Prints once for each matching entry, so a method listed twice prints twice.
        for (Method m : dumpOnMethods) {
            if (m.equals(method)) {
                printStatistics(stats, System.err);
            }
        }

    }

    public IStatistics getStatistics() {
        return this.stats;
    }

    /**
     * Prints the standard columns plus one column showing each method's progress-poll count.
     */
    public static void printStatistics(IStatistics statistics, PrintStream stream) {
    	StatisticsUtil.StatisticsColumn progressCol = new StatisticsUtil.StatisticsColumn() {
        	public String getName(IStatistics stats) {
        		return "Prog. Updates";
        	}
        
        	public String getValue(IStatistics stats, Method method) {
        		return Long.toString(stats.getStatisticValue("com.ibm.team.repository.statistics.serviceMethod", method, SERVICE_METHOD_PROGRESS_POLLS));
        	}
    	};
		StatisticsUtil.StatisticsColumn cols[] = new StatisticsUtil.StatisticsColumn[] {progressCol};
        StatisticsUtil.printStatistics(statistics, stream, cols);

    }

    /**
     * Keeps the given array itself; the default empty array means nothing is ever printed.
     */
    public void setDumpStatsOnMethods(Method[] terminationMethods) {
        dumpOnMethods = terminationMethods;
    }
}
