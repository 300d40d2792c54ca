// Stand-in for ksoap2's SoapEnvelope: the SOAP version and the request/answer bodies HttpTransportSE moves.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request object (written by the transport) and the parsed body answer (a SoapObject or a SoapFault). */
    public Object bodyOut, bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
