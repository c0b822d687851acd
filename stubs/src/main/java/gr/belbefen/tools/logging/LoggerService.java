/*
 * Stand-in for the maker's tools library logger: hands each call to the wrapped SLF4J logger.
 */
package gr.belbefen.tools.logging;

import org.slf4j.Logger;

public class LoggerService {

	private final Logger logger;

	public LoggerService(Logger logger) {
		this.logger = logger;
	}

	public void info(String message, Object... arguments) {
		this.logger.info(message, arguments);
	}
}
