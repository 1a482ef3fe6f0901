/*
 * Packs a ConfigInfo as a setting transaction whose Command and Value are both attributes of an
 * empty Setting element. Parsing reads those two attributes back from an incoming Setting element.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import com.lenovo.aura.mumd.sdk.ConfigInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SettingMessageProcessor implements IMDMIMessageProcessor
{

    @Override
    public String[] pack(Object content)
    {

        StringBuffer requestInfo = new StringBuffer();

        ConfigInfo configInfo = (ConfigInfo) content;

        requestInfo.append("<Transaction Type=\"setting\">");

        requestInfo.append("<Setting Command=\"");

        // Only the command goes through formatInput, which maps null to empty text.
        requestInfo.append(formatInput(configInfo.getCommand()) + "\" Value=\"");

        // The value is appended directly, without passing through formatInput.
        requestInfo.append(configInfo.getValue() + "\">");

        requestInfo.append("</Setting>");

        requestInfo.append("</Transaction>");

        return new String[] { requestInfo.toString() };
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        // Only the exact-case element name Setting is handled.
        if (qName.equals("Setting"))
        {
            ConfigInfo configInfo = (ConfigInfo) content;

            configInfo.setCommand(attributes.getValue("Command"));
            // When parsing, a missing Value attribute becomes an empty string, while a missing
            // Command stays null.
            configInfo.setValue(formatInput(attributes.getValue("Value")));
        }

    }

    @Override
    public void endElement(Object content, String data, String uri, String localName, String qName)
            throws SAXException
    {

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
