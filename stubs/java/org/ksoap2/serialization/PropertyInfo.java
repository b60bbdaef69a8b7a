// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo: the name and value of one
// SoapObject property, filled by SoapObject.getPropertyInfo.
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object value;

	public PropertyInfo() {
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
