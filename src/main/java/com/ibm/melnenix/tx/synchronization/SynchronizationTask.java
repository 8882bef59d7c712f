package com.ibm.melnenix.tx.synchronization;

/**
 * <p>
 * Marker interface for classes that register callbacks on the transaction synchronization.
 * 
 * The callback methods are declared in this interface's sub-interfaces.
 * </p>
 */
public interface SynchronizationTask {
}
