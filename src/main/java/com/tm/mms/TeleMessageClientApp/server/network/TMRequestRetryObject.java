/*
 * Counts retry attempts against a maximum fixed at construction; RetryTask raises the count and
 * hasMoreRetries compares it to the maximum.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

public class TMRequestRetryObject {

	private  int _numOfRetries = 0;
	private  int _maxRetries = 12;

	public TMRequestRetryObject(int maxRetries) {

		_maxRetries = maxRetries;
	}



	public int getnumOfRetries() {
		return _numOfRetries;
	}


	public void setnumOfRetries(int numOfRetries) {
		_numOfRetries = numOfRetries;
	}


	public int getmaxRetries() {
		return _maxRetries;
	}

	/**
	 * True while the count is below the maximum: with 4, counts 0 to 3 allow another attempt.
	 */
	public boolean hasMoreRetries() {

		if (_numOfRetries < _maxRetries) {
			return true;
		} else {
			return false;
		}

	}

}
