/*
 * Serves files over HTTP GET, with support for a single byte range. doGetInternal cuts the
 * configured streaming prefix off the request URI, decodes the remainder and splits it into a type
 * segment, an ID segment and an absolute file path. It serves that path directly if the file
 * exists and Config.isPublic accepts it. Otherwise it asks MediaFileManager for the file by type
 * and ID, and that file must pass the same two checks. range sets the headers, turns the Range
 * header into inclusive start and end offsets, and copies those bytes in 128 KiB chunks. Any
 * request that is not served ends with 404.
 */
package com.lenovo.aura.mumd.sdk.http;

import android.text.TextUtils;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StreamingServlet extends BaseServlet {
    
    private static final long serialVersionUID = -5844076951548986315L;

    @Override
    protected void doGetInternal(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        String requestUri = request.getRequestURI();
        // Only the text after the first occurrence of the streaming prefix is kept.
        int start = requestUri.indexOf(Config.getInstance().getStreamingServletURI());
        requestUri = requestUri.substring(start + Config.getInstance()
                .getStreamingServletURI().length());
        requestUri = URLDecoder.decode(requestUri);
        
        Logger.i(this, "doGet and uri is " + requestUri);
        
        // These are defaults; range replaces the content type and status when it serves a file.
        response.setCharacterEncoding("utf-8");
        response.setContentType("text/html");
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setStatus(HttpServletResponse.SC_OK);
        
        if (requestUri != null) {
            try {
                // The search starts at 1 to skip the leading slash. For example,
                // "/T/12/sdcard/a.jpg" gives strType "T", strID "12" and path "/sdcard/a.jpg".
                int index = requestUri.indexOf("/", 1);
                if (index != -1) {
                    String strType = requestUri.substring(1, index);
                    int idIndex = requestUri.indexOf("/", index + 1);
                    if (idIndex != -1) {
                        String strID = requestUri.substring(index + 1, idIndex);
                        // The path keeps its leading slash, so it stays absolute.
                        String path = requestUri.substring(idIndex, requestUri.length());
                        
                        File file = new File(path);
                        // The direct path is tried before the ID is parsed, so an ID segment that
                        // is not numeric does not matter when this succeeds.
                        if (file.exists() && Config.getInstance().isPublic(
                                MediaFileManager.stringToMediaType(strType), path)) {
                            range(request, response, file, false);
                            return;
                        }
                        
                        int type = MediaFileManager.stringToMediaType(strType);
                        // A value that is not a number throws, is caught below, and ends in 404.
                        long id = Long.parseLong(strID);
                        
                        // The lookup by ID runs only for a known media type and an ID other than
                        // -1.
                        if (type != MediaFileManager.MEDIA_TYPE_OTHER && id != -1) {
                            path = MediaFileManager.getInstance().queryFile(type, id, false);
                            file = new File(path);
                            if (file.exists() && Config.getInstance().isPublic(type, path)) {
                                range(request, response, file, false);
                                return;
                            }
                        }
                    }
                }
                
            } catch (NumberFormatException e) {
                Logger.w(this, "doGetInternal. failed to parse uri. id is not a Long type.", e);
            }
        }
        
        // Reached on every path that did not return after range, including parse failures.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);        
    }
    
    /**
     * Writes a full (200) or partial (206) response for file, or 416 when the range falls outside
     * it. When doHead is true it writes headers only, but both callers pass false.
     */
    private void range(HttpServletRequest request, HttpServletResponse response, File file,
            boolean doHead) throws ServletException, IOException {
        BufferedInputStream is = null;
        OutputStream os = null;
        long pos_start = 0;
        long pos_end = 0;
        long timestart = System.currentTimeMillis();
        
        // 读取文件的缓冲空间
        final byte[] buffer = new byte[128 * 1024];

        try {
            
            long size = file.length();
                
            // This is the status for a request without a Range header; a Range header later
            // changes it to 206 or 416.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setHeader("Accept-Ranges", "bytes");
            // URLEncoder uses form encoding, so spaces in the name become '+'.
            response.setHeader("Content-Disposition", "attachment;filename="
                    + URLEncoder.encode(file.getName(), "UTF-8"));
            String mimeType = getMimeType(file);
            if (mimeType != null) {
                response.setContentType(mimeType);
            }
            
            String range = request.getHeader("Range");

            if (!TextUtils.isEmpty(range)) {
                Logger.i(this, "range : " + range);
                // Only the first range in a comma-separated list is used. For example,
                // "bytes=0-99, 200-299" becomes "0-99".
                int pos = range.indexOf(",");
                if (pos > 0) {
                    range = range.substring(0, pos);
                    range = range.replaceAll(" ", "");
                    range = range.toLowerCase().replace("bytes=", "");
                } else {
                    range = range.replaceAll(" ", "");
                    range = range.toLowerCase().replace("bytes=", "");
                }

                if (!TextUtils.isEmpty(range)) {
                    // There are three accepted forms: "a-b", "a-" and "-n". A string that matches
                    // none of them leaves both offsets at 0, so byte 0 alone is sent as 206.
                    String expression1 = "^\\d{1,}-\\d{1,}$";
                    String expression2 = "^\\d{1,}-$";
                    String expression3 = "^-\\d{1,}$";
                    Pattern pattern;
                    Matcher matcher;

                    pattern = Pattern.compile(expression1);
                    matcher = pattern.matcher(range);
                    if (matcher.matches()) {
                        String[] tmp = range.split("-");
                        pos_start = Long.parseLong(tmp[0]);
                        pos_end = Long.parseLong(tmp[1]);
                        if (pos_start < 0) {
                            pos_start = 0;
                        }
                        // A reversed range runs to the end instead. For example, "500-100" on a
                        // 1000-byte file gives 500 to 999.
                        if (pos_end < pos_start) {
                            pos_end = size - 1;
                        }
                    }

                    pattern = Pattern.compile(expression2);
                    matcher = pattern.matcher(range);
                    // An open-ended range such as "100-" on a 1000-byte file gives 100 to 999.
                    if (matcher.matches()) {
                        pos_start = Long.parseLong(range
                                .replace("-", ""));
                        pos_end = size - 1;
                        if (pos_start < 0) {
                            pos_start = 0;
                        }
                    }

                    pattern = Pattern.compile(expression3);
                    matcher = pattern.matcher(range);
                    if (matcher.matches()) {
                        // suffix range: pos_end holds the number of trailing bytes here
                        pos_end = Long.parseLong(range
                                .replace("-", ""));

                        // For example, "-200" on a 1000-byte file gives pos_start 800 and pos_end
                        // 999.
                        if (pos_end < 1) {
                            pos_end = size - 1;
                        }
                        pos_start = size - pos_end;
                        // A suffix longer than the file is clamped to the whole file. For example,
                        // "-5000" on 1000 bytes gives 0 to 999.
                        if (pos_start < 0) {
                            pos_start = 0;
                        }
                        pos_end = size - 1;
                    }
                }

                // An end past the last byte is rejected, not clamped: "0-5000" on a 1000-byte file
                // gets 416 with no body. For an empty file size - 1 is -1, so every range fails.
                if (pos_start > size - 1 || pos_end > size - 1) {
                    response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                } 
                
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            } else {
                // Without a Range header the whole file is sent; for an empty file this yields a
                // content length of 0.
                pos_start = 0;
                pos_end = size - 1;
            }

            // Offsets are inclusive, so 100 to 199 means 100 bytes.
            long content_length = pos_end - pos_start + 1;
            response.setHeader("Content-Length", String.valueOf(content_length));
            
            is = new BufferedInputStream(new FileInputStream(file));
            
            // The Content-Range header is set on full responses as well as partial ones.
            StringBuffer sbRange = new StringBuffer(" bytes ");
            sbRange.append(String.valueOf(pos_start));
            sbRange.append("-");
            sbRange.append(String.valueOf(pos_end));
            sbRange.append("/");
            sbRange.append(String.valueOf(size));
            String contentRange = sbRange.toString();
            response.setHeader("Content-Range", contentRange);
            
            Logger.i(this, "Content-Range=" + contentRange);

            // Skipping moves the stream to the first requested byte before copying starts.
            if (pos_start > 0) {
                is.skip(pos_start);
            }

            if (!doHead) {
                long read = 0;
                long readtimestart;
                int n;

                os = response.getOutputStream();
                
                // Copies until exactly content_length bytes have been counted.
                while (read < content_length) {
                    readtimestart = System.currentTimeMillis();
                    n = is.read(buffer);
                    if (n > 0) {
                        read = read + n;
                        // Trims the final chunk so nothing past pos_end is written. For example,
                        // with 100 bytes wanted and 131072 read, n becomes 100.
                        if (read > content_length) {
                            n -= read - content_length;
                        }
                        Logger.d(this, "Only Read size: " + n + " time use: " +
                                (System.currentTimeMillis() - readtimestart));
                        os.write(buffer, 0, n);
                        os.flush();
                        Logger.d(this, "Total Size: " + read + " Read size: " + n + " time use: " +
                                (System.currentTimeMillis() - readtimestart));
                    } else if (n < 0) {
                        // End of file stops the copy even if fewer bytes were sent than declared.
                        break;
                    }
                }
            }
            
            Logger.d(this, "Range end " + (System.currentTimeMillis() - timestart));
            
        } catch (Exception e) {
            // Any failure is only logged, and the status and headers already set stay as they are.
            Logger.e(this, "range Exception is ", e);
        } finally {
            // Both streams are closed here, whether the copy finished or failed.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }
    
}
