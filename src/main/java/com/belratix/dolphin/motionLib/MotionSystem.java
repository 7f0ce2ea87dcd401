/*
 * Loads, caches and hands out animation compositions keyed by file name through one shared
 * instance. compositionFromFile and preloadCompositionFromFile first look in the compositions map,
 * then start a download once per file, tracked in processedCompositions. downloadComplete parses
 * on a pool thread: JSON is parsed into a MotionComposition and baked frame by frame into a
 * CachedComposition, while .pbin data is parsed directly. While a worker runs, its file sits in
 * parsePending, so lookups return null instead of requesting it again. It also keeps registered
 * billboards and throttles their delegate updates.
 */
package com.belratix.dolphin.motionLib;

import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.StormUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.motionLib.proto.CachedCompositionPB;
import com.belratix.dolphin.motionLib.proto.CachedMotionFramePB;
import com.belratix.dolphin.motionLib.proto.InterleavedVertex;
import com.belratix.dolphin.utilities.DataReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionSystem implements DownloadManager.DownloadDelegate {

	/**
	 * Eager singleton; the private constructor also creates the static compositions map and pool.
	 */
	public static MotionSystem instance = new MotionSystem();
	private static ModelObjectManager modelObjManagerInstance=new ModelObjectManager();
	private Set<String> processedCompositions;
	public static StormHashMap compositions;
	private StormHashMap texCoords;
	private List<MotionBillboardPrimitive> motionBillboards;
	private float motionDelegateUpdateFrequency = 30.0f;
	private double lastDelegateUpdateTime = 0;
	public final static String kBinaryExt = ".pbin";
	private static final String kJsonExt = ".json";
	private static ThreadPoolExecutor pool;
	private static Set<String> preloadCompositions = new HashSet<String>();
	/**
	 * Files whose downloaded data is being parsed on a pool worker; guarded by its own monitor.
	 */
	private static Set<String> parsePending = new HashSet<String>();
	private static final int MAX_WORKER_NUMBER = 5;
	private static final String kMotionLogTag = "MOTION";

	private MotionSystem() {
		processedCompositions=new HashSet<String>();
		texCoords=new StormHashMap();
		motionBillboards=new ArrayList<MotionBillboardPrimitive>();
		compositions = new StormHashMap();
		// With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only when
		// the queue is full, so parse tasks run one after another on one worker.
		pool = new ThreadPoolExecutor(1, MAX_WORKER_NUMBER, 10,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * When binary data is enabled, swaps the extension for .pbin, so "walk.json" becomes
	 * "walk.pbin"; otherwise returns file unchanged.
	 */
	public static String motionFileNameFromFile(String file) {
		String baseName=file.substring(0, file.lastIndexOf('.'));

		if (baseName != null) {				
			boolean useBinaryData = ConfigManager.instance().boolValue("USE_BINARY_ANIMATION_DATA");
			if (useBinaryData) {
				file = baseName + MotionSystem.kBinaryExt;			
			} 
		}
		return file;
	}
	private String getTexCoordFileName(String baseName){
		return baseName + ".txt";
	}

	public CachedCompositionPB.CachedComposition compositionFromFile(String file) {
		// Base name is the last path segment up to its first dot: "anims/walk.v2.json" gives
		// "walk".
		String basename = new File(file).getName().split("\\.")[0];
		return compositionFromFile(file, basename);
	}

	/**
	 * Returns the cached composition, or null while it is not ready. The first null call starts
	 * the download, so callers poll again later. No request is made until the texture-coordinate
	 * map for baseName is loaded.
	 */
	public CachedCompositionPB.CachedComposition compositionFromFile(String file, String baseName) 
	{
		CachedCompositionPB.CachedComposition comp=null;
		if(file == null)
			return comp;

		if (baseName == null){
			baseName = file.substring(0, file.lastIndexOf('.'));
			if (baseName == null) {
				return null;
			}
		}

		// Each shared set is locked on its own monitor, one at a time, never nested here.
		synchronized (MotionSystem.compositions) {		
			comp = (CachedCompositionPB.CachedComposition) MotionSystem.compositions.get(file);
			if (comp != null) {
				return comp;
			}
		}
		// A file being parsed is not requested again; its worker will store it in compositions.
		synchronized (parsePending) {				
			if (parsePending.contains(file)) {
				return null;
			}
		}

		String tfn=getTexCoordFileName(baseName);
		StormHashMap texMap=TextureManager.instance.texCoordsFromFile(tfn);
		if(texMap==null)
			return null;

		// The check and the add share one lock, so one download starts per file.
		// clearMotionAndParticleCache does not clear this set, so a cleared file is not requested
		// again through this path.
		synchronized (processedCompositions) {						
			if(!processedCompositions.contains(file) )
			{
				processedCompositions.add(file);
				String url = ImageUtil.animationUrlWithFileName(file);

				StormHashMap delegateData=new StormHashMap();
				delegateData.put("texAtlasBaseName", baseName);
				DownloadManager.instance().loadFile(url, this, delegateData);

			}
		}
		// comp is still null here; the download has just been requested or was requested before.
		return comp;
	}

	/**
	 * Unit normal of the triangle at j, j+1 and j+2, from (a1-a0) cross (a2-a0); j+2 must be
	 * inside the list.
	 */
	private Vertex surfaceNormal(List<InterleavedVertex.InterleavedVertexPB> vertices, int j)
	{
		Vertex a01=Vertex.make();
		Vertex a02=Vertex.make();
		Vertex aN=Vertex.make();
		InterleavedVertex.InterleavedVertexPB va0=vertices.get(j);
		Vertex a0=Vertex.make(va0.getX(), va0.getY(), va0.getZ());
		InterleavedVertex.InterleavedVertexPB va1=vertices.get(j+1);
		Vertex a1=Vertex.make(va1.getX(), va1.getY(), va1.getZ());
		InterleavedVertex.InterleavedVertexPB va2=vertices.get(j+2);
		Vertex a2=Vertex.make(va2.getX(), va2.getY(), va2.getZ());
		a2.subtract(a0,a02);
		a1.subtract(a0,a01);
		a01.crossProduct(a02,aN);
		aN.normalize();			
		return aN;
	}
	/**
	 * Bakes every frame into cached vertex frames, then annotates each frame against the next one.
	 * Quads whose six vertices all sit at the origin in either frame go to the discard pile.
	 * vtTweened gets 1 per quad when the two frames' first-triangle normals have a dot product of
	 * at least 0, else 0.
	 */
	private void setupCachedCompFromMotionComp(CachedCompositionPB.CachedComposition.Builder cachedComp, MotionComposition composition, StormHashMap texCoordsMap)
	{
		cachedComp.setFrameRate(composition.frameRate);
		cachedComp.setNumFrames(composition.numFrames);
		cachedComp.setNumLayers(composition.numEffectLayers);

		if(composition!=null && texCoordsMap!=null){			
			int total=composition.numFrames;
			for(int i=0;i<total;i++)
			{
				// Frames for which cachedMotionForFrame returns null are skipped, so cached
				// indices can differ from composition frame numbers.
				CachedMotionFramePB.CachedMotionFrame.Builder cache=composition.cachedMotionForFrame(i, texCoordsMap);
				if(cache!=null){
					cachedComp.addCachedFrames(cache);
				}
			}

			int numCachedFrames=cachedComp.getCachedFramesCount();
			// The last frame has no successor, so it gets no discard or tween data.
			for(int i=0;i<numCachedFrames-1;++i)
			{
				// frameA is a builder copy written back by setCachedFrames below; frameB is the
				// next frame, not yet annotated.
				CachedMotionFramePB.CachedMotionFrame.Builder frameA=cachedComp.getCachedFrames(i).toBuilder();				
				CachedMotionFramePB.CachedMotionFrame frameB=cachedComp.getCachedFrames(i+1);
				int vertCount=frameA.getCount();				

				// Steps one quad (two triangles, six vertices) at a time; frameB needs at least as
				// many vertices as frameA.
				for(int j=0;j<vertCount;j+=6){//6 vertices per quad						
					// If all 6 are at exactly 0, 0, 0 in either frame
					// put in discard pile
					boolean allZeroA=true, allZeroB=true;
					for(int k=0;k<6;++k){
						int thisQuad=j+k;
						InterleavedVertex.InterleavedVertexPB vertA=frameA.getVertices(thisQuad);
						if(vertA.getX()!=0.0f || vertA.getY()!=0.0f || vertA.getZ()!=0.0f){
							allZeroA=false;
						}
						InterleavedVertex.InterleavedVertexPB vertB=frameB.getVertices(thisQuad);
						if(vertB.getX()!=0.0f || vertB.getY()!=0.0f || vertB.getZ()!=0.0f){
							allZeroB=false;
						}
					}
					// A quad at j=12 that is all zero in either frame gives a segment with start
					// 12 and size 6.
					if(allZeroA || allZeroB){
						CachedMotionFramePB.DiscardSegment.Builder discardSegment=CachedMotionFramePB.DiscardSegment.newBuilder();
						discardSegment.setStart(j);
						discardSegment.setSize(6);
						frameA.addDiscardPile(discardSegment);
					}							
					
					Vertex aNormal = surfaceNormal(frameA.getVerticesList(), j);
					Vertex bNormal = surfaceNormal(frameB.getVerticesList(), j);

					// Only the first triangle's normal is compared; a negative dot product means
					// the quad faces the other way in the next frame, and 0 is recorded.
					boolean s8tween=true;
					float dotp = aNormal.dotProduct(bNormal);
					if(dotp< 0){
						s8tween=false;
					}
					// vtTweened holds one entry per quad in order, so its size equals the quad
					// index j/6 before each add.
					assert(j/6 == frameA.getVtTweenedList().size());

					frameA.addVtTweened(s8tween?1:0);
				}						
				cachedComp.setCachedFrames(i, frameA);
			}

		}
	}
	/**
	 * Runs on a pool worker. It reads the JSON and builds a MotionComposition through the model
	 * object manager. It then bakes that with the texture coordinates for the atlas base name
	 * stored in the download's delegate data and stores the result under the file name. Nothing is
	 * stored when the text or the map is missing.
	 */
	private void parseJsonStrToMotionComp(DownloadManager.Download download)
	{
		StormHashMap data=download.data(this);
		String file=download.filename;
		String texBaseName=(String)data.get("texAtlasBaseName");
		try {
			InputStream input = DownloadManager.instance().getInputStream(download);
			String jsonStr=DataReader.readFileAsString(input);
			if(jsonStr==null)
				return;
			JSONObject compObj = null;
			try {
				compObj = new JSONObject(jsonStr);			
			}catch(JSONException e){
				Log.d("Storm8", e.toString(), e.getCause());
			}
			MotionComposition comp=(MotionComposition)modelObjManagerInstance.parseTree(compObj);
			if(comp!=null)
			{
				StormHashMap texCoordsMap=TextureManager.instance.texCoordsFromFile(getTexCoordFileName(texBaseName));
				if(texCoordsMap!=null){
					CachedCompositionPB.CachedComposition.Builder cachedComp=CachedCompositionPB.CachedComposition.newBuilder();

					setupCachedCompFromMotionComp(cachedComp, comp, texCoordsMap);
					synchronized (compositions) {
						compositions.put(file, cachedComp.build());
					}		
					// The source composition is released once baked; only the cached protobuf
					// stays.
					comp.dealloc();
				}
			}
		} catch (IOException e) {
			Log.e("Storm8", "Fail to read file:" + file, e);
			return;
		}
	}

	/**
	 * Parses a .pbin download directly as a CachedComposition; any exception is logged and leaves
	 * compositions unchanged, and the stream is closed in finally.
	 */
	private void processAnimBinaryDownload(DownloadManager.Download download)
	{
		String file=download.filename;
		InputStream input = null;
		try {
			input = DownloadManager.instance().getInputStream(download);				

			CachedCompositionPB.CachedComposition cachedComp = CachedCompositionPB.CachedComposition.parseFrom(input);	
			if(cachedComp != null){
				synchronized (compositions) {		
					// Each file is expected to be stored only once.
					StormUtil.S8Assert(!compositions.containsKey(file), "MotionSystem.compositions already has file " + file);
					compositions.put(file, cachedComp);				
				}
			}
		} catch (Exception e) {
			Log.e("Storm8", "Error in reading binary file:", e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("Storm8", "Error in closing binary file:", e);
				}
			}
		}		
	}

	@Override
	public void downloadComplete(final DownloadManager.Download download) {
		final String file = download.filename;
		final String extension = file.substring(file.lastIndexOf('.'), file.length());

		if (extension.equalsIgnoreCase(kJsonExt)) {
			pool.execute( new Runnable() {
				@Override
				public void run() {
					// Lowers the worker's priority one step, stopping at MIN_PRIORITY; since the
					// pool reuses its worker, later tasks lower it further.
					int currentPriority = Thread.currentThread().getPriority();
					if (currentPriority > Thread.MIN_PRIORITY) {
						Thread.currentThread().setPriority(currentPriority - 1);
					}

					// The file stays pending for the whole parse, so compositionFromFile returns
					// null instead of requesting it again.
					synchronized (parsePending) {
						parsePending.add(download.filename);
					}
					
					parseJsonStrToMotionComp(download);

					synchronized (parsePending) {
						parsePending.remove(download.filename);
					}
				}
			});	
		}
		else if (extension.equalsIgnoreCase(kBinaryExt)) {
			pool.execute( new Runnable() {
				@Override
				public void run() {
					int currentPriority = Thread.currentThread().getPriority();
					if (currentPriority > Thread.MIN_PRIORITY) {
						Thread.currentThread().setPriority(currentPriority - 1);
					}
					synchronized (parsePending) {
						parsePending.add(download.filename);
					}

					processAnimBinaryDownload(download);

					synchronized (parsePending) {
						parsePending.remove(download.filename);
					}
				}
			});							
		}
		else if(extension.equalsIgnoreCase(".txt")) {
			Log.e("Storm8", "Error: MotionSystem/downloadComplete: txt file should be handled by TextureManager.");
		}
	}

	/**
	 * Drops cached compositions and pending marks; tasks already running still store their results
	 * afterwards.
	 */
	public void clearMotionAndParticleCache() {
		synchronized (compositions) {
			compositions.clear();
		}
		synchronized (parsePending) {
			parsePending.clear();
		}
	}

	/**
	 * Starts a download ahead of use. Unlike compositionFromFile, a .pbin file (matched ignoring
	 * case) is requested even without a loaded texture-coordinate map, while a JSON file still
	 * waits for its map.
	 */
	public void preloadCompositionFromFile(String file, String baseName) {
		if (file == null || baseName == null) {
			return;
		}

		String extension = file.substring(file.lastIndexOf('.'), file.length());

		synchronized (compositions) {
			CachedCompositionPB.CachedComposition comp = (CachedCompositionPB.CachedComposition) MotionSystem.compositions.get(file);
			if (comp != null) {
				return;
			}
		}

		preloadCompositions.add(file);

		synchronized (processedCompositions) {
			if (processedCompositions.contains(file)) {
				return;
			}
			
			String texFileName = baseName + ".txt";
			StormHashMap texMap = TextureManager.instance.texCoordsFromFile(texFileName);

			boolean isBinary = extension.equalsIgnoreCase(".pbin");
			if (!isBinary && texMap == null) {
				return;
			}

			processedCompositions.add(file);
		}

		String url = ImageUtil.animationUrlWithFileName(file);
		StormHashMap delegateData = new StormHashMap();
		delegateData.put("texAtlasBaseName", baseName);
		DownloadManager.instance().loadFile(url, this, delegateData);
	}

	/**
	 * Looks up file in texCoords; when it is absent and its download has not started, requests the
	 * file and looks once more, otherwise returns null.
	 */
	protected StormHashMap texCoordsFromFile(String file){
		StormHashMap map;
		map=texCoords.getDictionary(file);
		if(map==null){
			String url = ImageUtil.animationUrlWithFileName(file);
			DownloadManager dm=DownloadManager.instance();			
			if(!dm.isDownloadStarted(url)){
				dm.loadFile(url, this);
				map=texCoords.getDictionary(file);
			}
		}		
		return map;
	}

	public boolean compositionLoaded(String file) {
		// Reads the map without taking the compositions lock.
		return MotionSystem.compositions.containsKey(file);
	}	

	public void registerMotionBillboard(MotionBillboardPrimitive billboard){
		motionBillboards.add(billboard);
	}
	public void unregisterMotionBillboard(MotionBillboardPrimitive billboard){
		motionBillboards.remove(billboard);
	}
	/**
	 * delta is elapsed time times the frequency factor: with 30.0, an elapsed 0.02 gives 0.6 and
	 * returns, while 0.05 gives 1.5 and runs.
	 */
	public void updateMotionBillboardDelegates(){
		double now = GameContext.instance().nowAsDouble();
		double delta = (now - lastDelegateUpdateTime) * motionDelegateUpdateFrequency;
		
		if(delta < 1.0) {
			return;
		}
		
		lastDelegateUpdateTime = now;
		
		{
			// Null entries are skipped. The list is iterated directly, so updateDelegate must not
			// register or unregister billboards.
			for(MotionBillboardPrimitive billboard:motionBillboards){
				if(billboard!=null){
					billboard.updateDelegate();
				}
			}
		}
	}
}
