/*
 * Checked exception whose fixed message asks callers to merge associated buffers before computing
 * group sizes.
 */
package com.zennovia.exceptions;

public class MergeNeededException extends Exception {

	private static final long serialVersionUID = 1L;

	public MergeNeededException() {
		super("You must call merge assoc buffer method before compute groups sizes");
	}
}
