/*
 * Packs an empty, self-closing heartbeat transaction and ignores every parsed element, so
 * heartbeat messages carry no content.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HeartBeatMessageProcessor implements IMDMIMessageProcessor {
	@Override
	public String[] pack(Object messageObj) {
		StringBuffer requestInfo = new StringBuffer();
		requestInfo.append("<Transaction Type=\"heartbeat\"/>");
		return new String[] { requestInfo.toString() };
	}

	/**
	 * Left empty because a heartbeat has no body, and the dispatcher leaves its Content null.
	 */
	@Override
	public void startElement(Object content, String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
	}

	@Override
	public void endElement(Object content, String text, String uri,
			String localName, String qName) throws SAXException {
	}
}
