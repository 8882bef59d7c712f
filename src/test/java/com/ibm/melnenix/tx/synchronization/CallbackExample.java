package com.ibm.melnenix.tx.synchronization;

import org.aspectj.lang.Aspects;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

/**
 * The example: one transaction constructs a task per command-line argument, and each task prints its
 * callbacks as they run. Run it with {@code mvn -B test-compile exec:java -Dexec.args="first second"}.
 */
public class CallbackExample {

    /**
     * Wires the aspects as an application does: a transaction manager over an in-memory H2 database,
     * and one delegate for both of the library's aspects.
     * 
     * @param delegate the delegate handed to both aspects
     */
    static void wire(RegistersTransactionalCallbackDelegate delegate) {
        final JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:example");
        AnnotationTransactionAspect.aspectOf().setTransactionManager(new DataSourceTransactionManager(dataSource));
        Aspects.aspectOf(BeforeTransactionalCreationAspect.class).setBeforeTransactionalCreationDelegate(delegate);
        Aspects.aspectOf(RegistersTransactionalCallbackAspect.class).setRegistersTransactionalCallbackDelegate(delegate);
    }

    /**
     * @param args the names of the tasks to create
     */
    public static void main(String[] args) {
        wire(new RegistersTransactionalCallbackDelegateImpl());
        new CallbackExample().createTasks(args);
    }

    /**
     * Constructs one task per name, all in one transaction.
     * 
     * @param names the tasks' names
     */
    @Transactional
    public void createTasks(String... names) {
        for (String name : names) {
            new PrintingTask(name);
        }
    }

    /**
     * Registered with the running transaction as it is constructed; prints each callback.
     */
    @RegistersTransactionalCallback
    public static class PrintingTask implements BeforeCommitSynchronizationTask, AfterCommitSynchronizationTask,
            AfterCompletionSynchronizationTask {
        private final String name;

        /**
         * @param name the name printed with each callback
         */
        public PrintingTask(String name) {
            this.name = name;
        }

        public void beforeCommit(boolean readOnly) {
            System.out.println(name + ": beforeCommit(readOnly=" + readOnly + ")");
        }

        public void afterCommit() {
            System.out.println(name + ": afterCommit");
        }

        public void afterCompletion(int status) {
            System.out.println(name + ": afterCompletion(status=" + status + ")");
        }
    }
}
