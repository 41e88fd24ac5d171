/*
 * Stand-in for the maker's utility library nl.knowledgeplaza.util, which can't be had: only the
 * members this project calls, written from their callers.
 */
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

/**
 * Creates log4j loggers.
 */
public class Log4jUtil {

	/**
	 * @return a logger named after the class that calls this method
	 */
	public static Logger createLogger() {
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
