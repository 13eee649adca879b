package bof.scheduletask.runner;

/**
 * This Thread class acts as a Thread Pool taskItem. It can receive a Runnable taskItem
 * and handles the switching for running this taskItem.
 */
public class ScheduleTaskThread extends Thread {
	private boolean workingMark = true;
	private Runnable runnable = null;
	private Throwable workError = null;

	/**
	 * Constructor of the class.
	 * 
	 * @param name the name of this Thread.
	 * @param runnable the Runnable Object to be run.
	 */
	ScheduleTaskThread(String name, Runnable runnable) {
		super(name);
		this.runnable = runnable;
	}

	/**
	 * Shut down this Thread object.
	 */
	void shutdown() {
		this.workingMark = false;
	}

	/**
	 * Receive a new Runnable taskItem to be run.
	 * 
	 * @param newRunnable the Runnable Object to be run.
	 */
	public void run(Runnable newRunnable) {
		synchronized (this) {
			if (this.runnable != null) {
				// Only one Runnable is accepted until the current one finishes.
				throw new IllegalStateException("Already running a Runnable!");
			}

			this.runnable = newRunnable;
			this.workError = null;
			notifyAll();
		}
	}

	/**
	 * Main process of this Thread. If this Thread was constructed using a
	 * separate Job (Runnable), this Job will be run after start() has been
	 * called. Otherwise, this Thread waits to run() a separate Job.
	 */
	@Override
	public void run() {
		// A thread built with a Runnable runs it once and then exits. Otherwise it keeps waiting
		// for run(Runnable).
		boolean runOnce = (this.runnable != null);

		while (this.workingMark) {
			try {
				synchronized (this) {
					while (this.runnable == null && this.workingMark) {
						// The timed wait re-checks workingMark, so shutdown is noticed within
						// about half a second without a notify.
						wait(500);
					}
				}

				if (this.runnable != null) {
					this.runnable.run();
				}
			} catch (InterruptedException unblock) {
				/*
				 * do nothing (loop will terminate if shutdown() was called)
				 */
			} catch (Exception exceptionInRunnable) {
				// Exceptions are kept for getWorkError. Errors are not caught and end the thread.
				this.workError = exceptionInRunnable;
			} finally {
				// Cleared in finally so a new Runnable is accepted even after a failure.
				this.runnable = null;

				if (runOnce) {
					this.workingMark = false;
				}
			}
		}

	}

	/**
	 * Return any Exception that was thrown by the Runnable taskItem when it
	 * aborted. This method will always return <code>null</code> while the
	 * Runnable is still running.
	 * 
	 * @return The <code>Throwable</code> that was thrown by the Runnable
	 *         taskItem when it last aborted.
	 */
	public Throwable getWorkError() {
		return workError;
	}
}
