package com.lenovo.aura.mumd.sdk.mumdmessage;

import android.content.Context;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.connection.ConnectionInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds and parses the connect transaction.
 */
public class ConnectionMessageProcessor implements IMDMIMessageProcessor{
    private Context mContext;

    public ConnectionMessageProcessor(Context context) {
        mContext = context;
    }

    @Override
    public String[] pack(Object content) {
        StringBuffer requestInfo = new StringBuffer();

        ConnectionInfo connectioninfo = (ConnectionInfo)content;
        requestInfo.append("<Transaction Type=\"connect\">");
        // Null fields are written as empty text, but the command itself must be non-null because
        // it is compared below.
        requestInfo.append("<Connect Command=\"" + formatInput(connectioninfo.getCommand()) + "\">");

        // Only register and reconnect carry device details. Other commands send an empty Connect
        // element.
        if(connectioninfo.getCommand().equalsIgnoreCase("register") ||
           connectioninfo.getCommand().equalsIgnoreCase("reconnect")){
            requestInfo.append("<MAC>" + formatInput(connectioninfo.getMac()) + "</MAC>");
            requestInfo.append("<Name>" + formatInput(connectioninfo.getName()) + "</Name>");
            requestInfo.append("<IP>" + formatInput(connectioninfo.getIp()) + "</IP>");
			requestInfo.append("<Version>" + Config.getInstance().getVersion() + "</Version>");
            requestInfo.append("<Type>MDMI</Type>");
            requestInfo.append("<HttpPort>" + String.valueOf(connectioninfo.getHttpPort()) + "</HttpPort>");
            requestInfo.append("<DownloadURI>" + formatInput(connectioninfo.getDownloadURI()) + "</DownloadURI>");
            requestInfo.append("<StreamingURI>" + formatInput(connectioninfo.getStreamingURI()) + "</StreamingURI>");
        }
        requestInfo.append("</Connect>");
        requestInfo.append("</Transaction>");
        return new String[] {requestInfo.toString()};
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Command arrives as an attribute. Every other field is element text handled in
        // endElement.
        if(qName.equals("Connect"))
            ((ConnectionInfo)content).setCommand(attributes.getValue("Command"));
    }

    @Override
    public void endElement(Object content, String text, String uri, String localName, String qName) throws SAXException {
        ConnectionInfo connectioninfo = (ConnectionInfo)content;
        if(qName.equals("MAC"))
            connectioninfo.setMac(text);
        else if(qName.equals("Name"))
            connectioninfo.setName(text);
        else if(qName.equals("IP"))
            connectioninfo.setIp(text);
        else if(qName.equals("DownloadURI")){
            connectioninfo.setDownloadURI(text);
        }
        else if(qName.equals("StreamingURI")){
            connectioninfo.setStreamingURI(text);
        }
        else if(qName.equals("State"))
            connectioninfo.setState(text);
        else if (qName.equals("Result")) {
            connectioninfo.setResult(text);
        }
        else if(qName.equals("MoonDialState")){
            // Null means the state was neither visible nor invisible.
            if("visible".equalsIgnoreCase(text))
                connectioninfo.setIsMoonDialVisible(true);
            else if("invisible".equalsIgnoreCase(text))
                connectioninfo.setIsMoonDialVisible(false);
            else
                connectioninfo.setIsMoonDialVisible(null);
        }
		else if(qName.equals("UserCount")){
			// Empty or non-numeric text throws NumberFormatException, which ends the parse, and
			// unpack then returns null.
			connectioninfo.setUserCount(Integer.parseInt(text));
		}
    }

    /**
     * Turns null into an empty string so the element text never reads "null", and escapes the
     * characters that XML gives a meaning to.
     */
    public String formatInput(String str) {
        if (str != null) {
            return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        } else {
            return "";
        }
    }
}
