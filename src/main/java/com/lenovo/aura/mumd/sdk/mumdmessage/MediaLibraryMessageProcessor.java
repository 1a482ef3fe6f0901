/*
 * Turns a media library description into XML transaction packets and reads the command back from
 * incoming ones. pack either emits one count-only packet or splits the init, add, remove and
 * update lists into chunks of at most mInfoCountPerPacket items, one packet per chunk.
 * metadataListToString lays out the chunks, and buildMetadataList with formatItem writes each
 * MetadataList body. Every packet is built in the one shared mStringBuilder, which is cleared
 * before each packet and copied out with toString. On parsing, startElement stores only the
 * MediaLibrary Command attribute.
 */
package com.lenovo.aura.mumd.sdk.mumdmessage;

import android.os.SystemClock;

import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.media.MediaFileInfo;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;
import com.lenovo.aura.mumd.sdk.media.MediaLibraryInfo;
import com.lenovo.aura.mumd.sdk.media.MusicFileInfo;
import com.lenovo.aura.mumd.sdk.media.PhotoFileInfo;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MediaLibraryMessageProcessor implements IMDMIMessageProcessor
{
    /**
     * Used only as the initial capacity of the shared builder; packets are never cut at this size,
     * since the per-packet item count is what bounds them.
     */
    private static final int MAX_PACKET_SIZE = 60 * 1024;

    /**
     * Maximum items per packet for each of the four lists; both the packet counts in pack and the
     * slice offsets in metadataListToString derive from it.
     */
    private int mInfoCountPerPacket = 250;

    private String mPacketEnd = "</MediaLibrary></Transaction>";

    // shared buffer, reset before each packet is built
    private StringBuilder mStringBuilder = new StringBuilder(MAX_PACKET_SIZE);

    private String getPacketStart(String command)
    {
        return String.format("<Transaction Type=\"medialibrary\"><MediaLibrary Command=\"%s\">", command);
    }

    @Override
    public String[] pack(Object content)
    {
        MediaLibraryInfo mediaInfo = (MediaLibraryInfo) content;

        String[] results = null;
        String packetStart = getPacketStart(mediaInfo.getCommand());

        // The metadata-count command is matched case-insensitively and carries only a count, so
        // none of the file lists are read on this path.
        if (mediaInfo.getCommand().equalsIgnoreCase(MediaLibraryInfo.CMD_METADATA_COUNT))
        {
            // create only one packet
            results = new String[1];

            mStringBuilder.delete(0, mStringBuilder.length());

            mStringBuilder.append(packetStart);
            // An empty action makes the list omit its Action attribute, and bShowItems false means
            // the null list is never touched; n here is just the reported count.
            buildMetadataList(mStringBuilder, "", null, 0, mediaInfo.getCount(), false);
            mStringBuilder.append(mPacketEnd);

            results[0] = mStringBuilder.toString();
        }
        else
        {
            // get number of packets for each kind of metadata list
            int nFirstAddPacket = 0;
            int nAddPacket = 0;
            int nRemPacket = 0;
            int nUpdPacket = 0;

            int nFirstAdd = (mediaInfo.getFirstAddedFileInfos() == null) ? 0 : mediaInfo.getFirstAddedFileInfos().size();
            int nAdd = (mediaInfo.getAddedFileInfos() == null) ? 0 : mediaInfo.getAddedFileInfos().size();
            int nRem = (mediaInfo.getRemovedFileInfos() == null) ? 0 : mediaInfo.getRemovedFileInfos().size();
            int nUpd = (mediaInfo.getUpdatedFileInfos() == null) ? 0 : mediaInfo.getUpdatedFileInfos().size();

            // Ceiling division: 600 added items give 600 / 250 = 2, plus 1 for the remainder of
            // 100, so 3 packets. Zero items give 0 packets, which is why a null list is never
            // handed on to be read.
            nFirstAddPacket = nFirstAdd / mInfoCountPerPacket + (nFirstAdd % mInfoCountPerPacket == 0 ? 0 : 1);
            nAddPacket = nAdd / mInfoCountPerPacket + (nAdd % mInfoCountPerPacket == 0 ? 0 : 1);
            nRemPacket = nRem / mInfoCountPerPacket + (nRem % mInfoCountPerPacket == 0 ? 0 : 1);
            nUpdPacket = nUpd / mInfoCountPerPacket + (nUpd % mInfoCountPerPacket == 0 ? 0 : 1);

            Logger.i(this, "packet count: first add " + nFirstAddPacket + ", add " + nAddPacket + ", remove " + nRemPacket + ", update " + nUpdPacket);

            int num = nFirstAddPacket + nAddPacket + nRemPacket + nUpdPacket;

            // When all four lists are empty or null, one packet with an empty MediaLibrary element
            // is still returned, so the caller always gets at least one string.
            if (0 == num)
            {
                // create only one packet
                results = new String[1];
                results[0] = (new StringBuilder(packetStart).append(mPacketEnd)).toString();
            }
            else
            {
                results = new String[num];
                int count = 0;

                // count is the next free slot in results, and each call returns it advanced.
                // Packets therefore appear in the order init, add, remove, update and exactly fill
                // the array sized by num.
                count = metadataListToString(results, count, nFirstAddPacket, mediaInfo.getFirstAddedFileInfos(), "init", packetStart);
                count = metadataListToString(results, count, nAddPacket, mediaInfo.getAddedFileInfos(), "add", packetStart);
                count = metadataListToString(results, count, nRemPacket, mediaInfo.getRemovedFileInfos(), "remove", packetStart);
                metadataListToString(results, count, nUpdPacket, mediaInfo.getUpdatedFileInfos(), "update", packetStart);
            }
        }

        return results;
    }
    
    private int metadataListToString(String[] results, int count, int num, List<MediaFileInfo> metadatas, String action, String packetStart)
    {
        for (int i = 0; i < num; i++)
        {
            mStringBuilder.delete(0, mStringBuilder.length());
            mStringBuilder.append(packetStart);

            // the last packet holds the remaining items
            buildMetadataList(mStringBuilder, action, metadatas, i * mInfoCountPerPacket, i == num - 1 ? (metadatas.size() - i * mInfoCountPerPacket) : mInfoCountPerPacket, true);
            mStringBuilder.append(mPacketEnd);
            // toString copies the builder's contents, so clearing the shared builder for the next
            // packet leaves earlier results intact.
            results[count++] = mStringBuilder.toString();
        }
        return count;
    }

    /**
     * Appends a MetadataList whose Count is n. When bShowItems is set, it also appends list items
     * fromIndex through fromIndex + n - 1, each in CDATA so the angle brackets written by
     * formatItem are not parsed as markup.
     */
    private void buildMetadataList(StringBuilder buffer, String action, List<MediaFileInfo> list, int fromIndex, int n, boolean bShowItems)
    {
        long start = SystemClock.currentThreadTimeMillis();
        if (action.length() > 0)
        {
            buffer.append("<MetadataList Action=\"" + action + "\" Count=\"" + n + "\">");
        }
        else
        {
            buffer.append("<MetadataList  Count=\"" + n + "\">");
        }

        if (bShowItems)
        {
            MediaFileInfo item = null;
            for (int i = fromIndex; i < fromIndex + n; i++)
            {
                item = list.get(i);
                buffer.append("<MetadataItem><![CDATA[");
                formatItem(buffer, item);
                buffer.append("]]></MetadataItem>");
            }
        }
        buffer.append("</MetadataList>");
        // end of build
        Logger.i(this, "buildMetadataList spends " + String.valueOf(SystemClock.currentThreadTimeMillis() - start));
    }

    /**
     * Writes Name<value> pairs, e.g. Type<t>ID<7>Path<p>Length<42>DateModified<d>, then photo or
     * music fields chosen by the item's runtime class. A null item appends nothing, which leaves
     * an empty CDATA section.
     */
    private StringBuilder formatItem(StringBuilder buffer, MediaFileInfo item)
    {
        if (item != null)
        {
            buffer.append("Type<");
            buffer.append(MediaFileManager.mediaTypeToString(item.getMediaType()));
            buffer.append(">ID<");
            buffer.append(item.getID());
            buffer.append(">Path<");
            buffer.append(item.getPath());
            buffer.append(">Length<");
            buffer.append(item.getSize());
            buffer.append(">DateModified<");
            buffer.append(item.getDateModified());
            buffer.append(">");
            if (item instanceof PhotoFileInfo)
            {
                PhotoFileInfo photoInfo = (PhotoFileInfo) item;
                buffer.append("DateTaken<");
                buffer.append(photoInfo.getDateTaken());
                buffer.append(">Orientation<");
                buffer.append(photoInfo.getOrientation());
                buffer.append(">Width<");
                buffer.append(photoInfo.getWidth());
                buffer.append(">Height<");
                buffer.append(photoInfo.getHeight());
                buffer.append(">");
            }
            else if (item instanceof MusicFileInfo)
            {
                MusicFileInfo musicInfo = (MusicFileInfo) item;
                buffer.append("Album<");
                buffer.append(musicInfo.getAlbum());
                buffer.append(">Artist<");
                buffer.append(musicInfo.getArtist());
                buffer.append(">");
            }
        }
        return buffer;
    }

    @Override
    public void startElement(Object content, String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        // Only the exact-case MediaLibrary element is handled, and endElement ignores all element
        // text.
        if (qName.equals("MediaLibrary"))
        {
            MediaLibraryInfo mediaInfo = (MediaLibraryInfo) content;
            mediaInfo.setCommand(attributes.getValue("Command"));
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
