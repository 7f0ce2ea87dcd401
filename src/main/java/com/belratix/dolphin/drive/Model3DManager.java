/*
 * Caches Model3D objects by name, loading them from file on first request and holding models
 * registered by callers. A failed load is not stored, so a later request for the same name tries
 * the file again. The single shared manager is created on the first call to instance.
 */
package com.belratix.dolphin.drive;

import java.util.HashMap;
import java.util.Map;

public class Model3DManager 
{
    private Map<String, Model3D> models;
    private static Model3DManager instance = null;

    public Model3DManager()
    {
        models = new HashMap<String, Model3D>();
    }

    public Model3D loadWithFileName(String filename)
    {
        Model3D output = models.get(filename);
        if (output == null)
        {
            output = new Model3D();
           
            if (output.loadWithFileName(filename) == true)
            {
                models.put(filename, output);
            }
            else
            {
                output = null;
            }
        }
        return output;
    }

    /**
     * An existing entry under the same name is kept, and the new model is ignored.
     */
    public void registerModel3D (Model3D model3D, String name)
    {
        if (model3D != null && name != null)
        {
            Model3D m = models.get(name);
            if (m == null)
            {
                models.put (name, model3D);
            }
        }
    }

    public void unregisterModel3D(String name)
    {
        if (name != null)
            models.remove(name);
    }

    public static Model3DManager instance()
    {
        if (instance == null)
        {
            instance = new Model3DManager();
        }
        return instance;
    }
}
