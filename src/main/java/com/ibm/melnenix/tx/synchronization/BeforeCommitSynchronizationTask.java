package com.ibm.melnenix.tx.synchronization;

/**
 * This sub interface of {@link SynchronizationTask} is a callback executed before transaction commit.
 */
public interface BeforeCommitSynchronizationTask extends SynchronizationTask {    
	/**
     * callback method called before transaction commit.
     */
    public void beforeCommit(boolean readOnly);
}
