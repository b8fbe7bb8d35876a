package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics exception reporter: it reports nothing and hands every uncaught
 * exception on to the handler that was installed before it, or, with none, prints it as the VM
 * does.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	/**
	 * Tracker unused; the library's reports through it.
	 */
	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		} else {
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			throwable.printStackTrace();
		}
	}
}
