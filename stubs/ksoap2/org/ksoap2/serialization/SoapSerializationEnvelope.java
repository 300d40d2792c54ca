// Stand-in for ksoap2's SoapSerializationEnvelope: holds the request SoapObject and hands back the method's result.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** true: the request's child elements are written in the method's namespace (as .NET services expect). */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the answer's {@code <methodResponse>}, i.e. {@code <methodResult>}. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        SoapObject response = (SoapObject) bodyIn;
        // Gives the first child only, while ksoap2 returns a Vector when there are several.
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }
}
