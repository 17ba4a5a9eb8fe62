// Stand-in for ksoap2's SoapEnvelope (not served by any registry): the SOAP 1.1 envelope namespace.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * The version is ignored here; ksoap2 keeps it and picks the namespaces from it.
	 */
	public SoapEnvelope(int version) {
	}
}
