/*
 * Builds a self-closing Logon element carrying the client UDP port and the app's version name, and
 * reads the server IP and TCP port back from a Logon reply. It does not implement
 * IMDMIMessageProcessor and is not registered in DefaultMessageProcessor, so its output gets no
 * MdmiChannel envelope.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.aura.mumd.sdk.connection.LogonInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LogonMessageProcessor {
    private Context mContext;

    public LogonMessageProcessor(Context context) {
        mContext = context;
    }

    /**
     * Returns a single string with no Transaction wrapper; for example, UDP port 5000 and version
     * name V give <Logon UDPPort="5000" Version="V" Type="MDMI"/>.
     */
    public String pack(Object content) {
		StringBuffer requestInfo = new StringBuffer();
		LogonInfo logonInfo = (LogonInfo) content;
		requestInfo.append("<Logon UDPPort=\""
				+ logonInfo.getClientUDPPort() 
				+ "\" Version=\"" + getVersion()
				+ "\" Type=\"MDMI\""
				+ "/>");

		return requestInfo.toString();
	}

    /**
     * Falls back to an empty string when the package lookup fails, so Version is then written
     * empty.
     */
    private String getVersion() {
        PackageManager pm = mContext.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

	/**
	 * Only the Logon element is read. Integer.valueOf throws NumberFormatException when TCPPort is
	 * missing or not a number.
	 */
	public void startElement(LogonInfo logonInfo, String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		if (qName.equals("Logon"))
		{
			logonInfo.setServerIP(attributes.getValue("IP"));
			logonInfo.setServerPort(Integer.valueOf(attributes
					.getValue("TCPPort")));
		}
	}
}
