/*
 * Routes every message between objects and XML text. pack looks up the IMDMIMessageProcessor for
 * the type and wraps each fragment it returns in an MdmiChannel envelope naming the source and
 * destination; heartbeats go out as a bare string instead. unpack runs a SAX parse with a fresh
 * MessageHandler. The handler creates the MessageInfo at the MdmiChannel tag, picks the type and
 * content object from the Transaction Type attribute, and forwards every other start and end tag
 * to that type's processor. setServerAndClientIP has to run before pack so the envelope header
 * exists.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import android.content.Context;
import android.util.SparseArray;

import com.lenovo.aura.mumd.sdk.ConfigInfo;
import com.lenovo.aura.mumd.sdk.FaceInfo;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.ShakeInfo;
import com.lenovo.aura.mumd.sdk.connection.ConnectionInfo;
import com.lenovo.aura.mumd.sdk.http.FileCopyInfo;
import com.lenovo.aura.mumd.sdk.media.MediaLibraryInfo;
import com.lenovo.aura.mumd.sdk.message.IMessageProcessor;
import com.lenovo.aura.mumd.sdk.message.MessageInfo;
import com.lenovo.aura.mumd.sdk.positioning.PhoneDetectInfo;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultMessageProcessor implements IMessageProcessor {
	/**
	 * Keyed by MessageType constant, and used by both pack and the handler's dispatch. A type
	 * without an entry packs to null, and its inner elements are skipped when parsing.
	 */
	private SparseArray<IMDMIMessageProcessor> mProcessors;
	private StringBuilder mStringBuilder;
	/**
	 * Written only by setServerAndClientIP, with the client as source and the server as
	 * destination.
	 */
	public String mSource, mDestination;
	private String mPacketStart;
	private String mPacketEnd;

	public DefaultMessageProcessor(Context context) {
		mProcessors = new SparseArray<>();
		
		mProcessors.put(MessageType.Connect, new ConnectionMessageProcessor(
				context));

		mProcessors.put(MessageType.PhoneDetect,
				new PhoneDetectMessageProcessor());
		mProcessors.put(MessageType.MediaLibrary,
				new MediaLibraryMessageProcessor());
		mProcessors.put(MessageType.FileCopy, new FileCopyMessageProcessor());
		mProcessors.put(MessageType.Shake, new ShakeMessageProcessor());
		mProcessors.put(MessageType.Setting, new SettingMessageProcessor());
		mProcessors.put(MessageType.HeartBeat, new HeartBeatMessageProcessor());
        mProcessors.put(MessageType.ScanFace, new ScanFaceMessageProcessor());
        mProcessors.put(MessageType.PhotoMerge, new PhotoMergeMessageProcessor());
		
		// The builder is shared state reused by every pack call. Its 60 * 1024 starting capacity
		// is 61,440 chars.
		mStringBuilder = new StringBuilder(60 * 1024);
		mPacketEnd = "</MdmiChannel>";
	}

	public void setServerAndClientIP(String serverIP, String clientIP) {
		mSource = clientIP;
		mDestination = serverIP;
		// For example, server "srv" and client "cli" give
		// <MdmiChannel><Source>cli</Source><Destination>srv</Destination>. Until this runs,
		// mPacketStart is null, and pack writes the text null in its place.
		mPacketStart = String.format("<MdmiChannel><Source>%s</Source><Destination>%s</Destination>", mSource, mDestination);
	}

	@Override
	public MessageInfo unpack(String message) {
		// A new handler and factory per call keep parses independent of each other; the only
		// shared state the handler reads is mProcessors.
		MessageHandler handler = new MessageHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();

		MessageInfo messageInfo = null;

		try {
			// incoming messages must not pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(message));
			parser.parse(inputSource, handler);
			// Reached only when the parse completes. Any exception, including one thrown inside a
			// processor or a missing MdmiChannel root, skips this line, so the caller gets null.
			messageInfo = handler.getMessageInfo();
		} catch (Exception e) {
			Logger.e(this, "failed to parse message.", e);
		}

		return messageInfo;
	}

	@Override
	public String[] pack(int messageType, Object messageObj) {
		String[] requestInfos = null;
		// Heartbeat is sent as the bare string "a", with no envelope. Its processor is used only
		// when parsing.
		if (messageType == MessageType.HeartBeat) {
			requestInfos = new String[] {"a"};
		} else {
			// Types without a processor, and processors that return null or an empty array, make
			// pack return null.
			IMDMIMessageProcessor processor = mProcessors.get(messageType);
			if (processor != null) {
				String[] contents = processor.pack(messageObj);
				if (contents != null && contents.length > 0) {
					requestInfos = new String[contents.length];
					for (int i = 0; i < requestInfos.length; i++) {
						// Clearing first is needed because the builder is shared; without it, each
						// packet would carry every earlier packet in front of it.
						mStringBuilder.delete(0, mStringBuilder.length());
						// Produces one complete envelope per fragment, so a processor returning
						// two fragments yields two separate MdmiChannel packets.
						requestInfos[i] = mStringBuilder.append(mPacketStart).append(contents[i]).append(mPacketEnd).toString();
					}
				}
			}
		}
		return requestInfos;
	}

	/**
	 * An inner class so it can read mProcessors. It expects MdmiChannel to open first, since every
	 * later tag dereferences messageInfo.
	 */
	class MessageHandler extends DefaultHandler {
		/**
		 * Cleared at every start tag and read at every end tag. A leaf element's end therefore
		 * sees its whole text, while an element with children sees only what gathered since its
		 * last child opened.
		 */
		private StringBuffer sb = new StringBuffer();

		private MessageInfo messageInfo;

		public MessageInfo getMessageInfo() {
			return messageInfo;
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			sb.setLength(0);
			if (qName.equalsIgnoreCase("MdmiChannel")) {
				messageInfo = new MessageInfo();
			} else if (qName.equalsIgnoreCase("Transaction")) {
				String messageType = attributes
						.getValue("Type");
				// The Type attribute is required, and matching ignores case. An unknown type
				// leaves Type at MessageType.Logon, which has no processor, so inner elements are ignored.
				if (messageType.equalsIgnoreCase("connect")) {
					messageInfo.Type = MessageType.Connect;
					messageInfo.Content = new ConnectionInfo();
				} else if (messageType.equalsIgnoreCase("phonedetect")) {
					messageInfo.Type = MessageType.PhoneDetect;
					messageInfo.Content = new PhoneDetectInfo();
				} else if (messageType.equalsIgnoreCase("medialibrary")) {
					messageInfo.Type = MessageType.MediaLibrary;
					messageInfo.Content = new MediaLibraryInfo();
				} else if (messageType.equalsIgnoreCase("filecopy")) {
					messageInfo.Type = MessageType.FileCopy;
					messageInfo.Content = new FileCopyInfo();
				} else if (messageType.equalsIgnoreCase("shake")) {
					messageInfo.Type = MessageType.Shake;
					messageInfo.Content = new ShakeInfo();
				} else if (messageType.equalsIgnoreCase("setting")) {
					messageInfo.Type = MessageType.Setting;
					messageInfo.Content = new ConfigInfo();
				} else if (messageType.equalsIgnoreCase("heartbeat")) {
					messageInfo.Type = MessageType.HeartBeat;
				} else if (messageType.equalsIgnoreCase("facescan")) {
					messageInfo.Type = MessageType.ScanFace;
					messageInfo.Content = new FaceInfo();
				} else if (messageType.equalsIgnoreCase("photomerge")) {
					messageInfo.Type = MessageType.PhotoMerge;
					messageInfo.Content = new FaceInfo();
				}
			} else {
				// All other tags go to the processor of the current Type, including Source and
				// Destination, which arrive before Transaction while Type still holds its initial
				// value.
				IMDMIMessageProcessor processor = mProcessors
						.get(messageInfo.Type);
				if (processor != null) {
					processor.startElement(messageInfo.Content, uri, localName,
							qName, attributes);
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may split one text node across several calls, so chunks are appended rather than
			// assigned.
			sb.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			String text = sb.toString();
			// End tags are forwarded for every element, including Transaction and MdmiChannel;
			// each processor ignores names it does not handle.
			IMDMIMessageProcessor processor = mProcessors.get(messageInfo.Type);
			if (processor != null) {
				processor.endElement(messageInfo.Content, text, uri,
						localName, qName);
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			// DefaultHandler.error does nothing, so recoverable errors are only logged and parsing
			// continues. Fatal errors still throw and end in unpack's catch.
			super.error(e);
			Logger.e(this, "failed to parse message", e);
		}
	}
}
