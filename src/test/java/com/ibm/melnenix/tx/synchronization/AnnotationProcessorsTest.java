/*
 * Compiles a one-class source named Sample in memory with javac against target/classes and checks
 * only the error messages that the library's annotation processors report for
 * RegistersTransactionalCallback. The same rules are run two ways: with no processor given, javac
 * runs whatever processors it finds on the class path; given an AptHost, only that host runs the
 * library's apt factory. The two paths agree on classes and methods but differ on an annotated
 * interface, which the javac path rejects while the apt path accepts when its type extends a
 * sub-interface.
 */
package com.ibm.melnenix.tx.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.processing.Processor;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import aptstub.AptHost;

/**
 * Both annotation processors, run on small sources compiled in memory against target/classes.
 */
class AnnotationProcessorsTest {

    /**
     * Both paths must report exactly this text, since the tests compare whole message lists, so
     * any change to a processor's wording has to be made here as well.
     */
    private static final String NOT_A_TASK =
            "RegistersTransactionalCallback is only applicable to classes implementing a sub-interface of SynchronizationTask";

    /**
     * JUnit makes a fresh directory for each test, and the -d option sends the class files there
     * instead of into target/classes.
     */
    @TempDir
    Path output;

    /**
     * Compiles the source of Sample.
     * 
     * @param source the source after the package's import
     * @param processors the processors to run; none: javac finds them on the class path
     * @return the messages of the errors
     */
    private List<String> errors(String source, Processor... processors) {
        // This is null when no compiler ships with the running Java, so these tests need a JDK.
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        final JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///Sample.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                // Prepends the library import so that a source can use its annotation and task
                // interfaces unqualified; Sample stays in the default package.
                return "import com.ibm.melnenix.tx.synchronization.*;\n" + source;
            }
        };
        final JavaCompiler.CompilationTask task = compiler.getTask(null, null, diagnostics,
                List.of("-classpath", Path.of("target", "classes").toString(), "-d", output.toString()), null, List.of(file));
        // Setting processors turns off javac's class-path search, so with an AptHost only the apt
        // factory reports and each message appears once rather than twice.
        if (processors.length > 0) {
            task.setProcessors(List.of(processors));
        }
        // The boolean result of the compilation is ignored; the outcome is judged only by the
        // errors collected below.
        task.call();
        final List<String> errors = new ArrayList<String>();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            // Warnings and notes are dropped, so an accepted source yields an empty list.
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                errors.add(diagnostic.getMessage(null));
            }
        }
        return errors;
    }

    @Test
    void javacAcceptsAnAnnotatedTask() {
        assertEquals(List.of(), errors("@RegistersTransactionalCallback class Sample implements AfterCommitSynchronizationTask {"
                + " public void afterCommit() {} }"));
    }

    @Test
    void javacRejectsAClassThatImplementsNoSubInterface() {
        // A method annotated inside a class that implements no task interface gets the same
        // message as an annotated class.
        assertEquals(List.of(NOT_A_TASK), errors("@RegistersTransactionalCallback class Sample implements SynchronizationTask {}"));
        assertEquals(List.of(NOT_A_TASK), errors("class Sample { @RegistersTransactionalCallback public void run() {} }"));
    }

    @Test
    void javacRejectsAnAnnotatedInterface() {
        // On the javac path an interface is refused outright, even one that extends a
        // sub-interface.
        assertEquals(List.of("RegistersTransactionalCallback is only applicable to classes and methods."),
                errors("@RegistersTransactionalCallback interface Sample extends AfterCommitSynchronizationTask {}"));
    }

    @Test
    void aptAcceptsAnAnnotatedTask() {
        assertEquals(List.of(), errors("@RegistersTransactionalCallback class Sample implements BeforeCompletionSynchronizationTask {"
                + " public void beforeCompletion() {} }", new AptHost()));
    }

    @Test
    void aptRejectsAClassThatImplementsNoSubInterface() {
        assertEquals(List.of(NOT_A_TASK),
                errors("@RegistersTransactionalCallback class Sample implements SynchronizationTask {}", new AptHost()));
        // On the apt path an annotated method is judged by its declaring class, which here
        // implements only SynchronizationTask.
        assertEquals(List.of(NOT_A_TASK),
                errors("class Sample implements SynchronizationTask { @RegistersTransactionalCallback public void run() {} }", new AptHost()));
    }

    @Test
    void aptChecksAnAnnotatedInterfaceByItsType() {
        // The apt path checks the annotated interface's own type, which extends a sub-interface,
        // so no error results.
        assertEquals(List.of(), errors("@RegistersTransactionalCallback interface Sample extends AfterCommitSynchronizationTask {}",
                new AptHost()));
    }
}
