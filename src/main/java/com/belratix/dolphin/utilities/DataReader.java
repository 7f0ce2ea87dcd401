package com.belratix.dolphin.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole streams.
 */
public class DataReader {
	/**
	 * Reads the stream to its end as UTF-8 text and closes it. A null stream (e.g. a download
	 * that was restarted) gives null.
	 */
	public static String readFileAsString(InputStream input) throws IOException {
		if (input == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			input.close();
		}
	}
}
