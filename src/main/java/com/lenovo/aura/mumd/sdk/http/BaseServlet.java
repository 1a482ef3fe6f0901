/*
 * Base class for the app's HTTP servlets. init pulls a ContentResolver, an Android Context and an
 * HTTPServer from servlet-context attributes. Each of doHead, doGet, doPost and doDelete first
 * checks the caller's address with isPermitted, then hands off to a matching do*Internal hook that
 * subclasses override; the default hooks answer 501. The wrappers log a ServletException or
 * IOException and rethrow it, while any other exception is logged and turned into a 500. The
 * remaining helpers are shared tools for subclasses: JSON error bodies, flattening request
 * parameters, UTC timestamp conversion, export file paths on external storage, free-space checks
 * and HTTP Range parsing.
 */
package com.lenovo.aura.mumd.sdk.http;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.media.MediaHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

class BaseServlet extends HttpServlet {
    static final String DEFAULT_DIR = "/Aura/";
    static final String DEFAULT_EXPORT = "/.export/";
    private static final long serialVersionUID = 1L;
    protected static final String SUCCESS = "success";
    protected static final String ERROR_CODE = "error_code";
    protected static final String ERROR = "error";
    protected static final String SELF_PACKAGE_NAME = "com.lenovo.aura.mdmi";
    protected static final String TOTAL = "total";
    protected static final String THISNUM = "thisnum";
    protected static final String DATA = "data";
    protected static final long MAX_UPLOAD_SIZE = 9999999999999L;
    /**
     * The pattern ends in a literal Z, so it only reads as UTC because both converters below set
     * the formatter's zone to GMT.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    protected static final String INVALID_PARAMETER = "invalid parameter";
    protected static final int MAX_IDS_IN_SQL = 499;
    protected static final String TEMP_DIR = "/tmp/";
    /**
     * These shared collaborators are filled once in init from servlet-context attributes and stay
     * null until init runs, so subclasses cannot rely on them in constructors.
     */
    protected ContentResolver resolver;
    protected Context context;
    protected HTTPServer mServer;

