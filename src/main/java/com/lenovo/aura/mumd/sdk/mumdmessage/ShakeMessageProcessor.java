/*
 * Packs a ShakeInfo as a shake transaction with a Command attribute and a numeric Value element,
 * and parses the same shape back: the command on the Shake start tag, the value on the Value end
 * tag.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import com.lenovo.aura.mumd.sdk.ShakeInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ShakeMessageProcessor implements IMDMIMessageProcessor
{

    @Override
    public String[] pack(Object content)
    {
        StringBuffer requestInfo = new StringBuffer();

        ShakeInfo shakeInfo = (ShakeInfo) content;

        requestInfo.append("<Transaction Type=\"shake\">");

        // A null command is written as empty text through formatInput.
        requestInfo.append("<Shake Command=\"" + formatInput(shakeInfo.getCommand()) + "\">");
        requestInfo.append("<Value>" + shakeInfo.getValue() + "</Value>");
        requestInfo.append("</Shake>");

        requestInfo.append("</Transaction>");

        return new String[] { requestInfo.toString() };
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        if (qName.equals("Shake"))
        {
            ShakeInfo shakeInfo = (ShakeInfo) content;
            shakeInfo.setCommand(attributes.getValue("Command"));
        }

    }

    @Override
    public void endElement(Object content, String data, String uri, String localName, String qName)
            throws SAXException
    {
        if (qName.equals("Value"))
        {
            ShakeInfo shakeInfo = (ShakeInfo) content;
            // Integer.valueOf throws NumberFormatException if the element text is not a plain
            // decimal integer, for example if it has surrounding whitespace.
            shakeInfo.setValue(Integer.valueOf(data));
        }
    }

    public String formatInput(String input)
    {
        if (input == null)
        {
            return "";
        }

        return input;
    }
}
