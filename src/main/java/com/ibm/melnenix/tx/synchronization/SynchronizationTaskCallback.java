package com.ibm.melnenix.tx.synchronization;

import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Implements the TransactionSynchronization interface in order to manage
 * a collection of {@code SynchronizationTask} callbacks.
 * 
 * Comparators can be used to determine the order in which callbacks are executed.
 * By default, there are no guarantees for order in which they are executed.
 *
 */
public class SynchronizationTaskCallback extends AbstractTransactionSynchronization {
	
	/** Lists the tasks to be executed before completion */
    private Queue<TaskOrderBinding> beforeCompletionTasks;
    
    /** Lists the tasks to be executed before commit */
    private Queue<TaskOrderBinding> beforeCommitTasks;
    
    /** Lists the tasks to be executed after completion */
    private Queue<TaskOrderBinding> afterCompletionTasks;
    
    /** Lists the tasks to be executed after commit */
    private Queue<TaskOrderBinding> afterCommitTasks;
    
    /** Default capacity for any Collection initialized in this class */
    private static final int DEFAULT_INITIAL_CAPACITY = 11;
    
    /** Maps a task to a binding */
    private final Map<SynchronizationTask, TaskOrderBinding> taskBinding = new HashMap<SynchronizationTask, TaskOrderBinding>();
    
    /** Used when callbacks are canceled */
    private final Map<SynchronizationTask, TaskOrderBinding> taskIdentityBinding = new IdentityHashMap<SynchronizationTask, TaskOrderBinding>();
    
    /** Defines how callbacks are ordered */
    protected final Comparator<? extends SynchronizationTask> taskOrdering;
    
    /** Orders bindings by their tasks using taskOrdering; null when no ordering is given */
    private final Comparator<? super TaskOrderBinding> taskOrderBindingComparator;
    
    /** Insertion order assigned to the next registered task */
    private int order = 0;

    @Override
    public int getOrder() {
    	return super.getOrder();
    }
    
    /**
     * Instantiates a callback service without ordered execution
     */
    public SynchronizationTaskCallback() {
       this(null);
    }

    /**
     * Instantiates a callback service that uses a comparator to prioritize 
     * the execution order of registered callback tasks
     * @param taskOrdering the comparator used to order the execution of the registered callbacks
     */
    public SynchronizationTaskCallback(Comparator<SynchronizationTask> taskOrdering) {
    	this.taskOrdering = taskOrdering;
    	// Adapts the task comparator to bindings so the PriorityQueue can order them. A null
    	// comparator yields a null adapter, which selects FIFO queues in add.
    	this.taskOrderBindingComparator = taskOrdering == null ? null : new Comparator<TaskOrderBinding>() {
			@Override
			public int compare(TaskOrderBinding object1,
					TaskOrderBinding object2) {
				return taskOrdering.compare(object1.getTask(),object2.getTask());
			}
		};
    }
    
    /**
     * Registers a task with enclosing transactional context.  Cannot register the 
     * same Task instance twice
     * @param task - the task instance to register
     */
    public void registerCallback(SynchronizationTask task) {
        if (task == null) {
            throw new NullPointerException("Cannot register a null SynchronizationTask");
        }
        
        collisionCheck(task);
        
        if (!containsTask(task)) {
        	// Orders start at 0 and grow by one per registration, including replacements. Past
        	// Integer.MAX_VALUE the counter wraps negative and the TaskOrderBinding constructor
        	// throws IllegalArgumentException.
        	final TaskOrderBinding binding = new TaskOrderBinding(task,order++);
        	// Entries are dropped only by cancelCallback, never after execution. Registering an
        	// already executed task again is therefore ignored.
        	taskBinding.put(task,binding);
        	taskIdentityBinding.put(task,binding);
            // The checks are independent. A task implementing several phase interfaces shares one
            // binding across those queues.
            if (task instanceof BeforeCompletionSynchronizationTask) {
                beforeCompletionTasks = add(beforeCompletionTasks,binding);
            }
            if (task instanceof BeforeCommitSynchronizationTask) {
                beforeCommitTasks = add(beforeCommitTasks,binding);
            }
            if (task instanceof AfterCompletionSynchronizationTask) {
                afterCompletionTasks = add(afterCompletionTasks,binding);
            }
            if (task instanceof AfterCommitSynchronizationTask) {
                afterCommitTasks = add(afterCommitTasks,binding);
            }
        }
    }

