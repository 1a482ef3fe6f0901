/*
 * Encodes and decodes the filecopy transaction. pack writes a FileCopy element with command and
 * task ID. For the progress, error and completed commands it also writes one FileItem whose
 * attributes describe the current item and whose body is a CDATA record of its media file. When
 * parsing, FileCopy sets the command and ID, and FileList installs a fresh item list. Each
 * FileItem start builds an item that becomes the current one, and its end decodes the record and
 * appends the item to the latest list.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import com.lenovo.aura.mumd.sdk.http.FileCopyInfo;
import com.lenovo.aura.mumd.sdk.http.FileCopyItem;
import com.lenovo.aura.mumd.sdk.media.MediaFileInfo;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FileCopyMessageProcessor implements IMDMIMessageProcessor {

    @Override
    public String[] pack(Object content) {
        StringBuffer requestInfo = new StringBuffer();

        FileCopyInfo fileCopyInfo = (FileCopyInfo)content;

        requestInfo.append("<Transaction Type=\"filecopy\">");
        requestInfo.append("<FileCopy Command=\"" + formatInput(fileCopyInfo.getCommand()) + "\"");
        // Concatenating with "" turns the ID into a string, so formatInput never sees null here.
        requestInfo.append("   TaskID=\"" + formatInput(fileCopyInfo.getId() + "") + "\" >");
        // Any other command writes only the empty FileCopy element. These three branches each read
        // getCurrentCopyingItem(), so one must be set before pack.
        if (fileCopyInfo.getCommand().equalsIgnoreCase(FileCopyInfo.CMD_COPYPROGRESS))
        {
            requestInfo.append("<FileItem   SourceIP=\""+ fileCopyInfo.getCurrentCopyingItem().getSourceIP() +
                    "\" Progress=\"" + fileCopyInfo.getCurrentCopyingItem().getProgress() +"\""+" Delta=\""+
                    fileCopyInfo.getCurrentCopyingItem().getDelta()+"\""+" >");
            requestInfo.append(encodeItem(fileCopyInfo.getCurrentCopyingItem()));
            requestInfo.append("</FileItem>");
        }
        else if (fileCopyInfo.getCommand().equalsIgnoreCase(FileCopyInfo.CMD_COPYERROR))
        {
            requestInfo.append("<FileItem   SourceIP=\""+ fileCopyInfo.getCurrentCopyingItem().getSourceIP() +
                    "\" ErrorCode=\"" + fileCopyInfo.getCurrentCopyingItem().getErrorCode() +"\" >");
            requestInfo.append(encodeItem(fileCopyInfo.getCurrentCopyingItem()));
            requestInfo.append("</FileItem>");
        }
        else if (fileCopyInfo.getCommand().equalsIgnoreCase(FileCopyInfo.CMD_COMPLETED))
        {
            requestInfo.append("<FileItem   SourceIP=\"" + fileCopyInfo.getCurrentCopyingItem().getSourceIP() + "\" >");
            requestInfo.append(encodeItem(fileCopyInfo.getCurrentCopyingItem()));
            requestInfo.append("</FileItem>");
        }

        requestInfo.append("</FileCopy>");
        requestInfo.append("</Transaction>");
        return new String[]{requestInfo.toString()};
    }

	/**
	 * Returns an empty string when the item has no file info, leaving the FileItem empty.
	 * Otherwise, ID 7, path /m/a.mp3, size 100 and date 5 become
	 * <![CDATA[Type<T>ID<7>Path</m/a.mp3>Length<100>DateModified<5>]]>, where T is the string
	 * mediaTypeToString returns.
	 */
	private String encodeItem(FileCopyItem item) {
		String itemStr = "";
		MediaFileInfo info = item.getFileInfo();
		if (info != null) {
			String strType = MediaFileManager.mediaTypeToString(info.getMediaType());
			itemStr = String
					.format("<![CDATA[Type<%s>ID<%s>Path<%s>Length<%s>DateModified<%s>]]>",
							strType, info.getID(), info.getPath(),
							info.getSize(), info.getDateModified());
		}
        return itemStr;
    }
    
    /**
     * Splitting the record on > gives parts such as Type<T, ID<7 and Path</m/a.mp3. The value is
     * the text after each part's first <, so Path</m/a.mp3 yields /m/a.mp3. Only the first four
     * parts are read, so DateModified is not restored.
     */
    private MediaFileInfo decodeItem(String itemStr)
    {
        MediaFileInfo info = null;
        
        String[] infoParts = itemStr.split(">");
        // Fewer than four parts give null; for example, the empty text of a FileItem with no
        // record splits into a single part.
        if(infoParts.length>=4){
            String strType = infoParts[0].split("<")[1];
            int type  = MediaFileManager.stringToMediaType(strType);
            // A type that stringToMediaType maps to MEDIA_TYPE_OTHER also gives null, without
            // reading the remaining fields.
            if(type!=MediaFileManager.MEDIA_TYPE_OTHER){
                // Long.valueOf throws NumberFormatException when the ID or length is not numeric,
                // and that ends the whole parse.
                long id = Long.valueOf(infoParts[1].split("<")[1]);
                String path = infoParts[2].split("<")[1];
                long size = Long.valueOf(infoParts[3].split("<")[1]);
                info = new MediaFileInfo(type, id, path, size);
            }
		}

		return info;
	}

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes) throws SAXException {
        FileCopyInfo fileCopyInfo = (FileCopyInfo)content;
        if(qName.equals("FileCopy")){
            fileCopyInfo.setCommand(attributes.getValue("Command"));
            fileCopyInfo.setId(attributes.getValue("TaskID"));
        } else if(qName.equals("FileList")){
            fileCopyInfo.setFileItems(new ArrayList<FileCopyItem>());
        } else if(qName.equals("FileItem")) {
            FileCopyItem item = new FileCopyItem();
            item.setSourceIP(attributes.getValue("SourceIP"));
            item.setSourceURL(attributes.getValue("SourceURL"));
            // Each FileItem replaces the current item. The SourceURL attribute is read here,
            // although pack never writes one.
            fileCopyInfo.setCurrentCopyingItem(item);
        }
    }

    @Override
    public void endElement(Object content, String text, String uri, String localName, String qName) throws SAXException {
        FileCopyInfo fileCopyInfo = (FileCopyInfo)content;
        // Only FileItem ends do work. The item gets its decoded file info, possibly null, and is
        // appended to the list the latest FileList created.
        if(qName.equals("FileItem")){
            FileCopyItem item = fileCopyInfo.getCurrentCopyingItem();
            item.setFileInfo(decodeItem(text));
            fileCopyInfo.getFileItems().add(item);
        }
    }
    
    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    public String formatInput(String str) {
        if (str != null) {
            return str;
        } else {
            return "";
        }
    }
}
