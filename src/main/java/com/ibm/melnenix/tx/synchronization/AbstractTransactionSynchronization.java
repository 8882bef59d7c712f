package com.ibm.melnenix.tx.synchronization;

import org.springframework.transaction.support.TransactionSynchronization;

/**
 * Base class of the library's {@link TransactionSynchronization} implementations.
 * Every callback keeps the interface's default, which does nothing, until a subclass overrides it.
 */
public abstract class AbstractTransactionSynchronization implements TransactionSynchronization {
}
