/*
 * Wraps a BufferedReader and sums the wall-clock milliseconds spent inside readLine, which
 * getTotalmillisecond reports.
 */
package com.tm.mms.TeleMessageClientApp.data.vcard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

class CustomBufferedReader extends BufferedReader {
	private long mTime;
	public CustomBufferedReader(Reader reader){
		super(reader);
	}

	@Override
	public String readLine() throws IOException {
		long s, e;
		s = System.currentTimeMillis();
		String line = super.readLine();
		e = System.currentTimeMillis();
		// The end-of-stream call that returns null is timed too, and the total is never reset.
		mTime = mTime + (e - s);
		return line;
	}
	
	public long getTotalmillisecond()
	{
		return mTime;
	}

}
