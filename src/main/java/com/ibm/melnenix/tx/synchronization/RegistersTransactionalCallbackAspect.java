/*
 * Forwards intercepted executions to the delegate at three points: before, after a normal return
 * and after a throw. The declared precedence ranks Spring's transaction aspect above this one, so
 * the before advice runs inside an already begun transaction, and both after advices run before
 * the transaction aspect commits or rolls back.
 */
package com.ibm.melnenix.tx.synchronization;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclarePrecedence;

/**
 * This aspect intercepts transactional and {@link RegistersTransactionalCallback} executions
 * and hands them to the {@link RegistersTransactionalCallbackDelegate}.
 */
@Aspect
@DeclarePrecedence("org.springframework.transaction.aspectj.AnnotationTransactionAspect, com.ibm.melnenix.tx.synchronization.RegistersTransactionalCallbackAspect")
public class RegistersTransactionalCallbackAspect extends
        AbstractTransactionalCallbackAspect {
    /**
     * Called directly by each advice, so the setter must have run before the first matched
     * execution.
     */
    private RegistersTransactionalCallbackDelegate delegate;
    
    /**
     * injection point : our bean {@link RegistersTransactionalCallbackDelegate}
     * 
     * @param d
     */
    public void setRegistersTransactionalCallbackDelegate(RegistersTransactionalCallbackDelegate d) {
        delegate = d;
    }
    
    /**
     * Also fires for constructors of RegistersTransactionalCallback classes, with callback being
     * the object under construction.
     */
    @Before(value = "transactionalOrCallbackExecution(callback)" , argNames = "callback")
    public void beforeTransactionalOrCallbackExecution(Object callback) {
        delegate.doBeforeTransactionalOrRegistersTransactionalCallbackExecution(callback);
    }
    
    /**
     * Bound only to transactionalExecution, so methods matched solely through
     * RegistersTransactionalCallback get the before hook but no after hook; the return value o is
     * ignored.
     */
    @AfterReturning(pointcut = "transactionalExecution(callback)", argNames="callback,o", returning="o")
    public void afterReturningTransactionalExecution(Object callback, @SuppressWarnings("unused") Object o) {
        delegate.doAfterTransactionalExecution(callback);
    }
    
    /**
     * After the delegate returns, the original throwable keeps propagating to the caller and the
     * transaction aspect.
     */
    @AfterThrowing(pointcut="transactionalExecution(callback)", argNames="callback,t", throwing="t")
    public void afterThrowingTransactionalExecution(Object callback, Throwable t) {
        delegate.doAfterThrowing(callback, t);
    }
}
