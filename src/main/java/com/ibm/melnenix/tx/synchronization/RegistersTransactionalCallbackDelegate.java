package com.ibm.melnenix.tx.synchronization;

/**
 * Delegate called by the transactional callback aspects.
 */
public interface RegistersTransactionalCallbackDelegate {
      
    /**
     * Called before a transactional or {@link RegistersTransactionalCallback} execution.
     * 
     * @param callback the object executing the intercepted code
     */
    public void doBeforeTransactionalOrRegistersTransactionalCallbackExecution(Object callback);
    
    /**
     * Called before a transactional execution, ahead of the transaction aspect.
     * 
     * @param callback the object executing the intercepted code
     */
    public void doBeforeTransactionCreation(Object callback);
    
    /**
     * Called after a transactional execution returned normally.
     * 
     * @param callback the target of this execution
     */
    public void doAfterTransactionalExecution(Object callback);
    
    /**
     * Called after a transactional execution threw.
     * 
     * @param target the target of this execution
     * @param t a throwable
     */
    public void doAfterThrowing(Object target, Throwable t);
    
}
