/*
 * Checked exception whose getError returns the given text; the no-argument form sets a fixed text
 * for getError only, leaving getMessage null.
 */
package com.lanveria.lordland.sina;

class IllegalThreadException extends Exception {
	private static final long serialVersionUID = 5014653039158031528L;
	private String mistake;

	public IllegalThreadException() {
		mistake = "can't call this function by current thread";
	}

	public IllegalThreadException(String ErrorMessagr) {
		super(ErrorMessagr);
		mistake = ErrorMessagr;
	}

	public String getError() {
		return mistake;
	}

}
