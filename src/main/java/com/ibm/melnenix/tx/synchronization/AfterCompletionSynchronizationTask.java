package com.ibm.melnenix.tx.synchronization;

/**
 * This sub interface of {@link SynchronizationTask} is a callback executed after transaction completion.
 */
public interface AfterCompletionSynchronizationTask extends SynchronizationTask {    
    /**
     * callback method called after transaction completion.
     */
    public void afterCompletion(int status);
}