    /**
     * Cancels the invocation of this callback on the registered lifecycle events.
     * 
     * @param task - the registered task instance to cancel
     */
    public void cancelCallback(SynchronizationTask task) {
    	// The lookup is by identity, so only the exact registered instance cancels. An equal but
    	// distinct instance finds nothing, and the call does nothing. A null task also does
    	// nothing.
    	final TaskOrderBinding binding = taskIdentityBinding.get(task);
    	if (binding != null) {
    		taskBinding.remove(binding.getTask());
        	taskIdentityBinding.remove(task);
    		// The binding stays in every queue it was offered to, keeping its task so a comparator
    		// can still order it. Marking it cancelled makes canExecute skip it when the queue is
    		// drained. A task in several phases is cancelled in all of them at once.
    		binding.cancel();
    	}
    }
    
    /**
     * Utility method for adding a task binding
     * @param queue - the queue to add to, created if null
     * @param binding - the task binding to add
     * @return queue - the queue containing the tasks to be executed
     */
    private <T extends SynchronizationTask> Queue<TaskOrderBinding> add(Queue<TaskOrderBinding> queue,
    		TaskOrderBinding binding) {
    	if (queue == null) {
    		// Queues are created on the first task of their phase. With a comparator a
    		// PriorityQueue orders execution. Without one, the LinkedList runs tasks in
    		// registration order (FIFO).
    		queue = taskOrderBindingComparator != null ? new PriorityQueue<TaskOrderBinding>(DEFAULT_INITIAL_CAPACITY,taskOrderBindingComparator) : new LinkedList<TaskOrderBinding>();
    	}
    	queue.offer(binding);
    	return queue;
    }
    
    /**
     * Checks if we have a collision with an equal task that is a different object instance
     * @param newTask - the new task to execute
     */
    private void collisionCheck(SynchronizationTask newTask) {
	    // Registering the same instance twice passes through here untouched, and registerCallback
	    // then ignores it. An equal but distinct instance replaces the existing one. The old one
	    // is cancelled, so containsTask turns false and the new instance is registered with a
	    // fresh, higher order number.
	    if (containsTask(newTask)) {
	    	final TaskOrderBinding binding = taskBinding.get(newTask);
	    	if (binding == null) {
	    		throw new NullPointerException("TaskBinding cannot be null");
	    	}
	    	final SynchronizationTask existingTask = binding.getTask();
	    	if (existingTask != newTask) {
	    		cancelCallback(existingTask);
	    		onTaskCollision(existingTask,newTask);
	    	}
	    }
    }
    
    @Override
    public void beforeCommit(boolean readOnly) {
        if (beforeCommitTasks != null) {
        	TaskOrderBinding binding = null;
            // Each binding is removed before its callback runs. If a callback throws, that binding
            // is gone and the rest stay queued. A task registered for this phase during the loop
            // joins the same queue and runs in this pass. The queue is empty afterwards, so each
            // binding runs at most once per phase.
            while ( (binding = beforeCommitTasks.peek()) != null) {
                remove(beforeCommitTasks);
                if (canExecute(binding)) ((BeforeCommitSynchronizationTask)binding.getTask()).beforeCommit(readOnly);
            }
        }
    }

    @Override
    public void beforeCompletion() {
        if (beforeCompletionTasks != null) {
        	TaskOrderBinding binding = null;
            while ( (binding = beforeCompletionTasks.peek()) != null) {
                remove(beforeCompletionTasks);
                if (canExecute(binding)) ((BeforeCompletionSynchronizationTask)binding.getTask()).beforeCompletion();

            }
        }
    }
    
    @Override
    public void afterCommit() {
        if (afterCommitTasks != null) {
        	TaskOrderBinding binding = null;
            while ( (binding = afterCommitTasks.peek()) != null) {
                remove(afterCommitTasks);
                if (canExecute(binding)) ((AfterCommitSynchronizationTask)binding.getTask()).afterCommit();
            }
        }
    }
    
    @Override
    public void afterCompletion(int status) {
        if (afterCompletionTasks != null) {
        	TaskOrderBinding binding = null;
            while ( (binding = afterCompletionTasks.peek()) != null) {
                remove(afterCompletionTasks);
                if (canExecute(binding)) ((AfterCompletionSynchronizationTask)binding.getTask()).afterCompletion(status);
            }
        }
    }

