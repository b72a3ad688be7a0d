package com.drasatia.studio.semantic;

/**
 * Base exception thrown upon semantic analysis errors.
 *
 */
public class SemanticException extends RuntimeException {

	/**
	 * No- arg constructor.
	 */
	public SemanticException() {
	}

	/**
	 * Message- arg constructor.
	 * @param pMessage the message.
	 */
	public SemanticException(final String pMessage) {
		// This exception is unchecked, so analyze can throw it even where no throws clause
		// declares it.
		super(pMessage);
	}

	/**
	 * Constructor for chaining exceptions.
	 * @param pMessage the message.
	 * @param pCause the cause.
	 */
	public SemanticException(final String pMessage, final Throwable pCause) {
		super(pMessage, pCause);
	}

	/**
	 * Constructor for chaining exceptions.
	 * @param pCause the cause.
	 */
	public SemanticException(final Throwable pCause) {
		super(pCause);
	}
}
