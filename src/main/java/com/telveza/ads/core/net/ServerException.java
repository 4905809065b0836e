/*
 * Checked failure raised by ServerGateway, carrying a numeric code and sub-code with an optional
 * cause; there 0 marks I/O failures, 1 encoding, 2 HTTP error statuses and 4 bad JSON.
 */
package com.telveza.ads.core.net;

public final class ServerException extends Exception {

	private final int errorCode;
	private final int errorSubCode;

	public ServerException(int errorCode, int errorSubCode, Throwable cause) {
		super(cause);

		this.errorCode = errorCode;
		this.errorSubCode = errorSubCode;
	}

	public ServerException(int errorCode) {
		this(errorCode, null);
	}

	public ServerException(int errorCode, Throwable cause) {
		this(errorCode, 0, cause);
	}

	public ServerException(int httpError, int errorCode) {
		this(2, errorCode, null);
	}
}
