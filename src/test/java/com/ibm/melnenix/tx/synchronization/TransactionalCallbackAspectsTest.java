/*
 * Runs the library's aspects and Spring's AnnotationTransactionAspect as they are woven into this
 * code, wired as CallbackExample does, and records task callbacks and delegate hooks in one shared
 * list. A Transactional task class is registered with the transaction that its own method opens; a
 * RegistersTransactionalCallback class is registered when it is constructed inside a transaction,
 * and a task with an annotated method when that method runs inside one. The tests check what
 * happens on commit, on rollback, outside any transaction, and the order in which the delegate's
 * hooks run relative to the transaction.
 */
package com.ibm.melnenix.tx.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The aspects woven into this code as into a caller's, wired as {@link CallbackExample} does.
 */
class TransactionalCallbackAspectsTest {

    /**
     * The list is static because the nested tasks are static classes; it is cleared before each
     * test, since it lives across tests.
     */
    private static final List<String> events = new ArrayList<String>();

    /** A transactional task in the after commit and after completion phases. */
    @Transactional
    public static class TransactionalTask implements AfterCommitSynchronizationTask, AfterCompletionSynchronizationTask {
        public void work() {
            events.add("work");
        }

        public void fail() {
            // An unchecked exception makes Spring roll the transaction back, which is why this
            // task's afterCommit never runs.
            throw new IllegalStateException("failed");
        }

        public void afterCommit() {
            events.add("afterCommit");
        }

        public void afterCompletion(int status) {
            events.add("afterCompletion(" + status + ")");
        }
    }

    /** Registered with the running transaction as it is constructed. */
    @RegistersTransactionalCallback
    public static class ConstructedTask implements AfterCommitSynchronizationTask {
        private final String name;

        public ConstructedTask(String name) {
            this.name = name;
        }

        public void afterCommit() {
            events.add(name + ".afterCommit");
        }
    }

    /** Registered with the running transaction by its annotated method. */
    public static class MethodTask implements AfterCommitSynchronizationTask {
        @RegistersTransactionalCallback
        public void touch() {
        }

        public void afterCommit() {
            events.add("touched.afterCommit");
        }
    }

    /** Runs code in a transaction. */
    public static class Transaction {
        @Transactional
        public void run(Runnable body) {
            body.run();
        }
    }

    /** Records when the delegate's hooks are called, and whether a transaction is open then. */
    static class RecordingDelegate extends RegistersTransactionalCallbackDelegateImpl {
        @Override
        public void doBeforeTransactionCreation(Object callback) {
            // Records whether a transaction is actually open when the hook runs, which the last
            // test uses to place each hook before or inside the transaction.
            events.add("beforeCreation, open: " + TransactionSynchronizationManager.isActualTransactionActive());
        }

        @Override
        public void doAfterTransactionalExecution(Object callback) {
            events.add("afterReturning, open: " + TransactionSynchronizationManager.isActualTransactionActive());
        }

        @Override
        public void doAfterThrowing(Object target, Throwable t) {
            events.add("afterThrowing " + t.getMessage() + ", open: " + TransactionSynchronizationManager.isActualTransactionActive());
        }
    }

    @BeforeEach
    void wire() {
        events.clear();
        // The aspects are singletons, so they are rewired for every test; a fresh plain delegate
        // replaces any RecordingDelegate left behind by an earlier test.
        CallbackExample.wire(new RegistersTransactionalCallbackDelegateImpl());
    }

    @Test
    void aTransactionalTaskRunsItsCallbacksAtCommit() {
        new TransactionalTask().work();
        // work runs inside the transaction first; after the commit come afterCommit, then
        // afterCompletion with 0, which is STATUS_COMMITTED.
        assertEquals(List.of("work", "afterCommit", "afterCompletion(0)"), events);
    }

    @Test
    void aTransactionalTaskThatThrowsIsRolledBack() {
        assertThrows(IllegalStateException.class, () -> new TransactionalTask().fail());
        // After the rollback only afterCompletion runs, with 1, which is STATUS_ROLLED_BACK.
        assertEquals(List.of("afterCompletion(1)"), events);
    }

    @Test
    void registersTransactionalCallbackRegistersInsideATransactionOnly() {
        new Transaction().run(() -> {
            new ConstructedTask("first");
            new ConstructedTask("second");
            new MethodTask().touch();
        });
        new ConstructedTask("outside");
        new MethodTask().touch();
        // Constructing or touching a task outside any transaction registers nothing, so this
        // later, empty transaction commits without running the outside task or the second touched
        // task.
        new Transaction().run(() -> { });
        assertEquals(List.of("first.afterCommit", "second.afterCommit", "touched.afterCommit"), events);
    }

    @Test
    void theDelegatesHooksRunAroundTheTransaction() {
        CallbackExample.wire(new RecordingDelegate());
        new TransactionalTask().work();
        assertThrows(IllegalStateException.class, () -> new TransactionalTask().fail());
        // beforeCreation runs before the transaction opens, while afterReturning and afterThrowing
        // both run while it is still open, ahead of the commit callbacks or the rollback's
        // afterCompletion(1).
        assertEquals(List.of("beforeCreation, open: false", "work", "afterReturning, open: true", "afterCommit", "afterCompletion(0)",
                "beforeCreation, open: false", "afterThrowing failed, open: true", "afterCompletion(1)"), events);
    }
}
