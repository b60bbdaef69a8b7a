// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive: a text-only element of a reply,
// with its text (toString) and its attributes (getAttribute).
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapPrimitive {
	private final String value;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public SoapPrimitive(String value) {
		this.value = value;
	}

	public void addAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** The attribute's value (a String), or null when the element has no such attribute. */
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		return value;
	}
}
