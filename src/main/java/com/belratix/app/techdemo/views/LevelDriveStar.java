/*
 * Drives rendering of a level scene. It owns one bubble primitive on the bubble layer and a list
 * of particle billboards that it creates on request and prunes once they end. createParticleEffect
 * prunes ended effects before adding a new one, so the list holds live effects plus those started
 * since the last call. dealloc releases each owned primitive before handing off to the superclass,
 * and the instance must not be used after it, since the list and primitive references are nulled.
 */
package com.belratix.app.techdemo.views;

import com.belratix.app.AppOffset;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.particleSys.ParticleEmittersBillboardPrimitive;
import com.belratix.dolphin.view.SelfRefreshDriveStar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LevelDriveStar
  extends SelfRefreshDriveStar
{
  /**
   * Scratch vertex made once and handed to every particle scheme set up by createParticleEffect.
   */
  final Vertex cachedVertex;
  private BubblesPrimitive bubblesPrimitive;
  private List<ParticleEmittersBillboardPrimitive> particleBillboards = new ArrayList();
  private Billboard3DPrimitive goalBubbles;
  
  public LevelDriveStar(DriveModel model)
  {
    super(model);
    this.cachedVertex = Vertex.make();
    this.bubblesPrimitive = new BubblesPrimitive(this);
    this.bubblesPrimitive.setLayer(AppOffset.BUBBLE_LAYER);
  }
  
  protected void selfRefresh() {}
  
  protected LevelModel level()
  {
    // The cast fails with ClassCastException when the star was built over a model that is not a
    // LevelModel.
    return (LevelModel)this.model;
  }
  
  public void loadBubbleTextures()
  {
    this.bubblesPrimitive.loadBubbleTextures();
  }
  
  public void dealloc()
  {
    if (this.goalBubbles != null)
    {
      this.goalBubbles.dealloc();
      this.goalBubbles.ownerRelease();
      this.goalBubbles = null;
    }
    if (this.bubblesPrimitive != null)
    {
      this.bubblesPrimitive.dealloc();
      this.bubblesPrimitive.ownerRelease();
      this.bubblesPrimitive = null;
    }
    if (this.particleBillboards != null)
    {
      Iterator iterator = this.particleBillboards.iterator();
      while (iterator.hasNext())
      {
        ParticleEmittersBillboardPrimitive billboard = (ParticleEmittersBillboardPrimitive)iterator.next();
        billboard.dealloc();
        billboard.ownerRelease();
      }
    }
    this.particleBillboards.clear();
    this.particleBillboards = null;
    super.dealloc();
  }
  
  public void dirtyBubbleTextures()
  {
    // Sets the flag on the primitive directly; nothing is reloaded here.
    this.bubblesPrimitive.isTexturesDirty = true;
  }
  
  protected void cleanupParticleBillboards()
  {
    // Ended billboards are released with ownerClear here, while dealloc uses ownerRelease; null
    // entries are dropped without any release.
    ArrayList billboardsToKeep = new ArrayList();
    Iterator iterator = this.particleBillboards.iterator();
    while (iterator.hasNext())
    {
      ParticleEmittersBillboardPrimitive billboard = (ParticleEmittersBillboardPrimitive)iterator.next();
      if (billboard != null)
      {
        if (billboard.isEnded())
        {
          billboard.dealloc();
          billboard.ownerClear();
        }
        else
        {
          billboardsToKeep.add(billboard);
        }
      }
    }
    // Rebuilt in place so the list object itself is kept.
    this.particleBillboards.clear();
    this.particleBillboards.addAll(billboardsToKeep);
  }
  
  public ParticleEmittersBillboardPrimitive createParticleEffect(String effectPath, Vertex position, int cycles)
  {
    cleanupParticleBillboards();
    ParticleEmittersBillboardPrimitive billboard = new ParticleEmittersBillboardPrimitive(this);
    billboard.setSchemeFile(effectPath, cycles, this.cachedVertex);
    billboard.setHidden(false);
    billboard.setPosition(position);
    billboard.setLayer(AppOffset.BUBBLE_PARTICLE_LAYER);
    this.particleBillboards.add(billboard);
    return billboard;
  }
  
  public ParticleEmittersBillboardPrimitive createParticleEffect(String effectPath, Vertex position)
  {
    // Shorthand for a single cycle.
    return createParticleEffect(effectPath, position, 1);
  }
}
