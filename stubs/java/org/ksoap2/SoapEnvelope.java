// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (no registry serves ksoap2): the outgoing and
// incoming bodies, written and read by HttpTransportSE.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	/** The request's body object (a SoapObject), set by setOutputSoapObject. */
	public Object bodyOut;
	/** After a call: the reply's body element as a SoapObject. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
	}
}
