/*
 * Performs the same RegistersTransactionalCallback check for the apt tool through the
 * com.sun.mirror API. The factory advertises one annotation name and no options; getProcessorFor
 * builds an inner processor from the annotation declarations and environment that apt supplies.
 * The processor's constructor resolves the four task interface types once, and process walks each
 * annotated declaration, picks the type to test and reports errors at the declaration's source
 * position. Unlike the javac processor, any TypeDeclaration, which in this API covers interfaces
 * as well as classes, is tested against the task types rather than rejected.
 */
package com.ibm.melnenix.tx.synchronization;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.Types;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Same as {@link RegistersTransactionalCallbackAnnotationProcessor} but for the apt tool (com.sun.mirror API).
 */
public class RegistersTransactionalCallbackAnnotationProcessor5 implements AnnotationProcessorFactory {

    /**
     * Unmodifiable single-element list built once in the static block; the same instance is
     * returned to apt on every supportedAnnotationTypes call.
     */
    private static final Collection<String> supportedAnnotation;
    
    static {
        List<String> myList = new LinkedList<String>();
        myList.add(RegistersTransactionalCallback.class.getCanonicalName());
        supportedAnnotation = Collections.unmodifiableList(myList);
    }

    /* (non-Javadoc)
     * @see com.sun.mirror.apt.AnnotationProcessorFactory#getProcessorFor(java.util.Set, com.sun.mirror.apt.AnnotationProcessorEnvironment)
     */
    public AnnotationProcessor getProcessorFor(
            Set<AnnotationTypeDeclaration> annotationDeclarations,
            AnnotationProcessorEnvironment environment) {
        // A fresh processor is built on each call, holding the annotation declarations that apt
        // matched for this factory.
        return new RegistersTransactionalCallbackAnnotationProcessorImpl5(annotationDeclarations, environment);
    }

    /* (non-Javadoc)
     * @see com.sun.mirror.apt.AnnotationProcessorFactory#supportedAnnotationTypes()
     */
    public Collection<String> supportedAnnotationTypes() {
        return supportedAnnotation;
    }

    /* (non-Javadoc)
     * @see com.sun.mirror.apt.AnnotationProcessorFactory#supportedOptions()
     */
    public Collection<String> supportedOptions() {
        // The processor recognizes no -A options.
        return Collections.emptySet();
    }
    
    /**
     * Holds everything it needs in final fields set in the constructor; process only reads them.
     */
    private static class RegistersTransactionalCallbackAnnotationProcessorImpl5 implements AnnotationProcessor {

        private final Set<AnnotationTypeDeclaration> atds;
        private final AnnotationProcessorEnvironment ape;
        private final Messager msg;
        /**
         * The four task interface types in fixed order; the check scans them in this order and
         * stops at the first match.
         */
        private final TypeMirror[] taskTypeMirrors;
        private final Types typeUtils;
        
        public RegistersTransactionalCallbackAnnotationProcessorImpl5(
                Set<AnnotationTypeDeclaration> atd,
                AnnotationProcessorEnvironment ape) {
            this.atds = atd;
            this.ape = ape;
            this.msg = this.ape.getMessager();
            this.typeUtils = ape.getTypeUtils();
            // getDeclaredType with no type arguments gives the interface type itself, which is
            // enough because none of the four interfaces takes type parameters.
            taskTypeMirrors = new TypeMirror[] {
                    typeUtils.getDeclaredType(ape.getTypeDeclaration(BeforeCompletionSynchronizationTask.class.getCanonicalName())),
                    typeUtils.getDeclaredType(ape.getTypeDeclaration(AfterCompletionSynchronizationTask.class.getCanonicalName())),
                    typeUtils.getDeclaredType(ape.getTypeDeclaration(BeforeCommitSynchronizationTask.class.getCanonicalName())),
                    typeUtils.getDeclaredType(ape.getTypeDeclaration(AfterCommitSynchronizationTask.class.getCanonicalName()))
            };
            
            
        }

        /* (non-Javadoc)
         * @see com.sun.mirror.apt.AnnotationProcessor#process()
         */
        public void process() {
            TypeMirror toTest;
            for (AnnotationTypeDeclaration atd : atds) {
                for (Declaration dec : ape.getDeclarationsAnnotatedWith(atd)) {
                    // Reset for each declaration; the continue below skips the check for
                    // declarations that are neither types nor methods.
                    toTest = null;
                    if (dec instanceof TypeDeclaration) {
                        toTest = typeUtils.getDeclaredType((TypeDeclaration) dec);
                    } else if (dec instanceof MethodDeclaration) {
                        // A method is validated through its declaring type, so one misplaced
                        // method annotation reports an error against that method's position.
                        toTest = typeUtils.getDeclaredType(((MethodDeclaration) dec).getDeclaringType());
                    } else {
                        // Declarations that are neither types nor methods, such as fields, are
                        // reported and not checked further.
                        msg.printError(dec.getPosition(), RegistersTransactionalCallback.class.getSimpleName() + " is only applicable to classes and methods.");
                        continue;
                    }
                    // start verification
                    if (!isSynchronizationTaskSubInterface(toTest)) { // TYPE VERIFICATION 
                        // printError marks the compilation as failed under apt while letting the
                        // loop go on, so all misuses in a run are reported together.
                        msg.printError(dec.getPosition(), RegistersTransactionalCallback.class.getSimpleName() + " is only applicable to classes implementing a sub-interface of " + SynchronizationTask.class.getSimpleName());                    
                    } 
                }
            }   
        }
        
        /** 
         * verification according to : {@link RegistersTransactionalCallback}
         * 
         * @param toTest type to verify
         * @return status of validation only
         */
        private boolean isSynchronizationTaskSubInterface (TypeMirror toTest) {
            // isAssignable follows the type hierarchy; for example, a class implementing only
            // AfterCommitSynchronizationTask fails the first three comparisons and passes the
            // fourth.
            for (TypeMirror taskType : taskTypeMirrors) {
                if (typeUtils.isAssignable(toTest, taskType)) {
                    return true;
                }    
            }
            // Reached when none of the four types accepts toTest, such as a class implementing
            // only SynchronizationTask itself.
            return false;            
        }
    }

}
