package com.jaldabex.pqdag.structs;

import java.io.IOException;

/**
 * A step of a plan that consumes a buffer: the writers.
 */
public abstract class Operator {
	/**
	 * Handles whatever the buffer holds at the time of the call.
	 */
	public abstract void run() throws IOException;
}
