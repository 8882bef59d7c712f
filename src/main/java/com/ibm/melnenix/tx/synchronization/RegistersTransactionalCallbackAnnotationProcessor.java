/*
 * Checks at compile time every element carrying RegistersTransactionalCallback and reports an
 * error on misuse, which fails the compilation. process reloads the compiler utilities and the
 * four task interface types each round, then picks the type to test: the class itself, or a
 * method's enclosing class. Any other kind, such as an annotated interface or enum, is rejected
 * outright. The helper compares the chosen type against the cached mirrors, so it depends on
 * process having filled them first.
 */
package com.ibm.melnenix.tx.synchronization;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

/**
 * This annotation processor reports misuse of the {@link RegistersTransactionalCallback} annotation.
 */
@SupportedAnnotationTypes("com.ibm.melnenix.tx.synchronization.RegistersTransactionalCallback")
public class RegistersTransactionalCallbackAnnotationProcessor extends
        AbstractProcessor {

    /**
     * Set on each call to process and read by isSynchronizationTaskSubInterface, which must not
     * run before process.
     */
    private Elements elements;
    private Types types;
    private Messager msg;
    private TypeMirror beforeCompletionSyncTaskTypeMirror;
    private TypeMirror afterCompletionSyncTaskTypeMirror;
    private TypeMirror beforeCommitSyncTaskTypeMirror;
    private TypeMirror afterCommitSyncTaskTypeMirror;
    
    
    /* (non-Javadoc)
     * @see javax.annotation.processing.AbstractProcessor#process(java.util.Set, javax.annotation.processing.RoundEnvironment)
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations,
            RoundEnvironment roundEnv) {
        elements = processingEnv.getElementUtils();
        types = processingEnv.getTypeUtils();
        msg = processingEnv.getMessager();
        // The four interfaces must be resolvable on the compilation classpath; getTypeElement
        // returns null for an unknown name and asType would then throw.
        beforeCompletionSyncTaskTypeMirror = elements.getTypeElement(BeforeCompletionSynchronizationTask.class.getCanonicalName()).asType();
        afterCompletionSyncTaskTypeMirror = elements.getTypeElement(AfterCompletionSynchronizationTask.class.getCanonicalName()).asType();
        beforeCommitSyncTaskTypeMirror = elements.getTypeElement(BeforeCommitSynchronizationTask.class.getCanonicalName()).asType();
        afterCommitSyncTaskTypeMirror = elements.getTypeElement(AfterCommitSynchronizationTask.class.getCanonicalName()).asType();
        
        // annotations holds only the supported annotation types present in this round, so it is
        // empty in rounds where nothing is annotated and the loop does nothing.
        for (TypeElement te : annotations) {
            for (Element e : roundEnv.getElementsAnnotatedWith(te)) {
                ElementKind kind = e.getKind();
                TypeMirror typeToCheck = null;
                // Only ElementKind.CLASS passes here, although the annotation's TYPE target also
                // admits interfaces, enums and annotation types; those fall to the error branch.
                if (kind == ElementKind.CLASS) {
                    // its Target is a class.
                    typeToCheck = e.asType();
                } else if ( kind == ElementKind.METHOD) {
                    // For an annotated method the check applies to the class that declares it, so
                    // the error is reported on the method when that class implements none of the
                    // task interfaces.
                    typeToCheck = e.getEnclosingElement().asType(); // the declaring class
                } else {
                    msg.printMessage(Diagnostic.Kind.ERROR, 
                        RegistersTransactionalCallback.class.getSimpleName() + 
                        " is only applicable to classes and methods.",e);
                    continue;
                }
                // The class need not implement the interface directly: isSubtype also follows
                // superclasses and superinterfaces.
                if (!isSynchronizationTaskSubInterface(typeToCheck)) { // TYPE VERIFICATION 
                    msg.printMessage(Diagnostic.Kind.ERROR, 
                            RegistersTransactionalCallback.class.getSimpleName() + 
                            " is only applicable to classes implementing a sub-interface of " + SynchronizationTask.class.getSimpleName() , e);
                } // else it is ok
            }
        }
        
        // Returning true claims the annotation, so other processors are not asked to process it in
        // this round, whether or not errors were reported.
        return true; // the annotation is claimed by this processor
    }

    
    /** 
     * verification according to : {@link RegistersTransactionalCallback}
     * 
     * @param e TypeMirror to verify
     * @return status of validation only
     */
    private boolean isSynchronizationTaskSubInterface(TypeMirror e) {
        // Passes when the type is a subtype of at least one of the four sub-interfaces; a class
        // implementing only SynchronizationTask itself matches none of them and fails.
        if (!types.isSubtype(e, beforeCompletionSyncTaskTypeMirror)  
                && !types.isSubtype(e, afterCompletionSyncTaskTypeMirror) 
                && !types.isSubtype(e, beforeCommitSyncTaskTypeMirror) 
                && !types.isSubtype(e, afterCommitSyncTaskTypeMirror)) 
        {
            return false;
        } else {
            return true;
        }
    }
    
    /* (non-Javadoc)
     * @see javax.annotation.processing.AbstractProcessor#getSupportedSourceVersion()
     */
    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Declares the newest source level the running compiler supports, so the processor is not
        // tied to one fixed language version.
        return SourceVersion.latestSupported();
    }

}
