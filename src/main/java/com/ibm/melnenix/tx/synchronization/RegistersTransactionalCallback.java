package com.ibm.melnenix.tx.synchronization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to annotate <b>either</b> a method of a class <b>or</b> the class itself.
 * <p>
 * Executions of the annotated methods, or of the methods and constructors of the annotated class,
 * are intercepted by {@link RegistersTransactionalCallbackAspect}.
 * </p>
 * <p>
 * The annotated class must implement a sub interface of {@link SynchronizationTask};
 * otherwise an error is reported at compile time by the annotation processor.
 * </p>
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface RegistersTransactionalCallback {
    // marker
}
