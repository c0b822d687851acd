package gr.belbefen.commons.web.oidc.configuration.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A request whose headers can be added or replaced; a put header wins over the original one of the
 * same name, names matched without regard to case.
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper {

	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public MutableHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	public void putHeader(String name, String value) {
		this.headers.put(name, value);
	}

	@Override
	public String getHeader(String name) {
		String value = this.headers.get(name);
		return value != null ? value : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		String value = this.headers.get(name);
		return value != null ? Collections.enumeration(Set.of(value)) : super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(Collections.list(super.getHeaderNames()));
		names.addAll(this.headers.keySet());
		return Collections.enumeration(names);
	}
}
