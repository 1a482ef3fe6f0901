/*
 * Writes and reads the connect transaction. pack emits a Connect element carrying the command; for
 * register and reconnect it also adds the device identity, version, HTTP port and the download and
 * streaming URIs. When parsing, startElement takes the command from the Connect attribute, and
 * endElement copies each recognised leaf element's text into the ConnectionInfo. Unrecognised
 * elements are ignored. Both directions cast the content to ConnectionInfo, so any other object
 * throws ClassCastException.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import android.content.Context;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.connection.ConnectionInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConnectionMessageProcessor implements IMDMIMessageProcessor{
    private Context mContext;

    public ConnectionMessageProcessor(Context context) {
        mContext = context;
    }

    @Override
    public String[] pack(Object content) {
        StringBuffer requestInfo = new StringBuffer();

        ConnectionInfo connectionInfo = (ConnectionInfo)content;
        requestInfo.append("<Transaction Type=\"connect\">");
        requestInfo.append("<Connect Command=\"" + formatInput(connectionInfo.getCommand()) + "\">");

        // Only register and reconnect add the identity block. Any other command, such as "x",
        // yields just <Transaction Type="connect"><Connect Command="x"></Connect></Transaction>.
        if(connectionInfo.getCommand().equalsIgnoreCase(ConnectionInfo.CMD_REGISTER) ||
           connectionInfo.getCommand().equalsIgnoreCase(ConnectionInfo.CMD_RECONNECT)){
            requestInfo.append("<MAC>" + formatInput(connectionInfo.getMac()) + "</MAC>");
            requestInfo.append("<Name>" + formatInput(connectionInfo.getName()) + "</Name>");
            requestInfo.append("<IP>" + formatInput(connectionInfo.getIp()) + "</IP>");
			requestInfo.append("<Version>" + Config.getInstance().getVersion() + "</Version>");
            requestInfo.append("<Type>MDMI</Type>");
            requestInfo.append("<HttpPort>" + String.valueOf(connectionInfo.getHttpPort()) + "</HttpPort>");
            requestInfo.append("<DownloadURI>" + formatInput(connectionInfo.getDownloadURI()) + "</DownloadURI>");
            requestInfo.append("<StreamingURI>" + formatInput(connectionInfo.getStreamingURI()) + "</StreamingURI>");
        }
        requestInfo.append("</Connect>");
        requestInfo.append("</Transaction>");
        return new String[] {requestInfo.toString()};
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if(qName.equals("Connect"))
            ((ConnectionInfo)content).setCommand(attributes.getValue("Command"));
    }

    @Override
    public void endElement(Object content, String text, String uri, String localName, String qName) throws SAXException {
        ConnectionInfo connectionInfo = (ConnectionInfo)content;
        // The text is what the dispatcher gathered since the latest start tag, which for these
        // leaf elements is their whole content.
        if(qName.equals("MAC"))
            connectionInfo.setMac(text);
        else if(qName.equals("Name"))
            connectionInfo.setName(text);
        else if(qName.equals("IP"))
            connectionInfo.setIp(text);
        else if(qName.equals("DownloadURI")){
            connectionInfo.setDownloadURI(text);
        }
        else if(qName.equals("StreamingURI")){
            connectionInfo.setStreamingURI(text);
        }
        else if(qName.equals("State"))
            connectionInfo.setState(text);
        else if (qName.equals("Result")) {
            connectionInfo.setResult(text);
        }
        else if(qName.equals("MoonDialState")){
            // Maps to a three-way Boolean: visible gives true and invisible gives false, matched
            // in any case. Anything else, including empty text, gives null.
            if("visible".equalsIgnoreCase(text))
                connectionInfo.setIsMoonDialVisible(true);
            else if("invisible".equalsIgnoreCase(text))
                connectionInfo.setIsMoonDialVisible(false);
            else
                connectionInfo.setIsMoonDialVisible(null);
        }
		else if(qName.equals("UserCount")){
			// parseInt throws NumberFormatException on empty or non-numeric text.
			// DefaultMessageProcessor.unpack catches it and returns null for the whole message.
			connectionInfo.setUserCount(Integer.parseInt(text));
		}
    }

    /**
     * Turns null into an empty string so the element text never reads "null", and escapes the
     * characters that XML gives a meaning to.
     */
    public String formatInput(String str) {
        if (str != null) {
            // The & is replaced first so the entities added by the later replacements are not
            // escaped again; for example, a<b&c becomes a&lt;b&amp;c.
            return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        } else {
            return "";
        }
    }
}
