// Stand-in for ksoap2's SoapFault: a SOAP Fault answered by the service, thrown as an IOException.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode, faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // The message here is "code: string", while ksoap2's SoapFault.getMessage() gives the
        // faultstring alone.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
