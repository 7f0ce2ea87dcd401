/*
 * Fetches content files over HTTP into the app's cache directory, or serves them from bundled
 * assets when a matching copy ships with the app, and tracks which files of each content package
 * have arrived. Callers request a URL through loadFile. It either adds a delegate to a download
 * already under way, answers at once from the bundle or the cache, or passes the download to
 * startDownload, which queues a priority-ordered task on a shared pool of five threads. Worker
 * tasks stream the response to a path built by pathForFullUrl and post success or failure back
 * through runOnUiThread, where downloadsInProgress and savedFiles are updated and delegates are
 * told. Package progress is kept in downloadedPackages, the only state that save writes to the
 * metadata file for the current client version; when a package is complete, package delegates are
 * notified and the next package is started.
 */
package com.belratix.base.util;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManager
{
	
	/**
	 * Sets the pool's thread count and also caps how many idle HttpClient instances
	 * checkInHttpClient keeps for reuse.
	 */
	private static final int	MAX_WORKER_NUMBER			= 5;
	private static final int	kInitialCapacity			= 10;
	
	/**
	 * Lower numbers run first, because PriorityRunnable orders ascending; a file requested with a
	 * delegate gets 1 and jumps ahead of background files at 10.
	 */
	private static final int	kHighestPriority			= 1;
	private static final int	kDefaultPriority			= 10;
	
	/**
	 * Seconds per attempt in the retry delay: the delay is tries times this value, so the first
	 * retry waits 10 seconds because tries has already been raised to 2.
	 */
	private static final int 	RETRY_INTERVAL 				= 5;
	private static final int 	MAX_RETRY_TIMES 			= 5;
	
	private static DownloadManager				_instance				= null;
	private static final Queue<HttpClient>		httpClients				= new LinkedList<HttpClient>();
	

	private static ThreadPoolExecutor			pool;
	private static ScheduledThreadPoolExecutor	retriesScheduler;
	private boolean					alreadySaving;
	private Timer					saveTimer;
	

	/**
	 * Keyed by the full requested URL, including any query string; an entry exists from
	 * startDownload until the download completes or fails, and startDownload uses its presence to
	 * refuse a second fetch of the same URL.
	 */
	private Map<String, Download>				downloadsInProgress;
	/**
	 * Maps a requested URL to a two-entry record ("name" is the query-free filename and "location"
	 * is bundle or cache), built by savedFileData; it is rebuilt each session and never persisted.
	 */
	private Map<String, Map<String, String>>	savedFiles;
	
	//per package downloaded data
	private Map<String, Map<String, Map<String, Boolean>>>	downloadedPackages;
	
	/**
	 * Asset names read from the asset list at construction, plus one ".wav" name for every raw
	 * resource field; loadFile and isBundled look names up here.
	 */
	private Set<String> 		bundleFiles;
	private static final String defaultCacheSubDir 	= "others";
	
	private static final String LIST_FILE = "asset_list.txt";
	
	public Set<String>			bundleFilesPbin;
	
	private static Map<String, String> fileTypesMap = new HashMap<String, String>();
	
	private static final String kBundleLocation = "bundle";
	private static final String kCacheLocation  = "cache";
	
	/**
	 * Paired by index with toStr; entries are regular expressions, so "?" is escaped. "_" comes
	 * first, so that the underscores introduced by later replacements are not escaped again.
	 */
	private static final String[] fromStr = { "_", "/", "\\?", "=", "&", ":" };
	private static final String[] toStr   = { "_0", "_1","_2", "_3", "_4", "_5" };
	
	/**
	 * Set only at the end of load(); hasPackage and notifyPackageDelegatesIfNeeded report false
	 * until then.
	 */
	private boolean isDMInitDone	= false;
	
	/**
	 * Every entry is called by notifyPackageDelegatesIfNeeded each time a package becomes
	 * complete.
	 */
	public List<PackageDelegate> packageDelegates = new ArrayList<PackageDelegate>();
	
	private static final String kFilesDownloadedKey 	= "filesDownloaded";
	private static final String kFilesKey				= "files";
	
	static
	{
		
		// Maps a lowercase URL extension to the cache subdirectory that savedFileDirectory uses;
		// an unlisted extension, or an uppercase one, falls back to "others".
		fileTypesMap.put("jpg",  "saved_images");
		fileTypesMap.put("jpeg", "saved_images");
		fileTypesMap.put("png",  "saved_images");
		
		fileTypesMap.put("s8i",  "saved_images");
		fileTypesMap.put("s8h",  "saved_images");
		
		fileTypesMap.put("mp3",  "saved_sounds");
		fileTypesMap.put("m4a",  "saved_sounds");
		fileTypesMap.put("caf",  "saved_sounds");
		fileTypesMap.put("wav",  "saved_sounds");
		
		fileTypesMap.put("obj",  "saved_images");
		fileTypesMap.put("s8s",  "saved_images");
		
		fileTypesMap.put("sch",  "saved_particles");
		
		fileTypesMap.put("json", "saved_json");
		fileTypesMap.put("bin",  "saved_json");
		fileTypesMap.put("txt",  "saved_txt");
		

		// Core and maximum sizes are equal and the priority queue is unbounded, so at most five
		// downloads run at once and further tasks wait in priority order.
		pool				= new ThreadPoolExecutor(MAX_WORKER_NUMBER, MAX_WORKER_NUMBER, 10L, TimeUnit.SECONDS,
																new PriorityBlockingQueue<Runnable> ());
		// A single thread that only sleeps out retry delays; the retry itself is posted back to
		// the UI thread.
		retriesScheduler	= new ScheduledThreadPoolExecutor(1);
	}
	
	/**
	 * Loads the package metadata first, then builds the bundle index. Any exception while reading
	 * the asset list is swallowed, which leaves the index empty or partial, and the raw-resource
	 * names are then skipped as well because they are added inside the same try.
	 */
	@SuppressWarnings("unchecked")
	private DownloadManager()
	{
		isDMInitDone = false;
		bundleFilesPbin = new HashSet<String>();
		
		load();
		
		bundleFiles = new HashSet<String>();

		
		try
		{
			InputStream		is		= RootAppBase.instance().getAssets().open(LIST_FILE);
			BufferedReader	in		= new BufferedReader(new InputStreamReader(is), 8192);

			String			strLine = null;
			while (null != (strLine = in.readLine()))
			{
				this.bundleFiles.add(strLine);
				
				// Names ending in ".pbin" also go into the public bundleFilesPbin set.
				if(strLine.endsWith(".pbin"))
					bundleFilesPbin.add(strLine);
			}
			in.close();
			
			Field[]			fields		= R.raw.class.getFields();
			for(Field field : fields)
				this.bundleFiles.add(field.getName() + ".wav");
		}
		catch (Exception e)
		{
		}
	}
	

	/**
	 * Reuses an idle client if one is queued; otherwise creates a new DefaultHttpClient, so a
	 * caller always gets a client.
	 */
	private static HttpClient checkOutHttpClient()
	{
		HttpClient httpClient = null;
		synchronized (httpClients)
		{
			httpClient = httpClients.poll();
		}
		
		if (httpClient == null)
			httpClient = new DefaultHttpClient();
		
		return httpClient;
	}
	
	/**
	 * Extra clients beyond MAX_WORKER_NUMBER are dropped rather than queued.
	 */
	private static void checkInHttpClient(HttpClient httpClient)
	{
		synchronized (httpClients)
		{
			if (httpClients.size() < MAX_WORKER_NUMBER)
				httpClients.offer(httpClient);
		}
	}
	
	private static void closeQuietly(Closeable stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Creates the singleton on first call, which reads the metadata file and the asset list.
	 */
	public static DownloadManager instance()
	{
		if (_instance == null)
			_instance = new DownloadManager();
		return _instance;
	}
	
	/*
	 * Returns true if the file can be found in assets.
	 */
	public boolean isBundled(String name)
	{
		return bundleFiles.contains(name);
	}
	
	/*
	 * Returns the bundled files starting with prefix, sorted by extension.
	 * If a file has exactly the name prefix then only that file is included.
	 */
	public List<String> getBundleFilesWithPrefix(String prefix)
	{
		// If any name equals the prefix exactly, the list is reset to that single name and the
		// scan stops; otherwise every name with the prefix is kept.
		List<String> filteredFiles = new ArrayList<String>();
		
		for(String fileName : bundleFiles)
		{
			if(!fileName.startsWith(prefix))
				continue;
			if(fileName.equals(prefix))
			{
				filteredFiles.clear();
				filteredFiles.add(fileName);
				break;
			}
			else
				filteredFiles.add(fileName);
		}
		
		Collections.sort(filteredFiles, new Comparator<String>()
				{

					@Override
					public int compare(String file1, String file2)
					{
						// A name with no dot gives lastIndexOf -1, so the whole name is used as
						// its extension; for example "hero.json" sorts before "hero.png".
						String ext1 = file1.substring(file1.lastIndexOf(".")+1);
						String ext2 = file2.substring(file2.lastIndexOf(".")+1);
						return ext1.compareTo(ext2);
					}
			
				});
		
		return filteredFiles;
	}
	
	private static String filenameFromUrl(String urlStr)
	{
		boolean isFBGraphUrl = urlStr.startsWith("http://graph.facebook.com");
		String filename = urlStr;
		
		String[] split = filename.split("/");
		if (split.length > 0)
		{
			if(isFBGraphUrl && split.length > 1)
				filename = split[split.length-2] + "_" + split[split.length-1];
			else
				filename = split[split.length-1];
		}
		
		int index = filename.indexOf("?");
		if (index >= 0)
			filename = filename.substring(0, index);
		
		return(filename);
	}
	
	/**
	 * A missing or unreadable metadata file leaves an empty wrapper. downloadedPackages is created
	 * fresh only when packages are enabled, so with packages disabled it can stay null.
	 */
	@SuppressWarnings("unchecked")
	private void load()
	{
		boolean contentPackagesEnabled	= ConfigManager.instance().boolValue("PACKAGES_ENABLED");

		SerializableDownloadManager sdm = (SerializableDownloadManager) SerializationHelper.deserializeObjectFromFile(metadataFilePath());
	
		if(sdm == null)
			sdm	= new SerializableDownloadManager(null);
		
		downloadsInProgress = new HashMap<String, DownloadManager.Download>(kInitialCapacity);
		savedFiles = new HashMap<String, Map<String, String>>();
		downloadedPackages = sdm.downloadedPackages;
		
		if(contentPackagesEnabled && downloadedPackages == null)
			downloadedPackages = new HashMap<String, Map<String,Map<String,Boolean>>>();

		isDMInitDone = true;
	}
	
	/**
	 * Queues every configured pending file that the user's level allows, then starts at most one
	 * content package.
	 */
	public void startPendingDownloads()
	{
		resumeDownloads();

		GameContext gcontext = GameContext.instance();

		if (gcontext.filesToDownload != null)
			for (Map.Entry<String, Object> e : gcontext.filesToDownload.entrySet())
			{
				
				String			filePath	= (String) e.getKey();
				StormHashMap	data		= (StormHashMap) e.getValue();
				
				if (data == null)
					continue;
				
				int level = data.getInt("level");
				// Level gate: a file at level 5 is skipped while the user is at level 3 (4 > 3)
				// and queued once the user reaches level 4.
				if (level > 0)
				{
					if ((level - 1) > gcontext.userInfo.getLevel())
						continue;
				}
				
				String packageName = data.getString("package");
				
				// A missing or zero priority becomes kDefaultPriority (10).
				int priority = data.getInt("priority");
				
				// The content CDN version is appended as a query string, so the URL key, the cache
				// path and the package bookkeeping all carry the version.
				filePath = String.format("%s?v=%s", filePath, gcontext.contentCdnVersion);
				
				loadFile(filePath, null, null, packageName, priority != 0 ? priority : kDefaultPriority);
			}
		
		downloadPackages();
	}
	
	/**
	 * Queues the files of the first package that is incomplete and allowed by level, then stops.
	 * notifyPackageDelegatesIfNeeded calls this again when that package finishes, so packages
	 * download one after another.
	 */
	private void downloadPackages()
	{
		GameContext gcontext = GameContext.instance();
		
		if(gcontext.contentPackages == null)
			return;
		
		for (Map.Entry<String, Object> entry : gcontext.contentPackages.entrySet())
		{
			String 			packageId 		= entry.getKey();
			StormHashMap	contentPackage 	= ((StormHashMap) entry.getValue());
			
			if(hasPackage(packageId) || null == contentPackage)
				continue;
			
			//level packages
			StormHashMap	info	= contentPackage.getDictionary("info");

			if (info != null)
			{
				int level = info.getInt("level");
				if (level > 0)
				{
					if ((level - 1) > gcontext.userInfo.getLevel())
						continue;
				}
			}
			
			@SuppressWarnings("unchecked")
			List<String> package_files = (List<String>)contentPackage.getArray(kFilesKey);
			

			if (package_files != null)
				for (String filePath : package_files)
				{
					filePath = String.format("%s?v=%s", filePath, gcontext.contentCdnVersion);
					
					loadFile(filePath, null, null, packageId);
				}
			// The break means only one package is queued per call.
			break;
		}
	}
	
	/**
	 * Returns true when the package is not listed or has no file list. Otherwise it returns true
	 * only if every non-null listed file, with "?v=" and the current CDN version appended, is
	 * marked true under "filesDownloaded".
	 */
	public boolean hasPackage(String packageId)
	{
		if(!ConfigManager.instance().boolValue("PACKAGES_ENABLED"))
			return false;
		
		if(!isDMInitDone)
			return false;
		
		GameContext gcontext = GameContext.instance();

		StormHashMap package_data = gcontext.contentPackages;
		if(package_data == null)
			return false;
		package_data = package_data.getDictionary(packageId);
		
		if (package_data == null)
			return true;

		@SuppressWarnings("unchecked")
		List<String> package_files = (List<String>) package_data.getArray(kFilesKey);
		
		if(package_files == null)
			return true;
		
		Map<String, Map<String, Boolean>>	downloaded_package_data 	= downloadedPackages.get(packageId);
		
		if(downloaded_package_data == null)
			return false;
		
		Map<String, Boolean>				files_downloaded			= downloaded_package_data.get(kFilesDownloadedKey);
		
		if(files_downloaded == null)
			return false;
		
		boolean hasPackage = true;
		
		if (package_files != null)
			for (String filePath : package_files)
			{
				if (filePath == null)
					continue;
				
				// Builds the same key that downloadPackages queues with and that
				// notifyPackageDelegatesIfNeeded records, so the lookups match only for the
				// current CDN version.
				filePath = filePath + "?v=" + gcontext.contentCdnVersion;
				
				Boolean downloaded = files_downloaded.get(filePath);
				
				if(downloaded != null && downloaded)
					;
				else
				{
					hasPackage = false;
					break;
				}
			}
		
		return hasPackage;
	}

	/**
	 * Persists package progress. A call made while a save is under way instead schedules one retry
	 * after a second on a daemon timer, and only one such timer exists at a time.
	 */
	public void save()
	{
		if (!ConfigManager.instance().boolValue("PACKAGES_ENABLED"))
			return;

		if (alreadySaving)
		{
			if (saveTimer == null)
			{
				saveTimer = new Timer(true);
				saveTimer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						DownloadManager.this.save();
					}
				}, 1000);
			}
			return;
		}
		alreadySaving = true;
		
		// A save that proceeds cancels any pending retry, because it writes the latest state
		// itself.
		if (saveTimer != null)
		{
			saveTimer.cancel();
			saveTimer = null;
		}

		// Serialization failures are swallowed; the previous metadata file, if any, is what load()
		// will read next time.
		try
		{
			SerializationHelper.serializeObject(new SerializableDownloadManager(downloadedPackages),
											new FileOutputStream(metadataFilePath()));
		}
		catch (Exception e)
		{
			
		}

		alreadySaving = false;
	}
	
	/**
	 * Passes each tracked download to startDownload.
	 */
	private void resumeDownloads()
	{
		if (downloadsInProgress != null)
			for (Download download : downloadsInProgress.values())
				startDownload(download);
	}
	
	private static String cachePath()
	{
		return(RootAppBase.instance().getCacheDir().getAbsolutePath());
	}
	
	//meta data file
	private String metadataFilePath()
	{
		// The client version is part of the name, so "1.2.3" gives "download_metadata_1_2_3", and
		// a new client version starts from an empty package record.
		String versionStr = ConfigManager.instance().stringValue("CLIENT_VERSION");
		versionStr = versionStr.replace('.', '_');
		
		return (String.format("%s/download_metadata_%s", cachePath(), versionStr));
	}
	
	/**
	 * Checks the disk first: if the versioned cache path for the URL's filename exists, a cache
	 * record is stored for the URL. A recorded cache entry is then confirmed on disk again, while
	 * a bundle entry counts as present without a check.
	 */
	public boolean isFileCached(String urlStr)
	{
		// pathForFullUrl appends the current CDN version, because filenameFromUrl has already
		// stripped the query, so only a copy saved under the current version is found.
		String cachedFile = pathForFullUrl(filenameFromUrl(urlStr));
		
		if( new File(cachedFile).exists() )
		{
			if(savedFiles == null)
				savedFiles = new HashMap<String, Map<String,String>>();
			
			savedFiles.put(urlStr, savedFileData(filenameFromUrl(urlStr), kCacheLocation));
		}
		
		if ((savedFiles != null) && (savedFiles.get(urlStr) != null))
		{
			Map<String, String> savedFileData = savedFiles.get(urlStr);
			
			//make sure file exists on the filesystem as well
			if (kCacheLocation.equals(savedFileData.get("location")))
			{
				File file = new File(pathForFullUrl(savedFileData.get("name")));
				return (file.exists());
			}
			
			return (true);
		}
		else
			return (false);
	}
	
	public boolean isDownloadStarted(String urlStr)
	{
    	Download download = downloadsInProgress.get(urlStr);
    	return(download !=null && download.hasStarted);
	}
	
	/**
	 * Removes every delegate entry whose delegate is the same object and whose data is equal, with
	 * a null data matching only a null data.
	 */
	public void removeDelegate(DownloadDelegate delegate, StormHashMap delegateData)
	{
		if (null != downloadsInProgress)
		{
			for(Download download : downloadsInProgress.values())
			{
             	if (download.delegateInfos != null)
                {
					List<DownloadDelegateInfo> delegatesToRemove = new ArrayList<DownloadDelegateInfo>();
                    for (DownloadDelegateInfo delegateInfo : download.delegateInfos)
					{
						if (delegateInfo.delegate == delegate
							&& (( delegateData == null && delegateInfo.delegateData == null)
								|| (delegateData != null && delegateData.equals(delegateInfo.delegateData))))
						{
                            delegatesToRemove.add(delegateInfo);
                        }
                    }

                    download.delegateInfos.removeAll(delegatesToRemove);
                }
            }
        }
    }
	
	/**
	 * Convenience overload with no delegate data, no package and the default priority.
	 */
	public void loadFile(String urlStr, DownloadDelegate delegate)
	{
		loadFile(urlStr, delegate, null);
	}
	
	public void loadFile(String urlStr, DownloadDelegate delegate, StormHashMap delegateData)
	{
		loadFile(urlStr, delegate, delegateData, null);
	}
	
	public void loadFile(String urlStr, DownloadDelegate delegate, StormHashMap delegateData, String packageIdentifier)
	{
		loadFile(urlStr, delegate, delegateData, packageIdentifier, kDefaultPriority);
	}
	
	/**
	 * Reuses a download already started for this URL by adding the delegate to it, so the file is
	 * fetched only once and all waiting delegates are notified on completion.
	 */
	public void loadFile(String urlStr, DownloadDelegate delegate, StormHashMap delegateData, String packageIdentifier, int priority)
	{
		
		Download download = downloadsInProgress.get(urlStr);
		if (download != null && download.hasStarted)
		{
			if (delegate != null)
			{
				if (download.delegateInfos == null)
					download.delegateInfos = new ArrayList<DownloadManager.DownloadDelegateInfo>();
				
				download.delegateInfos.add(new DownloadDelegateInfo(delegate, delegateData));
			}
			
			return;
		}
		
		// A Download registered but not started is reused as is, keeping its existing delegates.
		if (download == null)
			download = Download.downloadWithUrl(urlStr, delegate, delegateData);
    	
		download.hasStarted = true;
    	download.wasCached = false;
    	download.priority = priority;
    	download.packageIdentifier = packageIdentifier;
    	
    	if (isFileCached(download.url))
    	{
			String targetFile = getCachedFile(download.url);
			if(targetFile != null && targetFile.length() > 0)
			{
				download.wasCached 	= true;
				download.targetFile	= targetFile		;
			}
    	}
    	
    	// In artist builds the bundle and cache shortcuts below are skipped, so every request goes
    	// to the network.
    	if (!ConfigManager.instance().boolValue("ARTIST_BUILD"))
		{
    		if(!download.wasCached)
    		{
	    		// bundlePathForFile returns null when the CDN version differs from the bundled
	    		// one; the set then holds no match and the cache directory is checked instead.
	    		String bundledFile = bundlePathForFile(download.filename);
	    		String cachedFile  = pathForFullUrl(download.filename);
	    		
	    		if (bundleFiles.contains(bundledFile))
				{
	    			download.wasCached = true;
					download.targetFile	= bundledFile		;
	            	download.inBundle  = true              ;
	            	
	            	savedFiles.put(download.url, savedFileData(download.filename, kBundleLocation));
	    		}
	            else if(new File(cachedFile).exists())
	            {
	            	download.wasCached = true;
					download.targetFile	= cachedFile		;
	            	
	            	savedFiles.put(download.url, savedFileData(download.filename, kCacheLocation));
	            }
	    	}
    		
    		// Cached hits complete on the calling thread, with delegates called before loadFile
    		// returns.
    		if(download.wasCached)
    		{
            	downloadsInProgress.remove(urlStr);
            	if (download.delegateInfos != null)
            		for (DownloadDelegateInfo delegateInfo : download.delegateInfos)
            			if (delegateInfo.delegate != null)
            				delegateInfo.delegate.downloadComplete(download);
            	
            	notifyPackageDelegatesIfNeeded(download)	;
            	return;
			}
		}
    	
    	if (RootAppBase.SLOT() || RootAppBase.BUBBLE_STORY() || !urlStr.contains("/sounds/")) //sounds are only downloaded for slot and bubble story
		{
			if (delegate != null) //set highest priority for files that are requested for
								  // immediate use
				download.priority = kHighestPriority;
			startDownload(download);
		}
	}
	
	/**
	 * Deletes children depth-first, because File.delete removes only empty directories.
	 */
	private void deleteDir(File dir)
	{
		 File[] files = dir.listFiles();
	     if(files != null)	for(File f : files)
	     {
	    	 if (f.isDirectory())
	    		 deleteDir(f);

	    	 f.delete();
	     }
	     
	     dir.delete();
	}
	
	/**
	 * Clears everything in the cache directory, including subdirectories, but keeps the metadata
	 * file, so package progress survives while the files themselves are gone.
	 */
	public void deleteAllCachedFilesExceptMeta()
	{
		File metaFile = new File(metadataFilePath());

		File	path	= new File(cachePath());
		File[]	files	= path.listFiles();
		
		if(files != null)	for(File f : files)
			if(!f.getAbsolutePath().equals(metaFile.getAbsolutePath()))
			{
				if (f.isDirectory())
					deleteDir(f);
				else
					f.delete();
			}
	}
	
	/*
	 * Destroys the metadata file.
	 */
	public void deleteMetaFile()
	{
		File metaFile = new File(metadataFilePath());

		if (metaFile.exists())
			metaFile.delete();
	}
	
	/*
	 * Randomly corrupts the metadata file so that it can't be deserialized.
	 */
	public void corruptCache()
	{
		// Reads up to 8192 bytes of the metadata file; if the file is missing or shorter, the rest
		// of the buffer stays zero and all 8192 bytes are still written back.
		byte[]				buffer				= new byte[8192];

		try 
		{
			InputStream 	is					= new FileInputStream(metadataFilePath());
			is.read(buffer, 0,  buffer.length);
			is.close();
		}
		catch(Exception ex)
		{
			
		}
		
		String				garbage				= "GARRAGE";
		byte[] 				garbageBytes		= garbage.getBytes();
		
		int    				noOfGarbages		= 1000;
		
		for(int i = 0; i < noOfGarbages; i++)
		{
			// With a 7-byte marker, the offset is at most 8183, so the last byte written is at
			// index 8189 and stays inside the 8192-byte buffer.
			int offset = (int)(Math.random()*(8192-garbageBytes.length-1));
			
			for(int j = 0; j < garbageBytes.length; j++)
				buffer[offset + j] = garbageBytes[j];
		}
		
		try 
		{
			FileOutputStream writer = new FileOutputStream(metadataFilePath());
			writer.write(buffer);
			writer.close();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Builds the record stored in savedFiles; getCachedFile later resolves "name" against
	 * "location".
	 */
	private Map<String, String> savedFileData(String filename, String location)
	{
		Map<String, String> data = new HashMap<String, String>(2);
		data.put("name", filename);
		data.put("location", location);

		return (data);
	}
	
	/**
	 * Returns a bundle name only when no CDN version is known or it equals the bundled content
	 * version; otherwise it returns null, so the bundled copy is not used.
	 */
	private String bundlePathForFile(String filename)
	{
		GameContext gcontext = GameContext.instance();
		
		String bundleVersion = ConfigManager.instance().stringValue("CLIENT_CONTENT_CDN_VERSION");

		if( ( (gcontext.contentCdnVersion == null) || (gcontext.contentCdnVersion.equals(bundleVersion)) ) )
		{
			if(RootAppBase.BUBBLE_STORY() && filename.endsWith(".m4a"))
			{
				int posDot = filename.lastIndexOf(".");
				
				String sndName = filename.substring(0, posDot);
				// Splits camel case and lowercases: "bigWinSound.m4a" becomes "big_win_sound.wav",
				// the form under which raw resources are listed in bundleFiles.
				sndName = sndName.replaceAll("(\\p{Ll})(\\p{Lu})","$1_$2").toLowerCase();
				return sndName + ".wav";
			}
			return filename;
		}
		
		return null;
	}
	
	/**
	 * Example: "a_b.png" goes to the saved_images directory and becomes "a_0b.png?v=7" and then
	 * "a_0b.png_2v_37", so different versions of one file get different cache names.
	 */
	private static String pathForFullUrl(String urlStr)
	{
		String fileDir = savedFileDirectory(urlStr);
		
		// Any string containing "v=" is treated as already versioned and is left as it is.
		if(urlStr.indexOf("v=") < 0 )
		{
			GameContext gcontext = GameContext.instance();
			urlStr = String.format("%s?v=%s", urlStr, gcontext.contentCdnVersion);
		}
		
		for(int i=0; i<fromStr.length; i++)
			urlStr = urlStr.replaceAll(fromStr[i], toStr[i]);
		
		return(fileDir + "/" + urlStr);
	}
	
	private static Map<String, String> cacheDirectoryMap()
	{
		return(fileTypesMap);
	}
	
	/**
	 * Picks the subdirectory from the text after the last dot, with any query cut off, so
	 * "x.mp3?v=2" gives "mp3" and saved_sounds. The directory is created if it does not exist.
	 */
	private static String savedFileDirectory(String urlstr)
	{
		String saveDir = null;
		
		if(urlstr == null)	
			return null;
		
		String urlExt  = null;
		
		int pos = urlstr.lastIndexOf(".");
		if( pos >= 0 )
		{
			urlExt = urlstr.substring(pos+1);
			
			int index = urlExt.indexOf("?");
			if (index >= 0)
				urlExt = urlExt.substring(0, index);
		}
		
		if(urlExt != null)
			saveDir = cacheDirectoryMap().get(urlExt);

		if(saveDir == null)
			saveDir = defaultCacheSubDir;
		
		createCacheDirectoryIfNeeded(saveDir);
		
		
		return (cachePath() + "/" + saveDir);
	}
	
	private static void createCacheDirectoryIfNeeded(String dir)
	{
		String	fullPath = cachePath() + "/" + dir;
		File	f		 = new File(fullPath);
		
		if(f.exists());
		else
		{
			try
			{
				f.mkdirs();
			}
			catch(Exception ex)
			{
				
			}
		}
	}
	
	/**
	 * Wraps the transfer in a PriorityRunnable that carries the download's priority as it was at
	 * creation, so the pool queue orders the task by that value.
	 */
	private PriorityRunnable getPriorityRunnable(final Download download)
	{
		PriorityRunnable run = new PriorityRunnable(download.priority, new Runnable()
		{
			@Override
			public void run()
			{
				// Runs the transfer one step below the worker's current thread priority and
				// restores it in the finally block.
				int originalPriority = Thread.currentThread().getPriority();
				if (originalPriority > Thread.MIN_PRIORITY)
					Thread.currentThread().setPriority(originalPriority - 1);
				HttpClient client = checkOutHttpClient();
				InputStream 	instream	= null;
				FileOutputStream cacheWriter = null;
				try
				{
					
					HttpUriRequest		request		= new HttpGet(download.url);
					HttpResponse		response;
					
					synchronized (client) { //DefaultHttpClient's execute method is not threadsafe
						response = client.execute(request);
					}
					
					HttpEntity			entity		= response.getEntity();
					StatusLine			status		= response.getStatusLine();
					
					// this response type
					// can have only a 200 response code.
					if( (entity == null) ||
						(status == null) ||
						(status.getStatusCode() != 200) )
					{
						// A non-200 response is failed without retrying; the body is consumed and
						// the client goes back to the pool.
						if (entity != null)
							entity.consumeContent();
						synchronized (client) { //DefaultHttpClient's execute method is not threadsafe
							checkInHttpClient(client);
						}
						RootAppBase.runOnUiThread(new Runnable() { @Override public void run() { writeDataOperationFailed(download); } });
						return;
					}
					
					// The target path is set before writing, so the finally block can delete a
					// partial file if copying throws.
					download.targetFile = pathForFullUrl(download.filename);
					
					instream	= entity.getContent();
					cacheWriter = new FileOutputStream(download.targetFile);
					
					Header contentEncoding = entity.getContentEncoding();
					if (contentEncoding != null)
					{
						// Wraps the stream according to Content-Encoding so that decoded bytes are
						// written to the cache.
						if (contentEncoding.getValue().equals("gzip"))
							instream = new GZIPInputStream(instream);
						else if (contentEncoding.getValue().equals("deflate"))
							instream = new InflaterInputStream(instream);
					}
					
					byte[] buffer = new byte[4096];
					int    bytesRead;
					
					bytesRead = instream.read(buffer);
					
					while( bytesRead > 0 )
					{
						cacheWriter.write(buffer, 0, bytesRead);
						bytesRead = instream.read(buffer);
					}
					
					instream.close();
					cacheWriter.close();
					// Clearing the writer tells the finally block that the file is complete and
					// must be kept.
					cacheWriter = null;
					
					synchronized (client) { //DefaultHttpClient's execute method is not threadsafe
						checkInHttpClient(client);
					}
					
					download.hasReceivedData = true;
					
					RootAppBase.runOnUiThread(new Runnable() { @Override public void run() { writeDataOperationComplete(download); } });
				}
				catch (IllegalStateException ise)
				{
					// An IllegalStateException shuts the client's connections down and fails the
					// download with no retry; this client is not checked back in.
					client.getConnectionManager().shutdown();
					RootAppBase.runOnUiThread(new Runnable() { @Override public void run() { writeDataOperationFailed(download); } });
				}
				catch (Exception ex)
				{
					client.getConnectionManager().shutdown();
					// tries starts at 1, so failures at 1 through 4 retry after 10, 15, 20 and 25
					// seconds, and the fifth failure gives up, for at most five attempts.
					if (download.tries++ < MAX_RETRY_TIMES) //retry
					{
						// The download is removed from the in-progress map before the retry is
						// scheduled, because startDownload ignores any URL still in that map.
						RootAppBase.runOnUiThread(new Runnable() { @Override public void run() { writeDataOperationFailed(download);
																								  retriesScheduler.schedule(new Runnable()
																								  {
																									public void run()
																									{
																										RootAppBase.runOnUiThread(new Runnable() { @Override public void run() { startDownload(download); } });
																									}
																								  }, download.tries*RETRY_INTERVAL, TimeUnit.SECONDS);
																								}
																});
						
					}
					else
						RootAppBase.runOnUiThread(new Runnable() { @Override public void run() { writeDataOperationFailed(download); } });
				}
				finally
				{
					closeQuietly(instream);
					if (cacheWriter != null)
					{
						closeQuietly(cacheWriter);
						new File(download.targetFile).delete();
					}
					Thread.currentThread().setPriority(originalPriority);
				}
			}
		});
		
		return (run);
	}
	
	/**
	 * Registers the download before queueing it, so a later loadFile or startDownload for the same
	 * URL attaches to it or stops instead of starting a second fetch. If the pool rejects the
	 * task, the entry is removed again.
	 */
	private void startDownload(final Download download)
	{
		if (download == null)
			return;
		
		Download tmp = (Download) downloadsInProgress.get(download.url);
		if (tmp != null)
			return;
		
		downloadsInProgress.put(download.url, download);
		
		try
		{
			pool.execute(getPriorityRunnable(download));
		}
		catch (Exception ex)
		{
			writeDataOperationFailed(download);
		}
	}
	
	/**
	 * Only untracks the download; delegates are not notified, and a later loadFile may try again.
	 */
	private void writeDataOperationFailed(Download download)
	{
		downloadsInProgress.remove(download.url);
	}
	
	/**
	 * Records the file as cached, notifies the download delegates, untracks the download and then
	 * updates package progress.
	 */
	private void writeDataOperationComplete(Download download)
	{
		download.wasCached = true;
		savedFiles.put(download.url, savedFileData(download.filename, kCacheLocation));
		
		if (download.delegateInfos != null)
    		for (DownloadDelegateInfo delegateInfo : download.delegateInfos)
    			if (delegateInfo.delegate != null)
    				delegateInfo.delegate.downloadComplete(download);
		
		downloadsInProgress.remove(download.url);
		
		notifyPackageDelegatesIfNeeded(download);
	}
	
	/**
	 * Returns true if the package was already complete, without notifying again. Otherwise it
	 * marks this URL as downloaded and, when that completes the package, notifies every package
	 * delegate and starts the next package. The change stays in memory until save() is called.
	 */
	private boolean notifyPackageDelegatesIfNeeded(Download download)
	{
		if(!ConfigManager.instance().boolValue("PACKAGES_ENABLED"))
			return false;
		
		if(!isDMInitDone)
			return false;
		
		if(download.packageIdentifier != null)
		{
			if(hasPackage(download.packageIdentifier))
				return true;
			
			Map<String, Map<String, Boolean>> package_data = downloadedPackages.get(download.packageIdentifier);
			
			if(package_data == null)
				package_data = new HashMap<String, Map<String,Boolean>>();
			
			Map<String, Boolean> files_downloaded = package_data.get(kFilesDownloadedKey);
			
			if(files_downloaded == null)
				files_downloaded = new HashMap<String, Boolean>();
			
			files_downloaded.put(download.url, true);
			
			package_data.put(kFilesDownloadedKey, files_downloaded);
			
			downloadedPackages.put(download.packageIdentifier, package_data);
			
			if(hasPackage(download.packageIdentifier))
			{
				for(PackageDelegate delegate : packageDelegates)
					delegate.packageComplete(download.packageIdentifier);
				
				downloadPackages() //now download next package if there is one
				;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The new priority affects only a task created by a later startDownload, since a queued
	 * PriorityRunnable keeps the value it was built with.
	 */
	private void changeDownloadPriority(Download download, int priority)
	{
		download.priority = priority;
		if (! download.isDownloading)
			startDownload(download);
	}
	
	/*
	 * Returns the path for the cached file or null if the file hasn't been cached.
	 */
	public String getCachedFile(String url)
	{
		// A bundle record can still yield null here when the CDN version no longer matches the
		// bundled content version.
		String cachedFile = null;
		
        if (isFileCached(url))
        {
        	Map<String, String> savedFileData = savedFiles.get(url);
        	
        	String location = savedFileData.get("location");
        	String filename = savedFileData.get("name");
        	
        	if (location.equals(kCacheLocation))
        		cachedFile = pathForFullUrl(filename);
        	else if (location.equals(kBundleLocation))
        		cachedFile = bundlePathForFile(filename);
        }
        
        return cachedFile;
	}
	
	private boolean isFileCachedInBundle(String url)
	{
		return (savedFiles != null) &&
			   (savedFiles.get(url) != null) &&
			   (kBundleLocation.equals(savedFiles.get(url).get("location"))); 
	}
	
	/*
	 * Deletes the file if it can be found in the DownloadManager cache.
	 */
	public void deleteCachedFile(String url)
	{
		// Bundle entries are skipped because assets cannot be deleted; otherwise the record is
		// dropped before the file is removed.
		if (isFileCachedInBundle(url))
			return;
			
		String cachedFile = getCachedFile(url);
		
		if (cachedFile != null)
		{
			savedFiles.remove(url);
			
			File file = new File(cachedFile);
			
			if (file.exists())
				file.delete();
		}
	}
	
	/**
	 * 
	 * @param fileName
	 * @return url with added cdn version query param
	 */
	public static String defaultSoundUrlWithFileName(String fileName)
	{
		GameContext gcontext = GameContext.instance();
		return gcontext.appConstants.defaultSoundPath + "/" + fileName + "?v=" + gcontext.contentCdnVersion;
	}
	
	/**
	 * Opens the bundled asset or the cached file. If the download is not cached, or opening fails,
	 * it clears the cached flags, queues a fresh download on the UI thread and returns null; the
	 * caller is then expected to wait for downloadComplete.
	 */
	public InputStream getInputStream(final Download download) 
	{
		if (download.wasCached && download.targetFile != null)
		{
			try
			{
				if(isFileCachedInBundle(download.url))
					return RootAppBase.instance().getAssets().open(download.targetFile);
				else
					return new FileInputStream(download.targetFile);
			}
			catch(Exception ex)
			{
			}
		}
		
		
		download.wasCached = false;
		download.inBundle  = false;
		
		RootAppBase.runOnUiThread(new Runnable() { @Override public void run() { startDownload(download); } });
		
		return null;
	}
	
	/**
	 * The persisted form of the manager: a map from package id to "filesDownloaded" to versioned
	 * URL to true.
	 */
	private static class SerializableDownloadManager implements Serializable
	{
		private static final long serialVersionUID = -3415548653494170857L;
		
		public Map<String, Map<String, Map<String, Boolean>>>	downloadedPackages;
		
		public SerializableDownloadManager(Map<String, Map<String, Map<String, Boolean>>>	downloadedPackages)
		{
			this.downloadedPackages	= downloadedPackages;
		}
	}
	
	/**
	 * Pairs a delegate with the data it registered, which Download.data returns when that delegate
	 * is notified.
	 */
	private static class DownloadDelegateInfo implements Serializable
	{
		public DownloadDelegate	delegate	;
		public StormHashMap		delegateData;
		
		public DownloadDelegateInfo(DownloadDelegate delegate, StormHashMap delegateData)
		{
			this.delegate		= delegate		;
			this.delegateData	= delegateData	;
		}
	}
	
	/**
	 * State for one URL, shared between the UI thread and the worker thread that fetches it;
	 * targetFile is the asset name or file path that getInputStream opens.
	 */
	public static class Download implements Serializable, Cloneable
	{
		private static final long	serialVersionUID	= -5740642224106592123L;
		public List<DownloadDelegateInfo> delegateInfos;
    	public String		filename;
    	public String		url;
    	
    	public boolean		hasStarted;
    	public boolean		wasCached;
    	public boolean		hasReceivedData;
    	public boolean		isDownloading;
    	
    	public boolean		inBundle	;
    	
    	public int			tries;
    	public int			priority;
    	
    	public String		packageIdentifier	;
    	public String		targetFile			;
    	
    	public static Download downloadWithUrl(String urlStr, DownloadDelegate delegate)
    	{
    		return(downloadWithUrl(urlStr, delegate, null));
    	}
    	
    	/**
    	 * Starts tries at 1, which the retry limit in the worker counts from.
    	 */
    	public static Download downloadWithUrl(String urlStr, DownloadDelegate delegate, StormHashMap delegateData)
    	{
    		Download		download	= new Download();
    		download.url		 		= urlStr;
    		download.delegateInfos 		= new ArrayList<DownloadManager.DownloadDelegateInfo>();
    		download.tries 				= 1;
    		if (delegate != null)
    			download.delegateInfos.add(new DownloadDelegateInfo(delegate, delegateData));
    		download.filename			= filenameFromUrl(urlStr);
    		
    		return (download);
    	}
    	
    	/**
    	 * Asks the singleton whether the URL is recorded as cached; this check may itself store a
    	 * cache record.
    	 */
    	public boolean hasFinishedDownloading()
    	{
    		return (DownloadManager.instance().isFileCached(url));
    	}

    	/**
    	 * Returns the data of the first entry whose delegate is the same object, or null.
    	 */
    	public StormHashMap data(DownloadDelegate delegate)
    	{
    		for (DownloadDelegateInfo delegateInfo : delegateInfos)
    			if (delegateInfo != null && delegateInfo.delegate == delegate)
    				return delegateInfo.delegateData;
    		return null;
    	}

    	/**
    	 * Returns a shallow copy without delegates, or null if cloning throws.
    	 */
    	public Download serializedVersion()
    	{
    		Download download = null;
    		try
    		{
    			download = (Download) this.clone();
    			download.delegateInfos = null; //delegates are left out of the copy
    		}
    		catch (Exception e)
    		{
    			
    		}
    		
    		return download;
    	}
	}
	
	/**
	 * Notifies the delegate that the file has been downloaded
	 * and can then be fetched from cache.
	 */
	public static interface DownloadDelegate
	{
		/**
		 * Called once the download is complete. The path
		 * to the file is in download.targetFile.
		 */
		void downloadComplete(Download download);
	}
	
	/**
	 * Notifies the delegate that all of the files in
	 * package identified by packageIdentifier have been 
	 * downloaded and can be accessed via the filesystem.
	 */
	public static interface PackageDelegate
	{
		/**
		 * Called once all files in package identified by
		 * packageIdentifier have been downloaded.
		 */
		void packageComplete(String packageIdentifier);
	}
	
	/**
	 * Lets the pool's PriorityBlockingQueue order tasks by their download priority.
	 */
	private static class PriorityRunnable implements Runnable, Comparable<PriorityRunnable>
	{
		private Runnable runnable;
		private int priority;
		
		public PriorityRunnable(int priority, Runnable runnable)
		{
			this.runnable = runnable;
			this.priority = priority;
		}
		
		@Override
		public int compareTo(PriorityRunnable comparePriority)
		{
			// Ascending order: a task with priority 1 is taken before one with priority 10, and
			// equal priorities compare as 0, so their order is not defined.
			return (priority == comparePriority.priority) ? 0 : ((priority < comparePriority.priority) ? -1 : 1);
		}

		@Override
		public void run()
		{
			runnable.run();
		}
		
	}
}
