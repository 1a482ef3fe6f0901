/*
 * pack turns one object into Transaction XML fragments. startElement and endElement receive SAX
 * callbacks and fill the content object the dispatcher created.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface IMDMIMessageProcessor {
    String[] pack(Object messageObj);

    void startElement(Object content, String uri, String localName,
                      String qName, Attributes attributes) throws SAXException;

    void endElement(Object content, String text, String uri, String localName,
                    String qName) throws SAXException;
}
