/*
 * Model3D with two extra public int fields, texKey and layer.
 */
package com.belratix.app.techdemo.views;

import com.belratix.dolphin.drive.Model3D;

public class Model3DLayer
  extends Model3D
{
  public int texKey;
  public int layer;
}
