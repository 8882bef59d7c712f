/*
 * Declares two AspectJ pointcuts that sibling aspects attach advice to; both bind the object
 * executing the matched code to the parameter callback. The first matches transactional
 * executions, and the second also matches executions tied to RegistersTransactionalCallback. Both
 * exclude the four SynchronizationTask callback methods and every method of
 * SynchronizationTaskCallback subtypes, so advice built on them does not fire when those callbacks
 * run. Because this(callback) only matches when an executing object exists, static methods are
 * never matched, even if annotated.
 */
package com.ibm.melnenix.tx.synchronization;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * This abstract aspect shares the pointcut definitions for transactional execution 
 * and for {@link RegistersTransactionalCallback} execution.<br /> 
 * Two sub aspects inherit from this abstract aspect :
 * <ul>
 * <li>{@link RegistersTransactionalCallbackAspect}</li>
 * <li>{@link BeforeTransactionalCreationAspect}</li>
 * </ul>
 * Synchronization callback methods and methods of {@link SynchronizationTaskCallback} are excluded;
 * the executing object is bound to <b>callback</b>.
 */
@Aspect
public abstract class AbstractTransactionalCallbackAspect {

    @Pointcut(
              value = "( " + 
                "( ( execution(public * (@org.springframework.transaction.annotation.Transactional *).*(..)) || execution(protected * (@org.springframework.transaction.annotation.Transactional *).*(..)) ) && @this(org.springframework.transaction.annotation.Transactional) )" +
                " || ( execution(* *(..)) && @annotation(org.springframework.transaction.annotation.Transactional) )" +
               " )" +
               " && ( !( execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.afterCommit()) " +
                " || execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.beforeCommit(boolean)) " +
                " || execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.afterCompletion(int)) " +
                " || execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.beforeCompletion()) " +
                ")" +
               ") && ( !execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTaskCallback+.*(..)) && this(callback))",
             argNames = "callback"
             )
    public void transactionalExecution(Object callback) {}
    
    @Pointcut(
              value = "( " +
                  "(" +
                    "( execution(public * ( (@org.springframework.transaction.annotation.Transactional *) || (@com.ibm.melnenix.tx.synchronization.RegistersTransactionalCallback *) ).*(..)) " +  
                    " || execution(protected * ( (@org.springframework.transaction.annotation.Transactional *) || (@com.ibm.melnenix.tx.synchronization.RegistersTransactionalCallback *) ).*(..)) " +
                    ") && ( @this(org.springframework.transaction.annotation.Transactional) || @this(RegistersTransactionalCallback) ) " +            
                  ")" +
                  " || ( execution(* *(..)) && ( @annotation(org.springframework.transaction.annotation.Transactional) || @annotation(RegistersTransactionalCallback) ) )" + 
                  " || execution((@com.ibm.melnenix.tx.synchronization.RegistersTransactionalCallback *).new(..)) " +
               " )" +
               " && ( !( execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.afterCommit()) " +
                " || execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.beforeCommit(boolean)) " +
                " || execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.afterCompletion(int)) " +
                " || execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTask+.beforeCompletion()) " +
                ")" +
               ") && ( !execution(* com.ibm.melnenix.tx.synchronization.SynchronizationTaskCallback+.*(..)) && this(callback))",
              argNames = "callback"
              )
    public void transactionalOrCallbackExecution(Object callback) {}    
}
