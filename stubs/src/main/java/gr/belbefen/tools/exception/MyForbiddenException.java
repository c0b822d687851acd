/*
 * Stand-in for the maker's tools library exception: unchecked, answering HTTP 403 when it leaves a
 * controller.
 */
package gr.belbefen.tools.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class MyForbiddenException extends RuntimeException {

	public MyForbiddenException(String message) {
		super(message);
	}
}