    /**
     * Thresholds for isSpaceAvailable: a request above MEDIUM_SIZE (10 MiB) must leave
     * MAX_REMAIN_SPACE (20 MiB) spare, and any smaller request must leave MIN_REMAIN_SPACE (5
     * MiB).
     */
    static final long MEDIUM_SIZE = 10 * 1024 * 1024;
    static final long MIN_REMAIN_SPACE = 5 * 1024 * 1024;
    static final long MAX_REMAIN_SPACE = 20 * 1024 * 1024;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Each attribute is read only if its field is still null, so a value already set on the
        // instance is kept.
        if (null == resolver) {
            resolver = (ContentResolver) getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
        }
        if (null == context) {
            context = (Context) getServletContext().getAttribute("org.mortbay.ijetty.context");
        }
        if (null == mServer) {
            mServer = (HTTPServer) getServletContext().getAttribute("Server");
        }
    }
    
    /**
     * Unlike the other verbs this wrapper is not final. It logs the URI and query string before
     * calling doHeadInternal.
     */
    @Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp)
    		throws ServletException, IOException {
    	try {
	    	if (!isPermitted(req)) {
	    		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	    	} else {
	    		Logger.i(this, "doHead: URL = " + req.getRequestURI() + ", QS = " + req.getQueryString());
	    		doHeadInternal(req, resp);
	    	}
    	} catch (ServletException se) {
    		Logger.w(this, "ServletException occured: ", se);
    		throw se;
    	} catch (IOException ioe) {
    		Logger.w(this, "IOException occured: ", ioe);
    		throw ioe;
    	} catch (Exception e) {
    		Logger.e(this, "Uncaught Exception occured: ", e);
    		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }
    
    /**
     * This method is final so subclasses cannot bypass the address check; they implement
     * doGetInternal instead. Header names are written to standard output before the check runs.
     */
    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    	try {
	    	Enumeration<?> headerNames = req.getHeaderNames();
	        String paramName;
	
	        while (headerNames.hasMoreElements()) {
	           paramName = (String) headerNames.nextElement();
	           System.out.println(paramName);
	        }
	    	// A rejected caller gets 401 and the hook never runs.
	    	if (!isPermitted(req)) {
	    		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	    		return;
	    	}
	    	doGetInternal(req, resp);
    	} catch (ServletException se) {
    		Logger.w(this, "ServletException occured: ", se);
    		throw se;
    	} catch (IOException ioe) {
    		Logger.w(this, "IOException occured: ", ioe);
    		throw ioe;
    	} catch (Exception e) {
    		// Anything other than a ServletException or IOException is logged as an error and
    		// answered with 500 instead of propagating to the container.
    		Logger.e(this, "Uncaught Exception occured: ", e);
    		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }
    
    /**
     * Uses the same guard and exception mapping as doGet, but logs nothing about the request
     * before calling doPostInternal.
     */
    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
	    	if (!isPermitted(req)) {
	    		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	    	} else {
	    		doPostInternal(req, resp);
	    	}
    	} catch (ServletException se) {
    		Logger.w(this, "ServletException occured: ", se);
    		throw se;
    	} catch (IOException ioe) {
    		Logger.w(this, "IOException occured: ", ioe);
    		throw ioe;
    	} catch (Exception e) {
    		Logger.e(this, "Uncaught Exception occured: ", e);
    		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }
    
    /**
     * Logs the URI and query string as doHead does, then delegates to doDeleteInternal under the
     * same guard.
     */
    @Override
    protected final void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	try {
	        if (!isPermitted(req)) {
	    		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	    	} else {
	    		Logger.i(this, "doDelete: URL = " + req.getRequestURI() + ", QS = " + req.getQueryString());
	    		doDeleteInternal(req, resp);
	    	}
    	} catch (ServletException se) {
    		Logger.w(this, "ServletException occured: ", se);
    		throw se;
    	} catch (IOException ioe) {
    		Logger.w(this, "IOException occured: ", ioe);
    		throw ioe;
    	} catch (Exception e) {
    		Logger.e(this, "Uncaught Exception occured: ", e);
    		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }

    /**
     * Looks the type up from the file path through MediaHelper, logs it and returns its mimeType
     * field.
     */
    protected String getMimeType(File f) {
        String attr = MediaHelper.getFileType(f.getPath()).mimeType;
        Logger.d(this, f.getName() + " MIME type is " + attr);
        return attr;
    }
    
    /**
     * Builds the body subclasses send on failure. For example, doGenerateErr(404, "not found")
     * gives {"success":0,"error_code":404,"error":"not found"}, with key order left to JSONObject.
     * A JSONException is only logged, so the string holds whatever keys were added before it.
     */
    protected String doGenerateErr(int code,String error) {

        JSONObject errorJson = new JSONObject();

        try {
            errorJson.put(SUCCESS, 0);
            errorJson.put(ERROR_CODE, code);
            errorJson.put(ERROR, error);
        } catch (JSONException e) {
            Logger.d(this, e.toString());
        }

        return errorJson.toString();
    }


    /**
     * Flattens the request's parameter map into returnMap and overwrites any existing key. A null
     * value becomes an empty string, and a value that is not a String array uses toString.
     */
    protected void getParameterMap(HttpServletRequest request, Map<String, String> returnMap) {
        Map<?, ?> properties = request.getParameterMap();
        Iterator<?> entries = properties.entrySet().iterator();
        Map.Entry<?, ?> entry;
        String name = "";
        String value = "";

        while (entries.hasNext()) {
            entry = (Map.Entry<?, ?>) entries.next();
            name = (String) entry.getKey();

            Object valueObj = entry.getValue();

            if (null == valueObj) {
                value = "";
            } else if (valueObj instanceof String[]) {
                String[] values = (String[]) valueObj;

                // join all values with commas
                value = "";
                for (int i = 0; i < values.length; i++) {
                    value = value + values[i] + ",";
                }

                // Drops the trailing comma, so a=1&a=2 becomes "1,2"; an empty array leaves the
                // empty string as it is.
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                }
            } else {
                value = valueObj.toString();
            }
            returnMap.put(name, value);
            Logger.d(this, name + "," + value);

        }
    }
    
	//将millis转换成utc格式时间
	protected  String millisToUTCDate(Long millis) {
		// Null in gives null out. Otherwise the formatter runs in GMT, so the trailing literal Z
		// matches the zone actually used.
		if (millis == null) {
			return null;
		}
		Date date = new Date(millis);
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT,Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(date);
	}

	/**
	 * Inverse of millisToUTCDate: it parses the string in GMT and returns epoch milliseconds, and
	 * a null string gives null.
	 */
	protected  Long UTCDateTomillis(String datestr) {
		if (datestr == null) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT,Locale.getDefault()); // 设置要读取的时间字符串格式
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
	    Date date;
		try {
			date = df.parse(datestr); 
			
	        // Passing the Date through a Calendar in the default zone leaves its epoch value
	        // unchanged, so the result is the parsed instant.
	        Calendar cal = new GregorianCalendar(TimeZone.getDefault());         
	        cal.setTime(date); 	             
			return  cal.getTime().getTime();
		} catch (ParseException e) {
			// A string that does not match DATE_FORMAT is not reported to the caller; the stack
			// trace is printed and the current time is returned instead.
			e.printStackTrace();
			return System.currentTimeMillis();
		}         

	}
	
	/**
	 * The default hooks answer 501 Not Implemented, so subclasses override only the verbs they
	 * serve. A hook runs only after isPermitted has passed.
	 */
	protected void doHeadInternal(HttpServletRequest req, HttpServletResponse resp)
    		throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
	
	protected void doGetInternal(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    protected void doPostInternal(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }

    protected void doDeleteInternal(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
    
    private boolean isPermitted(HttpServletRequest req) {
    	String localAddr = req.getLocalAddr();
    	if ("127.0.0.1".equalsIgnoreCase(localAddr)) {
    		return true;
    	} else {
    		// only the table, at .1 of the phone's own network, may fetch files
    		return req.getRemoteAddr().equals(localAddr.substring(0, localAddr.lastIndexOf('.') + 1) + "1");
    	}
    }
    
    /**
     * Creates the Aura folder and then its .export subfolder on external storage, one level at a
     * time, because mkdir does not create parents. It returns that folder's path followed by the
     * current millisecond and ext, so ".zip" ends the path in <millis>.zip; the file itself is not
     * created. Two calls in the same millisecond with the same ext return the same path.
     */
    protected String makeExportFilePath(String ext) {
        String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath() + DEFAULT_DIR;
        File filetmp = new File(sdpath);

        if (!filetmp.exists()) {
            filetmp.mkdir();
        }
        sdpath = sdpath + DEFAULT_EXPORT;
        filetmp = new File(sdpath);

        if (!filetmp.exists()) {
            filetmp.mkdir();
        }
        String path = sdpath + System.currentTimeMillis() + ext;

        return path;
    }
    
    /**
     * Returns true only when external storage is mounted and free bytes strictly exceed the
     * request plus a margin. For example, a 15 MiB request needs more than 35 MiB free and a 4 MiB
     * request more than 9 MiB. Unmounted storage always gives false.
     */
    boolean isSpaceAvailable(long requestSize) {
		boolean isAvailable = false;
		String state = Environment.getExternalStorageState();
		boolean isExternalMounted = Environment.MEDIA_MOUNTED.equals(state);
		if (isExternalMounted) {
		    String externalPath = Environment.getExternalStorageDirectory().getPath();
		    if (externalPath != null) {
		    	long totalSize = 0;
		    	if (requestSize > MEDIUM_SIZE)	{
		    		totalSize = requestSize + MAX_REMAIN_SPACE;
		    	} else {
		    		totalSize = requestSize + MIN_REMAIN_SPACE;
		    	}
		    	
	            StatFs status = new StatFs(externalPath);
	            long blockSize = status.getBlockSize();
	            long blocks = status.getAvailableBlocks();
	            // Free space is available blocks times block size, multiplied in long.
	            long size = blocks * blockSize;

	            if (totalSize < size) {
	            	isAvailable = true;
	            }
	        }
		}
		return isAvailable;
	}
    
    
    /**
     * Parses a Range header against fileSize and returns size, start, end and pushSize in a map.
     * With no header the whole file is described: start 0, end fileSize, size fileSize, pushSize
     * -1.
     */
    protected Map<String, Long> calculateContentRange(String rangeHeader, long fileSize) {
    	long size, start, end, pushSize;
    	size = fileSize;
        start = 0;
        end = fileSize;
        pushSize = -1;

        if (!TextUtils.isEmpty(rangeHeader)) {
            // e.g. bytes=888- or bytes=888-999
        	
            String headerRange = rangeHeader.trim();
            String[] bounds = headerRange.substring(headerRange.indexOf("=") + 1)
                                         .trim()
                                         .split("-");

            // The suffix form bytes=-100 on a 1000-byte file gives start 900, end 1000 and size
            // 100. The explicit form bytes=888-999 clamps end to fileSize-1 and sets both pushSize
            // and size to end-start+1, here 112. end is inclusive only in this explicit branch,
            // and only this branch sets pushSize to something other than -1.
            if (bounds.length == 2) {
                if (bounds[0].length() == 0) {
                    start = fileSize - Long.valueOf(bounds[1].trim());
                    end = fileSize;
                    size = end - start;
                } else {
                    start = Long.valueOf(bounds[0].trim());
                    end = Long.valueOf(bounds[1].trim());
                    
                    if (end > size - 1) {
                        end = size - 1;
                    }
                    pushSize = end - start + 1;
                    size = pushSize;
                }
            } else {
                // split drops the trailing empty string, so bytes=888- arrives here as one
                // element: start is 888, end is fileSize, size is fileSize-888 and pushSize stays
                // -1.
                start = Long.valueOf(bounds[0].trim());
                end = fileSize;
                size = size - start;
            }
        }
        Map<String, Long> contentRange = new HashMap<String, Long>();
        contentRange.put("size", size);
        contentRange.put("start", start);
        contentRange.put("end", end);
        contentRange.put("pushSize", pushSize);
        return contentRange;
    }
}
