package com.ibm.team.filesystem.client.restproxy;

import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base class for users of the invocation handler to intercept the
 * invocation mechanics.
 * 
 */
public class RestInvocationParticipant {

  /**
   * This class is an identifier related to a single invocation
   * and allows interceptors to associate state from various callbacks
   * with a call.
   */
  public static class CallKey {
  }

  /**
   * This interface is used to allow the participant to "take control" of the
   * sequence of actions.
   * 
   */
  public interface ISynchronousCallback {
    /**
     * Queues the runnable to run later on the invoking thread. It may be called from another
     * thread. If the runnable throws, the request is aborted and the exception reaches the caller.
     */
    void call(Runnable run);
  }

  /**
   * This method is called before anything happens in this RestInvocationHandler.
   * 
   * @param key Used to identify a single invocation across all of these callbacks.
   */
  public void preInvoke(CallKey key, Object proxy, Method method, Object[] args) {
  }

  /**
   * This method is called after all services events and the JSON
   * transport has finished.
   * 
   * @param key Used to identify a single invocation across all of these callbacks.
   * @param ex - thrown to the caller.
   */
  public void postInvoke(CallKey key, Object proxy, Method method, Object[] args,
                  Object returnValue, Throwable ex) {
  }

  /**
   * This method called directly before the actual HTTP request is
   * executed.
   * 
   * @param key Used to identify a single invocation across all of these callbacks.
   */
  public void preRequest(CallKey key, HttpUriRequest request) {
  }

  /**
   * This method called directly after the actual HTTP request has
   * returned. The response may be null if ex is non-null.
   * 
   * @param key Used to identify a single invocation across all of these callbacks.
   */
  public void postRequest(CallKey key, HttpUriRequest request, HttpResponse response,
                   Throwable ex) {
  }

  /**
   * When this returns true, the invocation handler runs the request in a
   * background job and executes the runnables passed to the
   * {@link ISynchronousCallback} on the invoking thread while it waits.
   * 
   * @param key Used to identify a single invocation across all of these callbacks.
   * @return true to enable the synchronous callback.
   */
  public boolean setSynchronousCallback(CallKey key, HttpUriRequest request, Object proxy, Method method,
                                        Object[] args, ISynchronousCallback callback) {
    // The default keeps the request on the invoking thread with no background job.
    return false;
  }

  /**
   * Called on the invoking thread roughly every 100 ms while a synchronous-participation request
   * runs in the background. It is never called otherwise.
   */
  public void duringInvoke(CallKey key, HttpUriRequest request) {

  }
}
