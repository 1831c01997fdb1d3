/*
 * Adapts a CompletableFuture of Optional replies to NetFuture: the standard Future methods
 * delegate to it directly, and getWithTimeout waits up to messageReplyTimeout seconds and unwraps
 * a present value. An empty Optional counts as a timeout: the callback set through
 * setTimeoutCallback runs, then TimeoutException is thrown.
 */
package com.peldavo.p2p.net;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
final class FutureImpl<T> implements NetFuture<T> {

	private final CompletableFuture<Optional<T>> optionalCompletableFuture;
	
	/**
	 * Timeout in seconds, e.g. 30 makes getWithTimeout wait at most 30 seconds.
	 */
	private final int messageReplyTimeout;

	private TimeoutCallback timeoutCallback;
	@Autowired
	FutureImpl(CompletableFuture<Optional<T>> optionalCompletableFuture, int messageReplyTimeout) {
		this.optionalCompletableFuture = optionalCompletableFuture;
		this.messageReplyTimeout = messageReplyTimeout;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return optionalCompletableFuture.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return optionalCompletableFuture.isCancelled();
	}

	@Override
	public boolean isDone() {
		return optionalCompletableFuture.isDone();
	}

	@Override
	public Optional<T> get() throws InterruptedException, ExecutionException {
		return optionalCompletableFuture.get();
	}

	@Override
	public Optional<T> get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return optionalCompletableFuture.get(timeout, unit);
	}

	public void setTimeoutCallback(TimeoutCallback timeoutCallback) {
		this.timeoutCallback = timeoutCallback;
	}
	
	@Override
	public T getWithTimeout() throws InterruptedException, ExecutionException, TimeoutException {

		// If no value arrives in time, get itself throws TimeoutException, and the callback is not
		// run.
		Optional<T> t = get(messageReplyTimeout, TimeUnit.SECONDS);
		if (t.isPresent()) {
			return t.get();
		} else {
			// setTimeoutCallback must have been called before this point, or this line throws
			// NullPointerException.
			timeoutCallback.timeoutOccurred();
			throw new TimeoutException();
		}
	}

}
