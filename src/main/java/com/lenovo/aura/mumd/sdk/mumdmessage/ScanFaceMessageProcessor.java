/*
 * Packs a face-scan start request for a FaceInfo's file and, when parsing, copies the FaceScan
 * element's Command and TaskID attributes into the FaceInfo; element text is ignored.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import com.lenovo.aura.mumd.sdk.FaceInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScanFaceMessageProcessor implements IMDMIMessageProcessor
{

    @Override
    public String[] pack(Object content)
    {
        StringBuffer requestInfo = new StringBuffer();

        FaceInfo faceInfo = (FaceInfo) content;

        requestInfo.append("<Transaction Type=\"FaceScan\">");

        // The command sent is always ScanStart, whatever the FaceInfo holds, and the file goes
        // with ID -1 and its path and size in CDATA.
        requestInfo.append("<FaceScan Command=\"" + "ScanStart" + "\" TaskID=\"" + faceInfo.getTaskID() + "\">");
        requestInfo.append("<FileItem><![CDATA[ID<-1>Path<" + faceInfo.getPath() + ">Length<" + faceInfo.getFileSize()
                + ">]]></FileItem>");
        requestInfo.append("</FaceScan>");

        requestInfo.append("</Transaction>");

        return new String[] { requestInfo.toString() };
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        // Matched case-insensitively, so FaceScan and facescan both set the fields.
        if (qName.equalsIgnoreCase("facescan"))
        {
            ((FaceInfo) content).setCommand(attributes.getValue("Command"));
            ((FaceInfo) content).setTaskID(attributes.getValue("TaskID"));
        }
    }

    @Override
    public void endElement(Object content, String data, String uri, String localName, String qName)
            throws SAXException
    {

    }
}
