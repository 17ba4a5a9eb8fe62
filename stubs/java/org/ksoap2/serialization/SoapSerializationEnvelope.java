// Stand-in for ksoap2's SoapSerializationEnvelope (not served by any registry): writes the SOAP 1.1 request
// (one child element per property, text values) and reads the single return value or a Fault.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;
	public boolean implicitTypes;
	SoapObject bodyOut;
	Object response;
	SoapFault fault;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() throws SoapFault {
		if (fault != null) {
			throw fault;
		}
		return response;
	}

	public void write(XmlSerializer writer) throws IOException {
		// .NET style puts the properties in the request's namespace; otherwise they are unqualified.
		String propertyNamespace = dotNet ? bodyOut.namespace : "";
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		writer.setPrefix("n0", bodyOut.namespace);
		writer.startTag(bodyOut.namespace, bodyOut.name);
		for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
			writer.startTag(propertyNamespace, bodyOut.propertyNames.get(i));
			Object value = bodyOut.propertyValues.get(i);
			if (value != null) {
				writer.text(value.toString());
			}
			writer.endTag(propertyNamespace, bodyOut.propertyNames.get(i));
		}
		writer.endTag(bodyOut.namespace, bodyOut.name);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
		writer.endDocument();
	}

	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		skipTo(parser, "Body");
		parser.nextTag();
		if (parser.getName().equals("Fault")) {
			skipTo(parser, "faultstring");
			fault = new SoapFault(parser.nextText());
			return;
		}
		// The response element holds the single return value as its first child.
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			// A String here; ksoap2 gives a SoapPrimitive for a simple value.
			response = parser.nextText();
		}
	}

	static void skipTo(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(name)) {
				return;
			}
		}
		throw new XmlPullParserException("No " + name + " element in the answer");
	}
}
