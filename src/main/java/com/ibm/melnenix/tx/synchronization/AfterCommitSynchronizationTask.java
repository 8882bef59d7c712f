package com.ibm.melnenix.tx.synchronization;

/**
 * This sub interface of {@link SynchronizationTask} is a callback executed after transaction commit.
 */
public interface AfterCommitSynchronizationTask extends SynchronizationTask {    
    /**
     * callback method called after transaction commit.
     */
    public void afterCommit();
}
