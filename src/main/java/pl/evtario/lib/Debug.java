/*
 * Sends log output through android.util.Log at levels chosen by MODE, tagging each line with the
 * short class name of the caller. MODE starts at DEBUG_MORE, and static setup drops it to NONE
 * when the app's debug boolean resource is false. Only at DEBUG_MORE is an in-memory log loaded
 * from a file on external storage, appended to by warnings and written back after a delay. The
 * buffer can be sent through a share intent, and a memory report is logged as a warning.
 */
package pl.evtario.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.gov.tornetix.R;
import pl.gov.tornetix.TheApplication;

public class Debug {
	/**
	 * Higher values log more: a message prints when MODE is at least its level, while error prints
	 * regardless.
	 */
	public static final int INFO = 2;
	public static final int NONE = 1;
	public static final int WARNING = 3;
	public static final int DEBUG = 4;
	public static final int DEBUG_MORE = 5;
	private static int MODE = DEBUG_MORE;
	private static EasyTask writeTask;
	
	static {
		// This static block runs before the log-loading block below, so MODE is already settled
		// when that block checks it.
		if(!TheApplication.getApplication().getResources().getBoolean(R.bool.debug))
			MODE = NONE;
	}
	
	public static enum ImagesConnectionMode {
		NORMAL,
		PROXY
	}
	
	public static enum DebugConnectionMode {
		ONLINE,
		OFFLINE
	}
	
	/**Connection mode for images. */
	public static final ImagesConnectionMode IMAGES_CONNECTION_MODE = ImagesConnectionMode.NORMAL;
	
	/** Offline/online mode for application. */
	public static final DebugConnectionMode CURRENT_CONNECTION_MODE = DebugConnectionMode.ONLINE;




	public static final String LOG_FILE = Environment.getExternalStorageDirectory().getPath()+"/granica_log.txt"; 
	private static StringBuffer log;

	static {
		if (MODE >= DEBUG_MORE) {
			// If no usable data comes back, the exception path starts with an empty buffer.
			byte[] data = FileReader.read(LOG_FILE);
			try {
				log = new StringBuffer(new String(data, "UTF-8"));
			} catch (Throwable e) {
				e.printStackTrace();
				log = new StringBuffer();
			}
		}
	}

	
	public static void debugMore(String text) {
		 if (MODE >= DEBUG_MORE) {
	            // Frame 3 is taken as the caller. For example, class a.b.Foo$Bar logs with the tag
	            // Foo.Bar.
	            String str = Thread.currentThread().getStackTrace()[3].getClassName();
	            Log.v(str.substring(str.lastIndexOf('.') + 1, str.length()).replace('$', '.'), text);
	        }
	}
	
	public static void debug(String text) {
        if (MODE >= DEBUG) {
            String str = Thread.currentThread().getStackTrace()[3].getClassName();
            Log.d(str.substring(str.lastIndexOf('.') + 1, str.length()).replace('$', '.'), text);
        }
    }
	
	public static void warn(String text) {
        if (MODE >= WARNING) {
            String str = Thread.currentThread().getStackTrace()[3].getClassName();
            Log.w(str.substring(str.lastIndexOf('.') + 1, str.length()).replace('$', '.'), text);

            if (MODE >= DEBUG_MORE) {
            	log.append(new SimpleDateFormat("MM-dd kk:mm:ss: ", Locale.getDefault()).format(new java.util.Date()));
            	log.append(text);
            	log.append("\n");
            	
            	// Past 1,048,576 characters, the oldest 102,400 are dropped.
            	if (log.length() > 1024 * 1024)
            		log.delete(0, 1024 * 100); // czesc logow
            	writeLogToFile();
            }
        }
    }
	
	/**
	 * At most one pending write. Warnings within 2.5 s go into one file write, and writeTask is
	 * cleared under the lock so a later warning schedules a new one.
	 */
	private static void writeLogToFile() {
		
		synchronized (log) {
			if (writeTask != null)
				return;
			
			writeTask = new EasyTask(){

				
				@Override
				protected Void doInBackground(Void... params) {
					Utils.sleep(2500);
					
					synchronized (log) {
						FileWriter fw = null;
				        try
				        {
				            // Rewrites the whole file with the full buffer rather than appending
				            // to it.
				            fw = new FileWriter(LOG_FILE);
				            fw.write(log.toString());
				        }
				        catch (Exception e) {} 
				        finally 
				        {
				        	if (fw != null) {
				        		try {
				        			fw.close();
				        		} catch (Exception e) {}
				        	}
				        }
				        
				        writeTask = null;
					}
					return null;
				}};
			writeTask.setPriority(Thread.MIN_PRIORITY);
			writeTask.safeExecute();
		}
	}
	
	public static void info(String text) {
        if (MODE >= INFO) {
            String str = Thread.currentThread().getStackTrace()[3].getClassName();
            Log.i(str.substring(str.lastIndexOf('.') + 1, str.length()).replace('$', '.'), text);
        }
    }
	
	public static void error(String text) {
            // Logs at every MODE, NONE included.
            String str = Thread.currentThread().getStackTrace()[3].getClassName();
            Log.e(str.substring(str.lastIndexOf('.') + 1, str.length()).replace('$', '.'), text);
    }

	/**
	 * Prints exception (takes care about MODE by itself)
	 */
	public static void noticeException(Throwable e) {
		error(e.toString());
		if (MODE >= DEBUG)
			e.printStackTrace();
	}
	
	public static int getMode() {
		return MODE;
	}
	
	/**
	 * Example: free 3.2, total 20 and max 64 MiB give the Java heap figures 3.2 / 20.0 / 64.0 -
	 * 44.0. The native part shows free, used and heap size, and the last figure is maxAvail + free
	 * minus the native heap size. Returns false in both paths.
	 */
	public static boolean dumpMemoryUsage(Context c) {
		try {
			Runtime runtime = Runtime.getRuntime();
			long mb = 1024 * 1024;
			
			float free = runtime.freeMemory() / (float)mb;
			float avail = runtime.totalMemory() / (float)mb;
			float max = runtime.maxMemory() / (float)mb;
			float maxAvail = max - avail;
			
			float usedNative = android.os.Debug.getNativeHeapAllocatedSize() / (float)mb;
			float availNative = android.os.Debug.getNativeHeapSize() / (float)mb;
						
			warn(String.format("Memory usage: %.1f / %.1f / %.1f - %.1f === %.1f / %.1f / %.1f - %.1f", 
					free, avail, max, maxAvail, 
					availNative - usedNative, usedNative, availNative, maxAvail + free - availNative));
			
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return false;
	}
	
	public static void sendLogsToMail(Activity act) {
		// Does nothing unless the file log exists, which needs MODE DEBUG_MORE.
		if (log != null) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Mobilna Granica LOG");
			sendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@example.com"});
			act.startActivity(sendIntent);
		}
	}
	
}
