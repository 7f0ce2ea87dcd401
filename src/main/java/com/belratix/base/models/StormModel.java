/*
 * Base model that registers each new instance with ModelObjectManager and can fill itself from a
 * StormHashMap. Each entry's key may first be renamed through customKeyMap. It is then tried as a
 * public setter taking the value's exact class. If that fails, it is tried as a public field,
 * where primitive fields are parsed from the value's text. An entry that fails every step is
 * skipped without error.
 */
package com.belratix.base.models;

import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class StormModel
{    
    public StormModel()
    {
        ModelObjectManager.registerModelObject(this);
    }

    public StormModel(StormHashMap dictionary)
    {
        this(dictionary, null);
    }

    public StormModel(StormHashMap dictionary, Map<String, String> customKeyMap)
    {
        ModelObjectManager.registerModelObject(this);

        // This runs inside the superclass constructor, so a subclass's own field initializers run
        // afterwards and overwrite values set here.
        if (dictionary != null)
        {
            Class<?> myselfClass = this.getClass();

            Iterator<Entry<String, Object>> iterator = dictionary.entrySet().iterator();

            while (iterator.hasNext())
            {
            	Entry<String, Object> entry = iterator.next();

                String key = entry.getKey();
                Object value = entry.getValue();

                //---------- Get the key ----------//
                String sKey = key;

                // Only keys present in customKeyMap are renamed; all other keys are used as they
                // are.
                if (customKeyMap != null && customKeyMap.containsKey(key))
                {
                    sKey = customKeyMap.get(key);
                }

                //---------- Get all the necessary objects and information first ----------//
                Class<?> cls;
                Field field;

                field = null;

                try
                {
                    String method = getSetMethodName(sKey);
                    
                    // The setter is looked up by the value's runtime class, so a String value
                    // matches only setX(String), never setX(int) or setX(Object). Any failure
                    // here, including a null value, falls through to the field path.
                    if (method != null && hasSetMethod(method)) 
                    {
                    	try 
                        {
	                    	Method m = myselfClass.getMethod(method, value.getClass());
	                    	
	                        if (m != null) {
	                        	m.invoke(this, value);
	                        	continue;
	                        }
                        } catch (NoSuchMethodException e) {
                        } catch (Exception e) {
                        }
                    }
                    
                    // getField finds only public fields, inherited ones included. A missing field
                    // throws, and the outer catch drops the entry.
                    field = myselfClass.getField(sKey);

                    if (field != null)
                    {
                        cls = field.getType();

                        if (cls == int.class)
                        {
                            // Numbers are parsed from toString, so "12" fills an int field, while
                            // "12.5" throws and leaves the field unchanged.
                            field.setInt(this, Integer.parseInt(value.toString()));
                        }
                        else if (cls == long.class)
                        {
                            field.setLong(this, Long.parseLong(value.toString()));
                        }
                        else if (cls == float.class)
                        {
                            field.setFloat(this, Float.parseFloat(value.toString()));
                        }
                        else if (cls == double.class)
                        {
                            field.setDouble(this, Double.parseDouble(value.toString()));
                        }
                        else if (cls == boolean.class)
                        {
                        	String sValue = value.toString();
                            boolean bValue = Boolean.parseBoolean(sValue);
                            
                            // Text other than a case-insensitive "true" counts as true only if it
                            // starts with a nonzero digit: "1" and "10" give true, "0" and "yes"
                            // give false.
                            if (!bValue && (sValue.length() > 0)) {
                            	char c = sValue.charAt(0);
                            	bValue = Character.isDigit(c) && (c != '0');
                            }

                        	field.setBoolean(this, bValue);
                        }
                        else if (cls == String.class)
                        {
                            field.set(this, value.toString());
                        }
                        else
                        {
                            // Other types receive the value object itself, null included; a type
                            // mismatch throws and the entry is skipped.
                            field.set(this, value);
                        }
                    }
                }
                catch (Exception e) {// NoSuchFieldException, IllegalAccessException
                }
            }
        }
    }

    public boolean hasSetMethod(String setMethodName) 
    {
    	// Lets ModelObjectManager decide whether this class has the setter before reflection is
    	// tried.
    	return ModelObjectManager.classHasSetter(this.getClass(), setMethodName);
    }

    private String getSetMethodName(String key)
    {
        String method = null;

        if (key != null && key.length() > 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            // Capitalizes only the first character, so "level" gives "setLevel"; a null or empty
            // key gives null.
            sb.append("set").append(Character.toUpperCase(key.charAt(0))).append(key.substring(1));

            method = sb.toString();
        }

        return method;
    }
}
