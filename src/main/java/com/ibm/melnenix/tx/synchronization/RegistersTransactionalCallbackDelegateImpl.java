package com.ibm.melnenix.tx.synchronization;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The library's {@link RegistersTransactionalCallbackDelegate}: registers the intercepted
 * {@link SynchronizationTask} with the {@link SynchronizationTaskCallback} of the current transaction.
 * Hand one instance to both aspects through their setters.
 */
public class RegistersTransactionalCallbackDelegateImpl implements RegistersTransactionalCallbackDelegate {

    /**
     * Registers callback when it is a {@link SynchronizationTask} and a transaction synchronization is
     * active, creating the transaction's {@link SynchronizationTaskCallback} on first use.
     * Outside a transaction nothing happens.
     * 
     * @param callback the object executing the intercepted code
     */
    public void doBeforeTransactionalOrRegistersTransactionalCallbackExecution(Object callback) {
        if (callback instanceof SynchronizationTask && TransactionSynchronizationManager.isSynchronizationActive()) {
            currentSynchronizationTaskCallback().registerCallback((SynchronizationTask) callback);
        }
    }

    /**
     * Nothing to do for registration; a subclass may fill it.
     * 
     * @param callback the object executing the intercepted code
     */
    public void doBeforeTransactionCreation(Object callback) {
        
    }

    /**
     * Nothing to do for registration; a subclass may fill it.
     * 
     * @param callback the target of this execution
     */
    public void doAfterTransactionalExecution(Object callback) {
        
    }

    /**
     * Nothing to do for registration; a subclass may fill it.
     * 
     * @param target the target of this execution
     * @param t a throwable
     */
    public void doAfterThrowing(Object target, Throwable t) {
        
    }

    /**
     * @return the {@link SynchronizationTaskCallback} registered with the current transaction, registered now if none is
     */
    private SynchronizationTaskCallback currentSynchronizationTaskCallback() {
        for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
            if (synchronization instanceof SynchronizationTaskCallback) {
                return (SynchronizationTaskCallback) synchronization;
            }
        }
        final SynchronizationTaskCallback callback = new SynchronizationTaskCallback();
        TransactionSynchronizationManager.registerSynchronization(callback);
        return callback;
    }
}
