/*
 * Future whose result is optional, plus getWithTimeout, which returns the bare value and may throw
 * TimeoutException.
 */
package com.peldavo.p2p.net;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public interface NetFuture<T> extends Future<Optional<T>> {

    T getWithTimeout() throws InterruptedException, ExecutionException, TimeoutException;
}
