/*
 * Exposes a single submit method that hands a Runnable to an implementation.
 */
package de.solnotor.bpc.api;

public interface AsyncExecutorService {

	void submit(Runnable task);

}
