// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a request operation with its
// parameters, or a reply element with its children (nested SoapObjects or SoapPrimitives).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		info.name = names.get(index);
		info.value = values.get(index);
	}

	public boolean hasProperty(String name) {
		return names.indexOf(name) >= 0;
	}

	/** The first property with that name, or null when there is none. */
	public Object getProperty(String name) {
		int i = names.indexOf(name);
		return i >= 0 ? values.get(i) : null;
	}
}