    /**
     * Removes the top element in the queue
     * @param queue - the queue from which to remove instance
     */
    private void remove(Queue<? extends TaskOrderBinding> queue) {
        queue.remove();
    }
    
    /**
     * Tests if this task handler contains the given task
     * @param task - the task to test for
     * @return containsTask - true if the task exists, false otherwise
     */
    private boolean containsTask(SynchronizationTask task) {
    	// Membership uses equals/hashCode, unlike the identity map used for cancellation.
    	return taskBinding.keySet().contains(task);
    }
    
    /**
     * @return hasAfterCommitTasks - true if there are AfterCommit callbacks to be executed
     */
    protected boolean hasAfterCommitTasks() {
    	return queueHasTasks(afterCommitTasks);
    }
    
    /**
     * @return hasAfterCompletionTasks - true if there are AfterCompletion callbacks to be executed
     */
    protected boolean hasAfterCompletionTasks() {
    	return queueHasTasks(afterCompletionTasks);
    }
    
    /**
     * @return hasBeforeCommitTasks - true if there are BeforeCommit callbacks to be executed
     */
    protected boolean hasBeforeCommitTasks() {
    	return queueHasTasks(beforeCommitTasks);
    }
    
    /**
     * @return hasBeforeCompletionTasks - true if there are BeforeCompletion callbacks to be executed
     */
    protected boolean hasBeforeCompletionTasks() {
    	return queueHasTasks(beforeCompletionTasks);
    }
    
    /**
     * @param q - the queue to check
     * @return taskExists - true if there is any callback to be executed
     */
    private boolean queueHasTasks(Queue<?> q) {
    	if (q != null && q.size() > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * @param task - the task to check
     * @return order - the order in which the task was inserted. null if the task does not exist
     */
    protected Integer getInsertionOrder(SynchronizationTask task) {
    	final TaskOrderBinding binding = taskBinding.get(task);
    	// The lookup is equality based. It returns null once the task has been cancelled.
    	return binding != null ? binding.getOrder() : null;
    }
    
    /**
     * Called when there is a task collision. Task collisions are based on <code>equality</code>.
     * @param oldTask - the task being replaced
     * @param newTask - the task that takes over
     */
    protected void onTaskCollision(SynchronizationTask oldTask, SynchronizationTask newTask) {
    	
    }
    
    /**
     * Determines if the task is eligible for callback execution at runtime
     * @param task - the task to test
     * @return isEligible - true if the task should be executed, false otherwise
     */
    protected boolean isEligibleForCallback(SynchronizationTask task) {
    	// This is checked when the phase runs, not at registration, so a subclass can skip a task
    	// based on state at that moment.
    	return true;
    }
    
    /**
     * @param binding - the binding enclosing the task
     * @return canExecute - true if not canceled and eligible for callback, false otherwise
     */
    private boolean canExecute(TaskOrderBinding binding) {
    	if (!binding.isCanceled() && isEligibleForCallback(binding.getTask())) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Utility class that binds a {@link SynchronizationTask} to its insertion order
     *
     */
    private static class TaskOrderBinding {
    	private final Integer order;
    	private SynchronizationTask task;
    	private boolean canceled;
    	
    	/**
    	 * @param task - the task to be executed at a specific point in the pipeline
    	 * @param order - the insertion order of this task
    	 */
    	public TaskOrderBinding(SynchronizationTask task,
    			Integer order) {
    		// Insertion orders are non-negative, and the task is required non-null.
    		if (task == null || order == null || order < 0) {
    			throw new IllegalArgumentException("SynchronizationTask must not be null and order must be >= 0");
    		}
    		this.task = task;
    		this.order = order;
    	}

    	/** @return the order - the insertion order of this task */
		public Integer getOrder() {
			return this.order;
		}

		/** @return the task - the task to execute */
		public SynchronizationTask getTask() {
			return task;
		}
		
		/** Cancels the execution of this task */
		public void cancel() {
			this.canceled = true;
		}

		/** @return isCanceled - true if this task has been canceled.  False otherwise */
		public boolean isCanceled() {
			if (this.canceled) {
				return true;
			}
			return false;
		}
		
    }
}
