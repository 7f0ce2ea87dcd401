/*
 * Builds and animates the map marker for one island: its icon, mist, cloud, dotted path to the
 * parent island, star-count badge, lock icon and stars-needed label. Each billboard is made lazily
 * by a private getter that caches it in a field. billboardList, refresh, setHidden and selfRefresh
 * all go through these getters, so any missing billboard is built on first use, and dealloc
 * releases them. The animateTo methods only record a start time, start value and target.
 * selfRefresh, run periodically, interpolates those fades with updateBillboardAlpha and clears the
 * start time once the target is reached. clearCloud starts a timed sequence that selfRefresh
 * carries out: it plays the cloud-clearing motion once and fades the mist with it.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelProgress;
import com.belratix.base.util.DownloadManager;
import com.belratix.casual.util.GraphicsUtils;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.Font;
import com.belratix.dolphin.drive.FontMetrics;
import com.belratix.dolphin.drive.GLStateManager;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.geometry.BezierCurve;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.motionLib.MotionBillboardPrimitive;

import java.util.ArrayList;
import java.util.List;

public class IslandDriveStar extends BubbleSelfRefreshDriveStar
{
  /**
   * Only when this is nonzero does pathToParentBillboards add an extra red marker at the Bézier
   * control point; at 0 no extra billboard is built.
   */
  private static int DEBUG_PATH_CONTROL_POINTS = 0;
  
  /**
   * Holds either a Billboard3DPrimitive stepped through texture frames or a
   * MotionBillboardPrimitive, depending on whether the island data names an animation scheme. It
   * stays null while the island is neither unlocked nor showing its lock.
   */
  private BillboardPrimitive iconBillboard;

  private Billboard3DPrimitive mistBillboard;
  private MotionBillboardPrimitive cloudBillboard;
  
  /**
   * Nonzero only while a cloud-clearing sequence started by clearCloud runs; selfRefresh resets it
   * to 0 when the sequence ends.
   */
  private double clearCloudStartTime;
  /**
   * Makes sure the clearing motion file is loaded only once per sequence, even though selfRefresh
   * passes the delay check on every later call.
   */
  private boolean startedCloudClearingAnimation;
  
  
  /**
   * Zero disables frame stepping in selfRefresh; otherwise a frame lasts 1/framerate seconds, so 4
   * gives 0.25 s per frame.
   */
  private float iconAnimationFramerate;
  private List<String> iconAnimationFrames;
  private int lastIconFrameIndex;
  private double lastIconFrameTime;

  /**
   * The last alpha passed to setCurrentAlpha; icon fades start from it and
   * recreateIconBillboardForDownload reapplies it.
   */
  private float currentAlpha = 1;
  
  private float iconAlphaStartValue;
  private float iconAlphaTargetValue;
  /**
   * A start time of 0 means no icon fade is pending; selfRefresh interpolates only while it is
   * nonzero, so the time doubles as the animating flag. The path and star-count start times below
   * work the same way.
   */
  private double iconAlphaStartTime = 0;

  private float pathAlphaStartValue;
  private float pathAlphaTargetValue;

  private double pathAlphaStartTime = 0;

  private float starCountAlphaStartValue;
  private float starCountAlphaTargetValue;
  private double starCountAlphaStartTime = 0;
  
  /**
   * Last totals used for the star-count text; refreshStarCount compares fresh sums against these
   * to decide whether the text must be rebuilt.
   */
  private int islandStarCount;
  private int islandMaxStarCount;
  
  private List<BillboardPrimitive> pathToParentBillboards;
  
  private Billboard3DPrimitive starCountBackground;
  private Billboard3DPrimitive starCountText;


  
  /**
   * One font shared by every instance, created on first use by starCountFontInstance.
   */
  static Font starCountFontInstance_;

  private Billboard3DPrimitive lockBillboard;
  private Billboard3DPrimitive lockThresholdBackgroundBillboard;
  private Billboard3DPrimitive lockThresholdNeededBillboard;



  
  public IslandDriveStar(DriveModel model, int frequency)
  {
    super(model, frequency);
    
    // The cast requires the model to be an Island; every other accessor relies on the same cast.
    this.setPosition(((Island)model).position());
    
    this.islandStarCount = 0;
    this.islandMaxStarCount = 0;
    
    // With both totals at 0, an island without levels leaves them unchanged and no text is
    // discarded.
    refreshStarCount();
  }
  

  /**
   * Counts three possible stars per level and adds the stars recorded in each level's progress.
   * For example, four levels with progress 3, 2, none and 1 give 6 of 12. On a change it only
   * discards the text billboard; starCountText builds the new text on its next call.
   */
  private void refreshStarCount()
  {
    int maxStarCount = 0;
    int starCount = 0;
    
    // The progress entry may be null when the island has no saved progress; the checks below then
    // count 0 stars for every level.
    IslandProgress ip = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(this.island().islandNumber));
    
    int levelIndex = 0;
    if(this.island().levels() != null)
    {
      for(LevelDescriptor ld : this.island().levels()) 
      {
        // Every level adds to the maximum, including levels with no progress entry.
        maxStarCount += 3;
        
        if(ip != null && 
            ip.levelProgress != null &&
            ip.levelProgress.get(Island.levelKey(levelIndex)) != null) 
        {
          // Keys come from the position in levels(), so the order of that list decides which
          // progress entry belongs to which level.
          LevelProgress lp = (LevelProgress) ip.levelProgress.get(Island.levelKey(levelIndex));
          starCount += lp.stars;
        }
        levelIndex++;
      }
    }
    
    // Don't bother refreshing the text billboard if no values have changed because this method is called every 30 frames. 
    if(maxStarCount != this.islandMaxStarCount || starCount != this.islandStarCount)
    {
      this.islandMaxStarCount = maxStarCount;
      this.islandStarCount = starCount;
      
      // Lazy initialization with refreshing
      if(this.starCountText != null) {
        this.starCountText.dealloc();
        this.starCountText = null;
      }
    }
  }
  
  
  
  /**
   * Typed view of the model that the getters use to read island state and data.
   */
  protected Island island() { return (Island)model; }
  
  /**
   * Scratch vectors that pathToParentBillboards reuses instead of allocating; they carry no
   * meaning between calls.
   */
  final Vertex parentPosition = Vertex.make();
  final Vertex myPosition = Vertex.make();
  final Vertex vector = Vertex.make();
  final Vertex normal = Vertex.make();
  final Vertex controlPoint = Vertex.make();
  
  @Override
  public Vertex position()
  {
    // Reads the model's current position rather than the value copied in the constructor.
    Island m = (Island)model;
    return m.position();
  }

  @Override 
  public void dealloc() 
  {
    if(iconBillboard != null) {
      iconBillboard.dealloc();
      iconBillboard = null;
    }
    if(mistBillboard != null) {
      mistBillboard.dealloc();
      mistBillboard = null;
    }
    
    if(cloudBillboard != null) {
      cloudBillboard.dealloc();
      cloudBillboard = null;
    }
    
    // The list is emptied but kept non-null, so a later pathToParentBillboards call returns it
    // empty instead of rebuilding it.
    if(pathToParentBillboards != null) 
    {
      for(BillboardPrimitive p : pathToParentBillboards)
        p.dealloc();
      
      pathToParentBillboards.clear();
    }
    
    if(starCountBackground != null) {
      starCountBackground.dealloc();
      starCountBackground = null;
    }
    
    if(starCountText != null) {
      starCountText.dealloc();
      starCountText = null;
    }
    if(lockBillboard != null) {
      lockBillboard.dealloc();
      lockBillboard = null;
    }
    
    if(lockThresholdBackgroundBillboard != null) {
      lockThresholdBackgroundBillboard.dealloc();
      lockThresholdBackgroundBillboard = null;
    }
    
    if(lockThresholdNeededBillboard != null) {
      lockThresholdNeededBillboard.dealloc();
      lockThresholdNeededBillboard = null;
    }
    
    super.dealloc();
  }
  
  @Override
  public int billboardList(BillboardPrimitive[] buffer)
  {
    // Billboards are appended after the base class entries and the new count is returned. The
    // buffer needs room for up to eight more entries plus one per path dot. Calling this builds
    // any missing billboard.
    int count = super.billboardList(buffer);
    
    // Build list of all the billboards we need
    
    BillboardPrimitive icon = iconBillboard();
    // The icon is null while the island is neither unlocked nor showing its lock, and is then left
    // out of the list.
    if(icon != null) {
      buffer[count++] = icon;
    }
    
    buffer[count++] = mistBillboard();
    
    buffer[count++] = cloudBillboard();
    
    for(BillboardPrimitive p : pathToParentBillboards()) {
      buffer[count++] = p;
    }
    
    buffer[count++] = starCountBackground();
    buffer[count++] = starCountText();
    
    buffer[count++] = lockBillboard();
    buffer[count++] = lockThresholdBackgroundBillboard();
    buffer[count++] = lockThresholdNeededBillboard();
    
    return count;
  }
  
  @Override
  public void refresh()
  {
    // Restores the refresh frequency that setHidden(true) sets to 0.
    this.setRefreshFrequency(AppOffset.ISLAND_REFRESH_FREQUENCY);

    iconBillboard();
    mistBillboard();
    pathToParentBillboards();
    cloudBillboard();
    
    // Runs before starCountText so that changed totals discard the old text first and a new one is
    // built right after.
    refreshStarCount();
    starCountBackground();
    starCountText();
    
    lockBillboard();
    lockThresholdBackgroundBillboard();
    
    // The stars-needed count depends on totalStars, which can change between refreshes, so the
    // label is always rebuilt here.
    if(lockThresholdNeededBillboard != null) {
      lockThresholdNeededBillboard.dealloc();
      lockThresholdNeededBillboard = null;
    }
    
    lockThresholdNeededBillboard(); // force creation
    
  }
  
  @Override
  public void setHidden(boolean hidden) 
  {
    // Unlike the other billboards, the icon is not forced into existence by hiding or showing.
    if(iconBillboard != null) 
    {
      iconBillboard.setHidden(hidden);
    }
    
    starCountBackground().setHidden(hidden);
    starCountText().setHidden(hidden);
    
    setPathsHidden(hidden);
    
    // Hiding hides everything and stops self refresh. Showing does not show everything: it
    // re-derives cloud and mist from the lock state and the lock visuals from the island's flags.
    if(hidden) 
    {
      cloudBillboard().setHidden(hidden);
      mistBillboard().setHidden(hidden);
      
      lockBillboard().setHidden(hidden);
      lockThresholdBackgroundBillboard().setHidden(hidden);
      lockThresholdNeededBillboard().setHidden(hidden);
      
      setRefreshFrequency(0);
    } 
    else 
    {
      // NOT hidden state
      cloudBillboard().setHidden(island().unlocked());
      mistBillboard().setHidden(island().unlocked());
      
      lockBillboard().setHidden(!island().showLockBillboard());
      lockThresholdBackgroundBillboard().setHidden(!island().showLockThresholdBillboard());
      lockThresholdNeededBillboard().setHidden(!island().showLockThresholdBillboard());
    }
  }
  

  protected void setCurrentAlpha(float alpha)
  {
    this.currentAlpha = alpha;
    
    if(iconBillboard != null)
      iconBillboard.alphaMultiplier = alpha;
    // Mist and cloud keep their own base alpha constants scaled by the given alpha. Star count and
    // paths are left alone because they have their own fades.
    mistBillboard().alphaMultiplier = AppOffset.ISLAND_MIST_ALPHA * alpha;
    
    cloudBillboard().alphaMultiplier = AppOffset.ISLAND_CLOUD_ALPHA * alpha;
    
    lockBillboard().alphaMultiplier = alpha;
    lockThresholdBackgroundBillboard().alphaMultiplier = alpha;
    lockThresholdNeededBillboard().alphaMultiplier = alpha;
  }
  
  
  
  public void recreateIconBillboardForDownload()
  {
      // Acts only when an icon already exists. The getter then rebuilds it, which checks the
      // texture again, and the previous alpha is reapplied.
      float alphaMultiplier = this.currentAlpha;
      
      if(this.iconBillboard != null) {
        iconBillboard.dealloc();
        iconBillboard = null;

        this.iconBillboard().alphaMultiplier = alphaMultiplier;
      }
  }
    
  protected boolean canUseTextureFile(String fileName) 
  {
    // A load is requested each time. The result is true only when the file is bundled or already
    // in the download cache, so callers skip setting a texture that is not yet available.
    DownloadManager.instance().loadFile(fileName, null);
    boolean isBundled       = DownloadManager.instance().isBundled(fileName);
    boolean isDownloadCached = (DownloadManager.instance().getCachedFile(fileName) != null);
    return (isBundled || isDownloadCached); 
  }
  
  private BillboardPrimitive iconBillboard() 
  {
    // When the icon is not to be shown, it stays null and the check is repeated on the next call.
    if(iconBillboard == null && shouldShowIslandBillboard())
    {
      IslandData islandData = island().islandData;
      
      // A null or empty scheme selects frame-by-frame texture animation; any other value selects
      // the motion path below.
      if(islandData.iconAnimationScheme() == null || islandData.iconAnimationScheme().length() == 0) 
      {
        this.iconAnimationFramerate = islandData.iconAnimationFramerate();
        // Framerate and frame list are kept for selfRefresh to step through; only the first frame
        // is applied here.
        this.iconAnimationFrames = (List<String>) islandData.iconAnimationFrames();
        
        Billboard3DPrimitive bp = new Billboard3DPrimitive(this);
        bp.setLayer(AppOffset.ISLAND_ICON_LAYER);
  
        Model3D model = new Model3D();
        InterleavedVertex[] vertices = new InterleavedVertex[4];
  
        for(int i = 0; i < 4; ++i) {
          vertices[i] = new InterleavedVertex();
        }
        
        GraphicsUtils.makeVerticallyFlippedCenteredQuad(vertices, islandData.iconWidth(), islandData.iconHeight());
        
        model.addQuad(vertices);
        bp.addModel(model);
        
        if(iconAnimationFrames != null && iconAnimationFrames.size() > 0) 
        {
          String fileName = iconAnimationFrames.get(0);
          if(canUseTextureFile(fileName)) {
            bp.setTextureFile(fileName);
          }
        }
        
        bp.blendMode = GLStateManager.BlendMode.BlendAlpha;
        iconBillboard = bp;
      }
      else
      {
        // New motion scheme
        MotionBillboardPrimitive mp = new MotionBillboardPrimitive(this);
        String iconAnimationScheme = islandData.iconAnimationScheme();
        mp.setLayer(AppOffset.ISLAND_ICON_LAYER);
        mp.setWidth(islandData.iconWidth());
        mp.setHeight(islandData.iconHeight());
        
        String[] array = iconAnimationScheme.split(",");
        
        // The first comma-separated entry is the texture base name, checked with ".s8i" appended;
        // for "name,x" the file checked is "name.s8i".
        String fileName = array[0];
        
        if(canUseTextureFile(fileName + ".s8i")) {
          mp.loadMotionFile(iconAnimationScheme, fileName);
        }
        iconBillboard = mp;
      }
    }
    return iconBillboard;
  }
  
  protected boolean shouldShowIslandBillboard()
  {
    // The icon is shown both for unlocked islands and for locked ones that display their lock.
    return (island().unlocked() || island().showLockBillboard());
  }

  private Billboard3DPrimitive mistBillboard()
  {
    if(mistBillboard == null) 
    {
      IslandData islandData = island().islandData;
      Billboard3DPrimitive bp = new Billboard3DPrimitive(this);
      bp.setLayer(AppOffset.MIST_LAYER);

      Model3D model = new Model3D();
      InterleavedVertex[] vertices = new InterleavedVertex[4];

      for(int i = 0; i < 4; ++i) {
        vertices[i] = new InterleavedVertex();
      }

      float scale = AppOffset.ISLAND_MIST_SCALE;
      // The mist quad is the icon size scaled by ISLAND_MIST_SCALE.
      GraphicsUtils.makeVerticallyFlippedCenteredQuad(vertices, islandData.iconWidth() * scale, islandData.iconHeight() * scale);
      
      model.addQuad(vertices);
      bp.addModel(model);
      
      bp.setTextureFile("island_mist.s8i");
      
      bp.blendMode = GLStateManager.BlendMode.BlendAlpha;
      
      // Mist starts visible only while the island is locked.
      bp.setHidden(island().unlocked());
      
      mistBillboard = bp;
    }

    return mistBillboard;
  }
  
  
  private Billboard3DPrimitive lockBillboard()
  {
    if(lockBillboard == null) 
    {
      IslandData islandData = island().islandData;
      Billboard3DPrimitive bp = new Billboard3DPrimitive(this);
      bp.setLayer(AppOffset.LOCK_LAYER);

      Model3D model = new Model3D();
      InterleavedVertex[] vertices = new InterleavedVertex[4];

      for(int i = 0; i < 4; ++i) {
        vertices[i] = new InterleavedVertex();
      }

      float scale = AppOffset.ISLAND_LOCK_SCALE;
      GraphicsUtils.makeVerticallyFlippedCenteredQuad(vertices, islandData.iconWidth() * scale, islandData.iconHeight() * scale);
      
      model.addQuad(vertices);
      bp.addModel(model);
      
      bp.setTextureFile("island_lock.s8i");
      
      bp.blendMode = GLStateManager.BlendMode.BlendAlpha;
      
      // Initial visibility follows the island's show-lock flag; selfRefresh keeps it in step
      // afterwards.
      bp.setHidden(!island().showLockBillboard());
      
      lockBillboard = bp;
    }

    return lockBillboard;
  }
  
  private Billboard3DPrimitive lockThresholdBackgroundBillboard()
  {
    if(lockThresholdBackgroundBillboard == null) 
    {
      Billboard3DPrimitive bp = new Billboard3DPrimitive(this);
      bp.setLayer(103);

      Model3D model = new Model3D();
      InterleavedVertex[] vertices = new InterleavedVertex[4];

      for(int i = 0; i < 4; ++i) {
        vertices[i] = new InterleavedVertex();
      }

      GraphicsUtils.makeVerticallyFlippedCenteredQuad(vertices, AppOffset.STAR_THRESHOLD_WIDTH, AppOffset.STAR_THRESHOLD_HEIGHT);
      
      model.addQuad(vertices);
      bp.addModel(model);
      
      bp.setTextureFile("lock_star_requirement.s8i");
      
      bp.blendMode = GLStateManager.BlendMode.BlendAlpha;
      
      bp.setHidden(!island().showLockThresholdBillboard());
      
      lockThresholdBackgroundBillboard = bp;
    }

    return lockThresholdBackgroundBillboard;
  }
  
  private Billboard3DPrimitive lockThresholdNeededBillboard()
  {
    if(lockThresholdNeededBillboard == null) 
    {
      FontMetrics fontMetrics = new FontMetrics((float) AppOffset.STAR_THRESHOLD_TEXT_SIZE, FontMetrics.FontJustification.FontJustificationLeft);
      
      Font font = starCountFontInstance();
      // The shown value is the threshold minus the stars already earned; a threshold of 20 with 14
      // stars shows "6". Nothing clamps it at zero.
      int starsNeeded = this.island().islandData.starThreshold - this.island().totalStars.intValue();
      
      this.lockThresholdNeededBillboard = font.createBillboard3DPrimitive(String.valueOf(starsNeeded), fontMetrics, this);
      this.lockThresholdNeededBillboard.setLayer(AppOffset.LOCK_THRESHOLD_NEEDED_LAYER);
      this.lockThresholdNeededBillboard.blendMode = GLStateManager.BlendMode.BlendAlpha;
      this.lockThresholdNeededBillboard.setHidden(!island().showLockThresholdBillboard());
      this.lockThresholdNeededBillboard.setColor(new Color(0x66, 0x67, 0x66, 0xFF));
      // Mirrored along z in the same way as the star-count text.
      this.lockThresholdNeededBillboard.setScale(1,1,-1);
      
      lockThresholdNeededBillboard.setOffset(AppOffset.STAR_THRESHOLD_NEEDED_OFFSET);
    }
    
    return lockThresholdNeededBillboard;
  }

  
  /**
   * Works in coordinates relative to this island, using positionX and positionY as the x and z
   * axes. The list is built once and cached, even when it ends up empty.
   */
  private List<BillboardPrimitive> pathToParentBillboards() 
  {
    if(pathToParentBillboards == null) 
    {
      pathToParentBillboards = new ArrayList<BillboardPrimitive>();

      IslandData islandData = island().islandData;

      if(islandData.numPathPoints() > 0) 
      {
        CGPoint[] vertexes = new CGPoint[3];

        IslandData parentData = island().parentIslandData();
        // Without a parent, the parent end is the origin, so vector becomes the negative of this
        // island's position.
        if(parentData != null) {
          parentPosition.set( parentData.positionX, 0, parentData.positionY );
        }
        else {
          parentPosition.set(0, 0, 0);
        }
        
        myPosition.set( islandData.positionX, 0, islandData.positionY );
        
        // Calculate the control point for the bezier curve
        parentPosition.subtract(myPosition, vector);
  
        // This normal is perpendicular to vector in the XZ plane, with its length scaled by
        // pathCurveFactor, which sets how far the path bows sideways.
        normal.set(vector.z, 0, -vector.x);
        normal.setLength(normal.getLength() * islandData.pathCurveFactor());
  
        // controlPoint = normal + 1/2*vector
  
        vector.divide(2).add(normal, controlPoint);
  
        vertexes[0] = new CGPoint(vector.x, vector.z);
        vertexes[1] = new CGPoint(controlPoint.x, controlPoint.z);
        vertexes[2] = new CGPoint(0,0);
  
        BezierCurve bezier = new BezierCurve(vertexes, 3);
  
        // For numPathPoints 5, numberOfPoints is 6 and the array has 7 slots. Indices 0 and 6 are
        // treated as the curve ends, and indices 1 to 5 are candidate dots.
        int numberOfPoints = islandData.numPathPoints() + 1;
        CGPoint[] pathPoints = new CGPoint[numberOfPoints + 1];
  
        int i = 0;
        for(i = 0; i < numberOfPoints+1; ++i)
        {
          pathPoints[i] = new CGPoint();
        }
  
        bezier.curveVertices(pathPoints, numberOfPoints);
        
        float parentPathMargin = islandData.parentPathMargin();
        float myPathMargin = islandData.pathMargin();
        
        for(i = 1; i < numberOfPoints; ++i) 
        {
          float d1 = GraphicsUtils.distanceFrom(pathPoints[0], pathPoints[i]);
          float d2 = GraphicsUtils.distanceFrom(pathPoints[numberOfPoints], pathPoints[i]);
          
          // A dot is skipped when it lies within parentPathMargin of the parent end (index 0) or
          // within pathMargin of this island's end.
          if(d1 < parentPathMargin || d2 < myPathMargin) {
            continue; 
          }
          
          Billboard3DPrimitive bp = new Billboard3DPrimitive(this);
          bp.setLayer(AppOffset.PATH_LAYER);
          
          Model3D model = new Model3D();
          InterleavedVertex[] quadVertices = new InterleavedVertex[4];
          
          for(int j = 0; j < 4; ++j) {
            quadVertices[j] = new InterleavedVertex();
          }
  
          GraphicsUtils.makeVerticallyFlippedCenteredQuad(quadVertices, AppOffset.PATH_BILLBOARD_WIDTH, AppOffset.PATH_BILLBOARD_HEIGHT);
            
          model.addQuad(quadVertices);
          bp.addModel(model);
          
          bp.setTextureFile("path.s8i");
  
          bp.blendMode = GLStateManager.BlendMode.BlendAlpha;
  
          // Each dot is placed at its curve point in the XZ plane, relative to this island.
          bp.setOffset( pathPoints[i].x, 0, pathPoints[i].y );
  
          pathToParentBillboards.add(bp);
        }
        
        if(IslandDriveStar.DEBUG_PATH_CONTROL_POINTS != 0) 
        {
          Billboard3DPrimitive bp = new Billboard3DPrimitive(this);
          bp.setLayer(1000);

          Model3D model = new Model3D();
          InterleavedVertex[] quadVertices = new InterleavedVertex[4];

          for(int j = 0; j < 4; ++j) {
            quadVertices[j] = new InterleavedVertex();
          }

          GraphicsUtils.makeVerticallyFlippedCenteredQuad(quadVertices, 0.2f, 0.2f);

          model.addQuad(quadVertices);
          bp.addModel(model);

          bp.setTextureFile("line_dot.s8i");

          bp.blendMode = GLStateManager.BlendMode.BlendAlpha;

          bp.setOffset( vertexes[1].x, 0, vertexes[1].y );

          bp.setColor(new Color(255,0,0,255));
          
          pathToParentBillboards.add(bp);
        }
      }
    }
    
    return pathToParentBillboards; 
  }
  
  private MotionBillboardPrimitive cloudBillboard() 
  {
    if(cloudBillboard == null) 
    {
      IslandData islandData = island().islandData;
      MotionBillboardPrimitive mp = new MotionBillboardPrimitive(this);
      mp.setLayer(AppOffset.CLOUD_LAYER);

      mp.setWidth(islandData.iconWidth());
      mp.setHeight(islandData.iconHeight());

      // The idle motion file is the scheme name plus ".json" and the texture uses the bare name;
      // the clearing animation in selfRefresh uses ".pbin" instead.
      String motionFile = islandData.cloudIdleAnimationScheme() + ".json";
      String textureFile = islandData.cloudIdleAnimationScheme();
      mp.loadMotionFile(motionFile, textureFile);
      
      mp.setHidden(island().unlocked());

      this.cloudBillboard = mp;
    }
    return this.cloudBillboard;
  }
  
  private Billboard3DPrimitive starCountBackground() 
  {
    if(this.starCountBackground == null) 
    {
      IslandData islandData = island().islandData;

      this.starCountBackground = new Billboard3DPrimitive(this);
      this.starCountBackground.setLayer(AppOffset.STAR_COUNT_BACKGROUND_LAYER);

      Model3D model = new Model3D();
      InterleavedVertex[] vertices = new InterleavedVertex[4];
      
      for(int j = 0; j < 4; ++j) {
        vertices[j] = new InterleavedVertex();
      }
      
      // The badge is as wide as the icon and a quarter as tall, and is moved a quarter icon height
      // along negative z. A 2 by 2 icon gives a 2 by 0.5 badge at z of -0.5.
      GraphicsUtils.makeVerticallyFlippedCenteredQuad(vertices, islandData.iconWidth(), islandData.iconWidth() / 4.0f);
      model.addQuad(vertices);
      
      this.starCountBackground.addModel(model);
      this.starCountBackground.setTextureFile("star_island_container.s8i");
      
      this.starCountBackground.setOffset(0, 0, -islandData.iconHeight() / 4.0f);
      
      this.starCountBackground.blendMode = GLStateManager.BlendMode.BlendAlpha;
    }
    
    return this.starCountBackground;
  }
  
  private Billboard3DPrimitive starCountText() 
  {
    if(this.starCountText == null) 
    {
      this.island().unlocked();
      
      FontMetrics fontMetrics = new FontMetrics((float) AppOffset.STAR_COUNT_TEXT_SIZE, FontMetrics.FontJustification.FontJustificationCenter);
      
      Font font = IslandDriveStar.starCountFontInstance();
      // Shows earned over possible stars, for example "6/12", using the totals cached by
      // refreshStarCount.
      this.starCountText = font.createBillboard3DPrimitive(this.islandStarCount + "/" + this.islandMaxStarCount, fontMetrics, this);
      
      this.starCountText.setOffset(AppOffset.STAR_COUNT_TEXT_OFFSET);
      
      this.starCountText.setLayer(AppOffset.STAR_COUNT_TEXT_LAYER);
      
      this.starCountText.setScale(1, 1, -1);
      
      this.starCountText.blendMode = GLStateManager.BlendMode.BlendAlpha;
      this.starCountText.setColor(AppOffset.STAR_COUNT_TEXT_COLOR);
      // Reads the background field directly, so starCountBackground must have been built first, as
      // refresh and billboardList do. The text then starts with the badge's visibility and alpha.
      this.starCountText.setHidden(this.starCountBackground.isHidden());
      this.starCountText.alphaMultiplier = this.starCountBackground.alphaMultiplier;
    }
    
    return this.starCountText;
  }
  

  private void setPathsHidden(boolean hidden) 
  {
    for(BillboardPrimitive p : pathToParentBillboards()) {
      p.setHidden(hidden);
    }
  }


  public void animateToIconAlphaValue(float toAlpha)
  {
    // The fade starts from currentAlpha, so a call made during a fade continues from the alpha
    // last applied. A target equal to it starts nothing.
    if(toAlpha != currentAlpha) 
    {
      iconAlphaStartTime = GameContext.instance().nowAsDouble();
      iconAlphaStartValue = currentAlpha;
      iconAlphaTargetValue = toAlpha;
    }
  }


  public void animateToPathAlphaValue(float toAlpha)
  {
    // All path dots share one alpha, so the first dot supplies the start value; with no dots
    // nothing is recorded.
    if(pathToParentBillboards().size() > 0) 
    {
      BillboardPrimitive b = pathToParentBillboards().get(0);
  
      if(toAlpha != b.alphaMultiplier) 
      {
        pathAlphaStartTime = GameContext.instance().nowAsDouble();
        pathAlphaStartValue = b.alphaMultiplier;
        pathAlphaTargetValue = toAlpha;
      }
    }
  }

  
  /**
   * The fade starts from the star count background's alpha; the background is made if the island
   * has not been shown yet.
   */
  public void animateToStarCountAlphaValue(float toAlpha)
  {
    // Reading the background through its getter builds it when needed, so the comparison never
    // sees a null badge.
    if(toAlpha != this.starCountBackground().alphaMultiplier) 
    {
      this.starCountAlphaStartTime = GameContext.instance().nowAsDouble();
      this.starCountAlphaStartValue = this.starCountBackground.alphaMultiplier;
      this.starCountAlphaTargetValue = toAlpha;
    }
  }
  

  public void clearCloud()
  {
    // The existing cloud and mist billboards are shown even if the island is already unlocked;
    // selfRefresh then runs the clearing sequence from this time.
    this.clearCloudStartTime = GameContext.instance().nowAsDouble();
    this.startedCloudClearingAnimation = false;
    this.cloudBillboard.setHidden(false); // To make sure we see the animated one
    this.mistBillboard.setHidden(false);  // Same
  }
  
  
  // Reports the island as fully loaded once it is bundled.
  @Override
  public float progress()
  {
	  IslandData islandData = island().islandData;
	  boolean b = islandData.bundled;
	  
	  return (b) ? 1.0f : 0.0f;
  }
  
  /**
   * Linear interpolation: start plus (target minus start) times elapsed over duration. For 0 to 1
   * over 0.5 s with 0.25 s elapsed it gives 0.5. After the duration it returns the target exactly,
   * which lets callers end a fade with an equality test.
   */
  private float updateBillboardAlpha(double alphaStartTime, float alphaTargetValue, float alphaStartValue) 
  {
    final float timeToAnimate = AppOffset.MAP_ALPHA_ANIMATION_DURATION;
    
    double now = GameContext.instance().nowAsDouble();
    double fraction = (now - alphaStartTime) / timeToAnimate;
    float total = 0;
    
    if(fraction <= 1.0) 
    {
      float alphaDelta = alphaTargetValue - alphaStartValue;
      alphaDelta *= fraction;
      total = alphaStartValue + alphaDelta;
    } 
    else 
    {
      total = alphaTargetValue;
    }
    
    return total;
  }
  
  
  
  @Override
  public void selfRefresh()
  {
    super.selfRefresh();
    
    // Read once so every animation in this pass uses the same time.
    double now = GameContext.instance().nowAsDouble();
    
    boolean isUnlocked = this.island().unlocked();
    
    // Adjust Icon alpha
    
    if(iconAlphaStartTime != 0) 
    {
      float newIconAlpha = updateBillboardAlpha(iconAlphaStartTime, iconAlphaTargetValue, iconAlphaStartValue);
      // Also scales mist, cloud and lock billboards, not only the icon.
      setCurrentAlpha(newIconAlpha);
      
      // If we've just finished, then zero out
      if(newIconAlpha == iconAlphaTargetValue) {
        iconAlphaStartTime = 0;
      }
    }
    
    // Adjust Path alpha
    
    if(pathAlphaStartTime != 0) 
    {
      float newAlphaMultiplier = updateBillboardAlpha(pathAlphaStartTime, pathAlphaTargetValue, pathAlphaStartValue);
      
      // If we've just finished, then zero out
      if(newAlphaMultiplier == pathAlphaTargetValue) {
        pathAlphaStartTime = 0;
      }
      
      for(BillboardPrimitive p : pathToParentBillboards()) {
        p.alphaMultiplier = newAlphaMultiplier; 
      }
    }
    
    // This runs before the star-count fade below, so a running fade overrides this zeroing within
    // the same pass.
    if(!isUnlocked) { // Keep the star count invisible while the island is locked.
      starCountText().alphaMultiplier = 0.0f;
      starCountBackground().alphaMultiplier = 0.0f;
    }

    // Update star count background and text
    
    if(starCountAlphaStartTime != 0) 
    {
      float newAlphaMultiplier = updateBillboardAlpha(starCountAlphaStartTime, starCountAlphaTargetValue, starCountAlphaStartValue);
      
      if(newAlphaMultiplier == starCountAlphaTargetValue) {
        starCountAlphaStartTime = 0;
      }
      
      starCountBackground().alphaMultiplier = newAlphaMultiplier; 
      starCountText().alphaMultiplier = newAlphaMultiplier; 
    }
    
    // animations on the icon
    
    if(iconAnimationFramerate != 0) 
    {
      // Advances one frame each time a frame period has passed; the index wraps, so three frames
      // cycle 0, 1, 2, 0.
      if((now - lastIconFrameTime) > (1.0f/iconAnimationFramerate))
      {
        lastIconFrameTime = now;
        lastIconFrameIndex = (lastIconFrameIndex + 1) % iconAnimationFrames.size();
        
        if(iconBillboard != null) {
          iconBillboard.setTextureFile(iconAnimationFrames.get(lastIconFrameIndex));
        }
      }
    }
    
    IslandData islandData = island().islandData;
    
    // animations for the cloud
    if(clearCloudStartTime != 0)
    {
      // While clearing, the lock visuals still follow the island's flags on every pass.
      lockBillboard().setHidden(!island().showLockBillboard());
      lockThresholdBackgroundBillboard().setHidden(!island().showLockThresholdBillboard());
      lockThresholdNeededBillboard().setHidden(!island().showLockThresholdBillboard());
      
      double progress = now - clearCloudStartTime;

      // After the delay, the clearing motion replaces the idle one and is set to play once.
      if(progress >= AppOffset.ISLAND_CLOUD_CLEARING_ANIMATION_DELAY && !startedCloudClearingAnimation) {
        cloudBillboard().loadMotionFile(islandData.cloudClearingAnimationScheme() + ".pbin", islandData.cloudClearingAnimationScheme());
        cloudBillboard().numberOfPlays = 1; 
        startedCloudClearingAnimation = true;
      }
      
      if(progress >= AppOffset.ISLAND_CLOUD_CLEARING_ANIMATION_DELAY)
      {
        // Mist fades as the clearing motion advances: frame 4 of 10 gives 0.5 progress, so the
        // mist alpha is 0.5.
        float mistProgress = (this.cloudBillboard.curFrame+1)/(float)this.cloudBillboard.numFrames;
        mistBillboard().alphaMultiplier = 1.0f-mistProgress;
      }
            
      // After the hide delay the sequence ends, and cloud and mist fall back to the lock state.
      if(progress > AppOffset.ISLAND_CLOUD_HIDE_DELAY) {
        clearCloudStartTime = 0;
        startedCloudClearingAnimation = false;
        cloudBillboard().setHidden(isUnlocked);
        mistBillboard().setHidden(isUnlocked);
      }
    }
    else
    {
      // Outside a clearing sequence, all visibility is re-derived from island state on every
      // refresh.
      cloudBillboard().setHidden(isUnlocked);
      mistBillboard().setHidden(isUnlocked);
      lockBillboard().setHidden(!island().showLockBillboard());
      lockThresholdBackgroundBillboard().setHidden(!island().showLockThresholdBillboard());
      lockThresholdNeededBillboard().setHidden(!island().showLockThresholdBillboard());
    }
  }
  
  /**
   * Built lazily and shared by the star count and stars-needed labels of every island.
   */
  private static Font starCountFontInstance() 
  {
    if(IslandDriveStar.starCountFontInstance_ == null) {
      IslandDriveStar.starCountFontInstance_ = new Font("bubble_font_solid.s8i");
    }
    return IslandDriveStar.starCountFontInstance_;
  }
}
