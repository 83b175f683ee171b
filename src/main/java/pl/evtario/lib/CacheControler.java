/*
 * Stores downloaded bytes as files under an app cache directory, in three areas: a size-limited
 * area at the base, a per-session subdirectory and a permanent subdirectory. initialize must run
 * before cacheFile is used for limited modes. It clears the old session area, rebuilds the
 * in-memory list of cached files and their total size from SharedPreferences, and deletes files on
 * disk that the list does not know. cacheFile evicts the oldest entries to keep the counted total
 * under 5 MiB, writes the file and starts a background save of the list. Lookups only check
 * whether a file exists on disk.
 */
package pl.evtario.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;

public class CacheControler {
	
	private static final boolean DEBUG = false;
	
	private Context context;
	/**
	 * Sum of the sizes in cashedFilesList, kept in step by cacheFile, removeFileFromCache and
	 * loadState.
	 */
	private long totalCacheSize;
	/**
	 * Cached files in insertion order as (path, byte size), so index 0 is the oldest and is
	 * evicted first. It is null until initialize calls loadState, and it holds base and session
	 * files but not permanent ones.
	 */
	private Vector<Pair<String, Integer>> cashedFilesList = null;
	private String baseCasheDirPath = "/cache/SportPL/.cache/";
	private boolean cacheDisabled = false;
	/**
	 * Kept in memory only, so ids last only as long as this object.
	 */
	private HashMap<String, String> urlToIdTable = new HashMap<>();
	private static final String PERMANENT_DIRECTORY = "_permanent/";
	private static final String PER_SESSION_DIRECTORY = "_session/";

	
	/**
	 * 5 MiB is 5,242,880 bytes, compared against totalCacheSize plus the size of the incoming
	 * file.
	 */
	private static final long MAX_CACHE_SIZE = 1024 * 1024  * 5; 
	
