/*
 * Packs a phone-detection request into a one-packet XML transaction and fills a PhoneDetectInfo
 * during a SAX parse. startElement takes the PhoneDetect Command attribute, and endElement takes
 * the DetectionCode element's text.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import com.lenovo.aura.mumd.sdk.positioning.PhoneDetectInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PhoneDetectMessageProcessor implements IMDMIMessageProcessor
{

    @Override
    public String[] pack(Object content)
    {
        StringBuffer requestInfo = new StringBuffer();

        PhoneDetectInfo phoneDetectInfo = (PhoneDetectInfo) content;

        requestInfo.append("<Transaction Type=\"phonedetect\">");

        // Command and detection code pass through formatInput, so a null becomes empty text rather
        // than the word null; neither value is XML-escaped.
        requestInfo.append("<PhoneDetect Command=\"" + formatInput(phoneDetectInfo.getCommand()) + "\">");
        requestInfo.append("<DetectionCode>" + formatInput(phoneDetectInfo.getDetectionCode()) + "</DetectionCode>");
        requestInfo.append("</PhoneDetect>");

        requestInfo.append("</Transaction>");

        // A single packet is always returned, wrapped in a one-element array to fit the
        // multi-packet pack signature.
        return new String[] { requestInfo.toString() };
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        if (qName.equals("PhoneDetect"))
        {
            PhoneDetectInfo phoneDetectInfo = (PhoneDetectInfo) content;
            phoneDetectInfo.setCommand(attributes.getValue("Command"));
        }

    }

    @Override
    public void endElement(Object content, String data, String uri, String localName, String qName)
            throws SAXException
    {
        if (qName.equals("DetectionCode"))
        {
            PhoneDetectInfo phoneDetectInfo = (PhoneDetectInfo) content;
            phoneDetectInfo.setDetectionCode(data);
        }
    }

    /**
     * Returns the empty string for null and the input unchanged otherwise.
     */
    public String formatInput(String input)
    {
        if (input == null)
        {
            return "";
        }

        return input;
    }
}
