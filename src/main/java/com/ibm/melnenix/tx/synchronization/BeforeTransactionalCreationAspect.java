package com.ibm.melnenix.tx.synchronization;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclarePrecedence;

/**
 * This aspect calls the delegate before a transactional execution,
 * ahead of the transaction aspect.
 */
@Aspect
@DeclarePrecedence("com.ibm.melnenix.tx.synchronization.BeforeTransactionalCreationAspect, org.springframework.transaction.aspectj.AnnotationTransactionAspect, *")
public class BeforeTransactionalCreationAspect extends
        AbstractTransactionalCallbackAspect {
    /**
     * Must be set through the setter before any advised execution; while null, the advice throws
     * NullPointerException.
     */
    private RegistersTransactionalCallbackDelegate delegate;

    /**
     * injection point : our bean {@link RegistersTransactionalCallbackDelegate}
     * 
     * @param d
     */
    public void setBeforeTransactionalCreationDelegate(
            RegistersTransactionalCallbackDelegate d) {
        delegate = d;
    }
    
    /**
     * The declared precedence runs this ahead of AnnotationTransactionAspect, so the delegate is
     * called before the transaction is created.
     */
    @Before(value = "transactionalExecution(callback)", argNames = "callback")
    public void beforeTransactionalCreation(Object callback) {
        delegate.doBeforeTransactionCreation(callback);
    }
    
}
