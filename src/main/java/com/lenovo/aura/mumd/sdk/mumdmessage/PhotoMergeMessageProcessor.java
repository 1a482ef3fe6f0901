/*
 * Builds PhotoMerge requests from a FaceInfo and, during a SAX parse, fills the FaceInfo and its
 * embedded fileCopyInfo. Outgoing, only the available command attaches the local file's path and
 * size. Incoming, a FileItem start tag creates a FileCopyItem holding the source IP and URL. The
 * matching end tag decodes the item text, appends that item to the copy list and flags the copy as
 * a photo merge, so a FileItem's start must be handled before its end.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import com.lenovo.aura.mumd.sdk.FaceInfo;
import com.lenovo.aura.mumd.sdk.http.FileCopyInfo;
import com.lenovo.aura.mumd.sdk.http.FileCopyItem;
import com.lenovo.aura.mumd.sdk.media.MediaFileInfo;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PhotoMergeMessageProcessor implements IMDMIMessageProcessor
{
    @Override
    public String[] pack(Object content)
    {
        StringBuffer requestInfo = new StringBuffer();
        FaceInfo faceInfo = (FaceInfo) content;

        requestInfo.append("<Transaction Type=\"PhotoMerge\">");

        String command = faceInfo.getCommand();
        // Matching ignores case, and the command is written back in fixed casing, so mergerequest
        // and MergeRequest produce the same packet; a null command throws NullPointerException.
        if (command.equalsIgnoreCase("mergerequest"))
        {
            requestInfo.append("<PhotoMerge Command=\"" + "MergeRequest" + "\" TaskID=\"" + faceInfo.getTaskID() + "\">");
        }
        else if (command.equalsIgnoreCase("mergequit"))
        {
            requestInfo.append("<PhotoMerge Command=\"" + "MergeQuit" + "\" TaskID=\"" + faceInfo.getTaskID() + "\">");
        }
        else if (command.equalsIgnoreCase("available"))
        {
            requestInfo.append("<PhotoMerge Command=\"" + "Available" + "\" TaskID=\"" + faceInfo.getTaskID() + "\">");
            // ID is fixed at -1, and the path goes into CDATA unescaped, in the same Name<value>
            // layout that decodeItem reads.
            requestInfo.append("<FileItem><![CDATA[ID<-1>Path<" + faceInfo.getPath() + ">Length<" + faceInfo.getFileSize()
                    + ">]]></FileItem>");
        }

        requestInfo.append("</PhotoMerge>");

        requestInfo.append("</Transaction>");

        return new String[] { requestInfo.toString() };
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        // The TaskID attribute is copied both to the FaceInfo and to its file copy info's id,
        // tying the incoming copy to this task.
        if (qName.equalsIgnoreCase("photomerge"))
        {
            ((FaceInfo) content).setCommand(attributes.getValue("Command"));
            ((FaceInfo) content).setTaskID(attributes.getValue("TaskID"));
            ((FaceInfo) content).fileCopyInfo.setId(attributes.getValue("TaskID"));
        }
        else if (qName.equals("FileItem"))
        {
            // The item stays as the current copying item until its end tag, where it is completed
            // and added to the list.
            FileCopyItem item = new FileCopyItem();
            item.setSourceIP(attributes.getValue("SourceIP"));
            item.setSourceURL(attributes.getValue("SourceURL"));
            ((FaceInfo) content).fileCopyInfo.setCurrentCopyingItem(item);
        }
    }

    @Override
    public void endElement(Object content, String data, String uri, String localName, String qName)
            throws SAXException
    {
        if (qName.equalsIgnoreCase("fileitem"))
        {
            FileCopyInfo fileCopyInfo = ((FaceInfo) content).fileCopyInfo;
            FileCopyItem item = fileCopyInfo.getCurrentCopyingItem();
            // decodeItem returns null for short or unknown-type text; the item is still added to
            // the list with that null file info.
            item.setFileInfo(decodeItem(data));
            fileCopyInfo.getFileItems().add(item);
            fileCopyInfo.setCommand(FileCopyInfo.CMD_COPY);
            fileCopyInfo.isPhotoMerge = true;
        }
        else if (qName.equalsIgnoreCase("result"))
        {
            ((FaceInfo) content).setResult(data);
        }
        else if (qName.equalsIgnoreCase("mergetimeout"))
        {
            ((FaceInfo) content).setCountDownTime(Integer.parseInt(data));
        }
    }

    /**
     * Parses "Type<t>ID<n>Path<p>Length<n>" by splitting on ">" and then on "<". Returns null if
     * there are fewer than four fields or the type maps to MEDIA_TYPE_OTHER. A non-numeric ID or length throws
     * NumberFormatException.
     */
    private MediaFileInfo decodeItem(String item)
    {
        // For Type<t>ID<7>Path<p>Length<42>, splitting on > gives Type<t, ID<7, Path<p and
        // Length<42; the text after each < then yields t, 7, p and 42.
        String[] info = item.split(">");

        MediaFileInfo mediaFileInfo = null;

        if (info.length >= 4)
        {
            String strType = info[0].split("<")[1];
            int type = MediaFileManager.stringToMediaType(strType);
            if (type != MediaFileManager.MEDIA_TYPE_OTHER)
            {
                mediaFileInfo = new MediaFileInfo(type, Long.valueOf(info[1].split("<")[1]), info[2].split("<")[1],
                        Long.valueOf(info[3].split("<")[1]));
            }
        }

        return mediaFileInfo;
    }
}
