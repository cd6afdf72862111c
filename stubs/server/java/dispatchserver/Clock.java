/*
 * Server replacement: the date formats of the dispatch server.
 */
package dispatchserver;

import java.text.SimpleDateFormat;
import java.util.Date;

class Clock {
	static final long DAY = 24L * 60 * 60 * 1000;

	static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	static String today() {
		return format(System.currentTimeMillis()).substring(0, 10);
	}

	static String yesterday() {
		return format(System.currentTimeMillis() - DAY).substring(0, 10);
	}
}