	public CacheControler(Context context) {
		this.context = context;
		
		// Without mounted external storage the cache is disabled and a relative path is kept, so
		// the path helpers still return strings but cacheFile stores nothing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			baseCasheDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/.cache/";
		}
		else {
			cacheDisabled = true;
			baseCasheDirPath = "/Android/data/" + context.getPackageName() + "/.cache/";
		}
		
	}
	
	public synchronized void initialize() {
		if(!new File(baseCasheDirPath).exists()){
			new File(baseCasheDirPath).mkdirs();
		}
		// Order matters here: the previous session directory is moved aside before loadState scans
		// the base directory for files the saved list does not know.
		cleanSessionCacheFiles();
		loadState();
	}
	
	
	/**
	 * MODE_NO_CACHE and a disabled cache store nothing. MODE_PERMANENT skips size accounting.
	 * Write errors are swallowed and the partly written file is deleted, so the file is simply
	 * not cached.
	 */
	public synchronized void cacheFile(String url, byte[] bytarr, FileDownloader.CacheMode cacheMode) throws IOException {
		if (cacheDisabled)
			return;
		if (cacheMode == FileDownloader.CacheMode.MODE_NO_CACHE)
			return;
		
		if (cacheMode == FileDownloader.CacheMode.MODE_PERMANENT) {
			storePermanentFile(url, bytarr);
			return;
		}
		
		//removing files if we got no space
		while (cashedFilesList.size() > 0	&&	totalCacheSize + bytarr.length > MAX_CACHE_SIZE) {
			try {
				new File(cashedFilesList.firstElement().getLeft()).delete();
			}
			catch (Throwable t) {
			}
			
			totalCacheSize = totalCacheSize - (long)cashedFilesList.firstElement().getRight();
			cashedFilesList.removeElementAt(0);
		}
		
		//creating path
		String path = getFilePathFromName(url, cacheMode);
		createPathIfNotExists(path);
		
		//cheking if ain't stored already
		removeFileFromCache(url, cacheMode);

		File f = new File(path);
		try {
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(bytarr);
				fos.flush();
			}
		
			// Accounting happens only after a complete write, so on failure the counters stay as
			// they were.
			cashedFilesList.add(new Pair<String, Integer>(path, bytarr.length));
			totalCacheSize += bytarr.length;
		}
		catch (Throwable t) {
			f.delete();
		}
		// Also runs when the write failed, so evictions already made are persisted.
		requestSaveState();
	}
	
	/**
	 * Creates the parent directories of path, retrying mkdirs up to 101 times while the parent is
	 * still missing. The loop also ends as soon as the parent exists, even if it was made
	 * elsewhere. Errors, such as a path with no parent, are only printed.
	 */
	private void createPathIfNotExists(String path) 
	{
		try {
			File dir = new File(path);
			
			//create parent directories
			if(!dir.getParentFile().exists()){				
				int ri = 0;
				while(!dir.getParentFile().exists()){
					if(dir.getParentFile().mkdirs())
						break;
					
					if(ri++ >= 100)
						break;
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Use ONLY for permanent files
	 * @param url
	 * @param baos
	 */
	public void storePermanentFile(String url, ByteArrayOutputStream baos) throws IOException {
		storePermanentFile(url, baos.toByteArray());
	}

	/**
	 * Use ONLY for permanent files
	 * @param url
	 * @param barr
	 * @throws IOException
	 */
	public void storePermanentFile(String url, byte[] barr) throws IOException {						
		// The url is used as a relative path under the permanent area. No list entry or size is
		// recorded, and the write happens even when the cache is disabled.
		String fullPath = baseCasheDirPath + PERMANENT_DIRECTORY + url;
		createPathIfNotExists(fullPath);
			
		File f = new File(fullPath);
		f.createNewFile();
			
		try (FileOutputStream fos = new FileOutputStream(fullPath)) {
			fos.write(barr);
			fos.flush();
		}
	}
	
	/**
	 * Existence on disk is the only test, and the list is not consulted, so permanent files count
	 * too.
	 */
	public synchronized boolean isFileCached(String path, FileDownloader.CacheMode cacheMode) {
		String filepath = getFilePathFromName(path, cacheMode);
		return new File(filepath).exists();
	}
	
	/**
	 * Returns null when no file exists for this URL and mode; otherwise returns whatever
	 * FileReader.read gives for the mapped path.
	 */
	public byte[] loadFileFromCache(String path, FileDownloader.CacheMode cacheMode) {
		if (!isFileCached(path, cacheMode)) return null;
		
		return FileReader.read(getFilePathFromName(path, cacheMode));
	}
	
	/**
	 * Maps a name to a disk path: session mode adds _session/, permanent mode adds _permanent/,
	 * and any other mode, null included, uses the base directory. For example, MODE_CACHE with
	 * a/b.png gives the base path followed by a/b.png.
	 */
	public String getFilePathFromName(String url, FileDownloader.CacheMode cacheMode){
		if (cacheMode == FileDownloader.CacheMode.MODE_CACHE_PER_SESSION) {
			return baseCasheDirPath + PER_SESSION_DIRECTORY + url;
		}
		else if (cacheMode == FileDownloader.CacheMode.MODE_PERMANENT){
			return baseCasheDirPath + PERMANENT_DIRECTORY + url;
		}
		return baseCasheDirPath + url;
	}
	
	/**
	 * Uses MODE_CACHE, so session and permanent copies of the URL are left alone.
	 */
	public void removeFileFromCache(String url) {
		removeFileFromCache(url, FileDownloader.CacheMode.MODE_CACHE);
	}
	
	public void removeFileFromCache(String url, FileDownloader.CacheMode cacheMode) {
		// Nothing happens unless the file exists on disk. Then the file is deleted, and its first
		// matching list entry is removed and subtracted from the total.
		if (!isFileCached(url, cacheMode))
			return;
		
		String path = getFilePathFromName(url, cacheMode);
		new File(path).delete();
		for (Iterator<Pair<String, Integer>> it = cashedFilesList.iterator(); it.hasNext(); ) {
			Pair<String,Integer> item = it.next();
			if (item.getLeft().equals(path)) {
				cashedFilesList.remove(item);
				totalCacheSize -= item.getRight();
				break;
			}
		}
	}
	
	
	
	/**
	 * Rebuilds the list from the JSON array of [path, size] pairs saved under cacheJson, keeping
	 * only entries whose file still exists. A parse error stops the reading but keeps the entries
	 * loaded so far. The surviving absolute paths, joined by '¦', become the keep list for
	 * removeLostFilesFromDir.
	 */
	private void loadState() {
		
		cashedFilesList = new Vector<Pair<String, Integer>>();
		totalCacheSize = 0;
		
		SharedPreferences settings = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
		String cachejson = settings.getString("cacheJson", null);
		
		StringBuffer cashedFiles = new StringBuffer();
		
		if (cachejson != null) {
			try {
				JSONArray olist = new JSONArray(cachejson);
				int len = olist.length();
				
				for (int i = 0; i < len; i++) {
					JSONArray item = olist.getJSONArray(i);
					
					String path = item.getString(0);
					File f = new File(path);
					
					if (f.exists()) {
						int size = item.getInt(1);
						
						cashedFilesList.add(new Pair<String, Integer>(path, size));
						totalCacheSize += size;
						
						cashedFiles.append(f.getAbsolutePath() + "¦");
					}
				}
			}
			catch (Throwable t) {
			}
		}
		
		// The keep list is checked with a substring test on this joined string.
		removeLostFilesFromDir(baseCasheDirPath, cashedFiles.toString());		
	}
	
	/**
	 * Won't delete anything from permanent directories
	 * @param path
	 * @param cachedFiles
	 * @return true if directory is empty
	 */
	private boolean removeLostFilesFromDir(String path, String cachedFiles){
		// Compares with the prefix _permanent without its slash, so the permanent subtree, and any
		// sibling whose name starts the same way, is never walked.
		if (path.startsWith(baseCasheDirPath + PERMANENT_DIRECTORY.substring(0, 10)))
			return false;
		
		File dir = new File(path);
		String[] list = dir.list();
		if (list == null)
			return false;
		// Counts the entries still present. Each deleted file or removed subdirectory lowers the
		// count, and at zero the directory itself is deleted and reported as empty, so an empty
		// base directory is removed too.
		int items = list.length;
		
		for (String filename : list){
			File item = new File(path + "/" + filename);
			if (item.isDirectory()){ 
				if (removeLostFilesFromDir(item.getAbsolutePath(), cachedFiles))
					items--;
			}
			else {
				if (!cachedFiles.contains(item.getAbsolutePath())){
					if (item.delete()) items--;
				}
			}			
		}
		if (items <= 0)
			return dir.delete();
		return false;
	}
	
	/**
	 * Saves a snapshot of the list on a low-priority thread. Requests that arrive while a save
	 * runs are folded into one follow-up save, started when the running save ends, so a change
	 * made during a save is written by the next one.
	 */
	private void requestSaveState() {
		Thread t = new Thread() {
			@Override
			public void run() {
				// Checked and set under one lock, so two requests never save at the same time.
				synchronized (CacheControler.this) {
					if(saveThreadRunning) {
						saveNewRequestsWaiting = true;
						return;
					}
					saveThreadRunning = true;
				}
				
				
				JSONArray list = new JSONArray();
				
				@SuppressWarnings("unchecked")
				Vector<Pair<String, Integer>> clone = (Vector<Pair<String, Integer>>)cashedFilesList.clone();
				for (Pair<String, Integer> item : clone) {
					JSONArray jItem = new JSONArray();
					jItem.put(item.getLeft());
					jItem.put(item.getRight());
					
					list.put(jItem);
				}	
				
				
				SharedPreferences prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = prefs.edit();
				e.putString("cacheJson", list.toString());
				// commit blocks only this background thread until the data is written.
				e.commit();
				
				synchronized (CacheControler.this) {
					saveThreadRunning = false;
					if(saveNewRequestsWaiting) {
						saveNewRequestsWaiting = false;
						requestSaveState();
					}
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	/**
	 * Both flags are read and set under the CacheControler monitor: running marks a save in
	 * progress, and waiting records that another save was requested meanwhile.
	 */
	protected volatile boolean saveThreadRunning = false;
	protected volatile boolean saveNewRequestsWaiting = false;

	
	public String getBaseCasheDirPath() {
		return baseCasheDirPath;
	}
	
	
	/**
	 * The session directory is first moved aside, then deleted on a background thread, so its
	 * files may still exist right after this returns while new session files go to a new one.
	 */
	public void cleanSessionCacheFiles() {
		final File f = new File(baseCasheDirPath + PER_SESSION_DIRECTORY);
		final File old = new File(baseCasheDirPath + "_session_old");
		f.renameTo(old);
		new Thread() {
			@Override
			public void run() {
				deleteDir(old);
			}
		}.start();
	}
	
	
	/**
	 * Deletes files depth first, then the directory itself; a missing or unlistable directory is
	 * left alone.
	 */
	private void deleteDir(File dir) {
		if (!dir.exists())
			return;
		File[] items = dir.listFiles();
		if (items == null)
			return;
		for (File item : items) {
			if (item.isDirectory()) {
				deleteDir(item);
			} else {
				item.delete();
			}
		}
		dir.delete();
	}


	/**
	 * Assigns losless URL to id if needed, and returns this ID
	 * @param url
	 * @return
	 */
	public String assignUidToURL(String url) {
		// The same URL always gets the same id. A new id joins two random UUID strings, 72
		// characters in all.
		if (urlToIdTable.containsKey(url))
			return urlToIdTable.get(url);
		
		String uid = UUID.randomUUID().toString() + UUID.randomUUID().toString();
		urlToIdTable.put(url, uid);
		return uid;
	}
}
