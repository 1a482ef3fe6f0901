/*
 * Serves files over POST. The request body is an XML element whose ID, Type and IsThumbnail
 * attributes and text content name a media item and its path. The handler parses it, rejects
 * unknown types with 404, and answers 401 for an existing file outside the allowed locations. It
 * then resolves a local path: the given path or a MediaFileManager lookup by id for full files,
 * and a stored thumbnail or one rendered into the thumbnail folder for thumbnails. The chosen file
 * is streamed back with one-minute caching headers, and every other failure ends as 404.
 */
package com.lenovo.aura.mumd.sdk.http;

import android.graphics.Bitmap;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;
import com.lenovo.aura.mumd.sdk.media.MediaHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jetty.util.IO;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileTransferServlet extends BaseServlet {
	private static final long serialVersionUID = 2000924481160000977L;

	/**
	 * GET produces no content; only POST serves files.
	 */
	@Override
	protected void doGetInternal(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {	
	}
	
	@Override
	protected void doPostInternal(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String newUrl = req.getRequestURI();
		
		// Takes the part of the URI after the servlet prefix and its slash; everything this
		// handler uses comes from the body instead.
		String part = newUrl.substring(Config.getInstance().getDownloadServletURI()
				.length() + 1);
		URLDecoder.decode(part);

		resp.setCharacterEncoding("utf-8");
		resp.setContentType("text/html");
		resp.setHeader("Access-Control-Allow-Origin", "*");
		resp.setStatus(HttpServletResponse.SC_OK);
		String path = null;
		String artworkPath = null;
		Boolean isThumbnail = null;
		int type = -1;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// The parser does not expand entity references and, where the feature is supported,
			// rejects any DOCTYPE in the body.
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the platform parser does not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(req.getInputStream());
			Element root = dom.getDocumentElement();
			// A missing ID attribute yields an empty string, and the resulting
			// NumberFormatException is caught below and answered with 404.
			long id = Long.valueOf(root.getAttribute("ID"));
			String strType = root.getAttribute("Type");
			isThumbnail = Boolean.valueOf(root.getAttribute("IsThumbnail"));
			// The root's first child holds the path, which the downloader sends as CDATA.
			artworkPath = root.getFirstChild().getNodeValue();

			Logger.i(this, "doPostInternal. id=" + id + ",isThumbnail=" + isThumbnail + ",artwork path=" + artworkPath);
			type = MediaFileManager.stringToMediaType(strType);
			if (type == MediaFileManager.MEDIA_TYPE_OTHER) {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// face scan and merge photos (MEDIA_TYPE_FUN) are served from the app's photo folder only
			if(type == MediaFileManager.MEDIA_TYPE_FUN ? !Config.getInstance().getPhotoPath().equals(new File(artworkPath).getParent())
					: !Config.getInstance().isPublic(type, artworkPath)){
				File file = new File(artworkPath);
				if(file.exists() && file.isFile()){
					resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					Logger.i(this, "unauthorized");
					return;
				}
			}

			// For a full file, an existing path wins; otherwise the id is looked up, and an id of
			// -1 means there is none.
			if (!isThumbnail) {
				File file = new File(artworkPath);
				if (file.exists()) {
					path = artworkPath;
				} else if (id != -1) {
					path = MediaFileManager.getInstance().queryFile(type, id,
							isThumbnail);
				}
			} else {
				if (id != -1) {
					Logger.i(this, "begin query file");
					path = MediaFileManager.getInstance().queryFile(type, id,
							isThumbnail);
					Logger.i(this, "end query file");
				} else if (artworkPath != null && !artworkPath.isEmpty()) {
					Logger.i(this, "begin getThumbnailFromFile");
					Bitmap bmp = MediaHelper.getThumbnailFromFile(type,
							artworkPath);
					if (bmp != null) {
						Random rand = new Random();
						path = Config.getInstance().getThumbnailPath()
								+ "/" + Math.abs(rand.nextInt()) + ".jpg";
						if (!MediaHelper.compressBMPToFile(bmp, path)) {
							path = null;
						}
					}
					Logger.i(this, "end getThumbnailFromFile");
				}
			}

		} catch (Exception e) {
			Logger.w(this, "failed to parse XML", e);
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// A photo thumbnail that could not be resolved falls back to the original photo; any other
		// unresolved request gets 404.
		if (path == null || path.length() == 0) {
			if (artworkPath != null && artworkPath.length() > 0
					&& type == MediaFileManager.MEDIA_TYPE_PHOTO
					&& isThumbnail) {
				path = artworkPath;
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}

		Logger.i(this, "before transfer file");
		File file = new File(path);
		if (file.exists()) {
			InputStream inputStream = null;
			try {
				String mime = getMimeType(file);
				Date date = new Date();
				// Last-Modified is the current time and Expires is one minute later, matching
				// max-age=60.
				resp.setDateHeader("Last-Modified", date.getTime());
				resp.setDateHeader("Expires", date.getTime() + 60 * 1000);
				resp.setHeader("Cache-Control", "public");
				resp.addHeader("Cache-Control", "max-age=" + 60);
				resp.setHeader("Pragma", "Pragma");
				resp.setContentType(mime);
				resp.setHeader("Connection", "keep-alive");
				resp.setStatus(HttpServletResponse.SC_OK);
				long fileSize = file.length(); 
				// An empty file is answered with 404 and no Content-Length, and the copy below
				// then sends nothing.
				if(fileSize > 0) {
					resp.setHeader("Content-Length", String.valueOf(fileSize));
				}else{
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
					Logger.i(this, file + " file length is 0.");
				}
				inputStream = new FileInputStream(file);
				OutputStream out = resp.getOutputStream();
				IO.copy(inputStream, out);
				Logger.i(this, "doPostInternal. " + path + " is transferred. length=" + fileSize);
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		} else {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			Logger.i(this, file + " not found");
		}
	}
}
