package com.ibm.melnenix.tx.synchronization;

/**
 * This sub interface of {@link SynchronizationTask} is a callback executed before transaction completion.
 */
public interface BeforeCompletionSynchronizationTask extends SynchronizationTask {    
    /**
     * callback method called before transaction completion.
     */
    public void beforeCompletion();
}
