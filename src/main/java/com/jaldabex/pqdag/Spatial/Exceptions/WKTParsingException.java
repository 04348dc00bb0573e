package com.jaldabex.pqdag.Spatial.Exceptions;

/** A WKT text that does not parse as a geometry. */
public class WKTParsingException extends Exception {
	private static final long serialVersionUID = 1L;

	public WKTParsingException(String wkt, Throwable cause) {
		// The message carries the whole WKT text.
		super("Invalid WKT: " + wkt, cause);
	}
}
