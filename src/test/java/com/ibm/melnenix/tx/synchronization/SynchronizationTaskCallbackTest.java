/*
 * Registers a SynchronizationTaskCallback with a real Spring transaction over an in-memory H2
 * database and records each task's callbacks in one list, so that every test can compare the whole
 * sequence. Tasks are registered on the callback first, then commit opens a transaction whose body
 * registers the callback with Spring, and committing drives the phases. The expected lists show
 * each phase running over all of its tasks before the next phase starts: beforeCommit,
 * beforeCompletion, afterCommit, then afterCompletion. The tests also cover ordering by
 * comparator, cancellation, replacement of equal tasks, null input and the eligibility hook.
 */
package com.ibm.melnenix.tx.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * SynchronizationTaskCallback registered with a real transaction, as a caller uses it.
 */
class SynchronizationTaskCallbackTest {

    /**
     * JUnit 5 makes a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<String> events = new ArrayList<String>();

    /** An after commit task, equal to any other of the same name. */
    class AfterCommitTask implements AfterCommitSynchronizationTask {
        final String name;

        AfterCommitTask(String name) {
            this.name = name;
        }

        public void afterCommit() {
            events.add(name + ".afterCommit");
        }

        @Override
        public boolean equals(Object o) {
            // Equality goes by name alone, so two separate instances named x count as equal; the
            // collision and cancellation tests rely on this.
            return o instanceof AfterCommitTask && name.equals(((AfterCommitTask) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    /** A task in all four phases. */
    class EveryPhaseTask extends AfterCommitTask implements BeforeCommitSynchronizationTask,
            BeforeCompletionSynchronizationTask, AfterCompletionSynchronizationTask {
        EveryPhaseTask(String name) {
            super(name);
        }

        /**
         * Records the flag so that a test can check it matches the transaction's read-only
         * setting.
         */
        public void beforeCommit(boolean readOnly) {
            events.add(name + ".beforeCommit(" + readOnly + ")");
        }

        public void beforeCompletion() {
            events.add(name + ".beforeCompletion");
        }

        public void afterCompletion(int status) {
            events.add(name + ".afterCompletion(" + status + ")");
        }
    }

    /** Registers callback with a new transaction, which then commits. */
    private static void commit(SynchronizationTaskCallback callback, boolean readOnly) {
        final JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:tasks");
        final TransactionTemplate transaction = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        transaction.setReadOnly(readOnly);
        // Registration has to happen inside the body, where synchronization is active; the
        // template commits once the body returns normally, and only then do the callback's phases
        // run.
        transaction.executeWithoutResult(status -> TransactionSynchronizationManager.registerSynchronization(callback));
    }

    @Test
    void runsEachTaskOnceInEachOfItsPhasesInRegistrationOrder() {
        final SynchronizationTaskCallback callback = new SynchronizationTaskCallback();
        callback.registerCallback(new EveryPhaseTask("a"));
        callback.registerCallback(new AfterCommitTask("b"));
        callback.registerCallback(new EveryPhaseTask("c"));
        commit(callback, true);
        // Only a and c take part in beforeCommit, beforeCompletion and afterCompletion, while b
        // joins only afterCommit; true is the template's read-only flag, and 0 is
        // STATUS_COMMITTED.
        assertEquals(List.of("a.beforeCommit(true)", "c.beforeCommit(true)", "a.beforeCompletion", "c.beforeCompletion",
                "a.afterCommit", "b.afterCommit", "c.afterCommit", "a.afterCompletion(0)", "c.afterCompletion(0)"), events);
    }

    @Test
    void runsTasksInTheComparatorsOrderPastACancelledOne() {
        // The reversed name comparator orders tasks d, c, b, a, whatever their registration order.
        final SynchronizationTaskCallback callback = new SynchronizationTaskCallback(
                Comparator.comparing((SynchronizationTask task) -> ((AfterCommitTask) task).name).reversed());
        final AfterCommitTask cancelled = new AfterCommitTask("d");
        callback.registerCallback(new AfterCommitTask("b"));
        callback.registerCallback(cancelled);
        callback.cancelCallback(cancelled);
        callback.registerCallback(new AfterCommitTask("c"));
        callback.registerCallback(new AfterCommitTask("a"));
        commit(callback, false);
        // d would have run first but was cancelled, leaving c, b, a.
        assertEquals(List.of("c.afterCommit", "b.afterCommit", "a.afterCommit"), events);
    }

    @Test
    void cancelsOnlyTheRegisteredInstanceInEveryPhase() {
        final SynchronizationTaskCallback callback = new SynchronizationTaskCallback();
        final EveryPhaseTask cancelled = new EveryPhaseTask("a");
        callback.registerCallback(cancelled);
        callback.registerCallback(new EveryPhaseTask("b"));
        callback.cancelCallback(cancelled);
        // This instance equals b by name but was never registered, so cancelling it leaves b in
        // place; cancellation goes by the instance.
        callback.cancelCallback(new EveryPhaseTask("b"));
        commit(callback, false);
        assertEquals(List.of("b.beforeCommit(false)", "b.beforeCompletion", "b.afterCommit", "b.afterCompletion(0)"), events);
    }

    @Test
    void anEqualTaskReplacesTheRegisteredOneAndTheSameInstanceRunsOnce() {
        final List<SynchronizationTask> collisions = new ArrayList<SynchronizationTask>();
        final SynchronizationTaskCallback callback = new SynchronizationTaskCallback() {
            @Override
            protected void onTaskCollision(SynchronizationTask oldTask, SynchronizationTask newTask) {
                collisions.add(oldTask);
                collisions.add(newTask);
            }
        };
        final AfterCommitTask replaced = new AfterCommitTask("x");
        final AfterCommitTask replacement = new AfterCommitTask("x") {
            @Override
            public void afterCommit() {
                events.add("replacement.afterCommit");
            }
        };
        callback.registerCallback(replaced);
        final int replacedOrder = callback.getInsertionOrder(replaced);
        callback.registerCallback(new AfterCommitTask("y"));
        callback.registerCallback(replacement);
        // Registering the same instance again does not report a collision, which is why only one
        // pair is recorded.
        callback.registerCallback(replacement);
        assertEquals(2, collisions.size());
        assertSame(replaced, collisions.get(0));
        assertSame(replacement, collisions.get(1));
        // The replacement takes a new, larger insertion order instead of the replaced task's
        // place, so it runs after y.
        assertTrue(callback.getInsertionOrder(replacement) > replacedOrder);
        commit(callback, false);
        // The replaced x never runs; only its replacement does.
        assertEquals(List.of("y.afterCommit", "replacement.afterCommit"), events);
    }

    @Test
    void refusesNull() {
        assertThrows(NullPointerException.class, () -> new SynchronizationTaskCallback().registerCallback(null));
    }

    @Test
    void skipsATaskThatIsNotEligibleWhenThePhaseRuns() {
        final SynchronizationTaskCallback callback = new SynchronizationTaskCallback() {
            @Override
            protected boolean isEligibleForCallback(SynchronizationTask task) {
                // The hook is consulted when the phase runs, so the skipped task is still counted
                // as registered before the commit.
                return !((AfterCommitTask) task).name.equals("skipped");
            }
        };
        callback.registerCallback(new AfterCommitTask("skipped"));
        callback.registerCallback(new AfterCommitTask("run"));
        assertTrue(callback.hasAfterCommitTasks());
        commit(callback, false);
        assertEquals(List.of("run.afterCommit"), events);
        // Once the transaction has completed, the callback no longer reports any after-commit
        // tasks.
        assertFalse(callback.hasAfterCommitTasks());
    }
}
