/*
 * Turns org.json trees into Java values. Arrays become ArrayList, objects whose "type" names a
 * class in AppConfig.nameClassMap become new instances of that class, other objects become
 * StormHashMap, and scalars become numbers where they parse. A typed object is filled key by key,
 * first through a setter named from the key and then through a public field with that name. The
 * field's declared type steers the conversion. Setters are tried only for names recorded by
 * registerModelObject, so models should be registered before parsing.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.base.models.StormModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ModelObjectManager is a utility class for models to parse and populate.
 * 
 */
public class ModelObjectManager {
	
	/**
	 * Static and shared by all instances, so each class is scanned only once per process.
	 */
	private static HashSet<Class> registeredClasses = new HashSet<Class>();
	/**
	 * Holds setter names only, not which class owns them, pooled from every registered class.
	 */
	private static HashSet<String> registeredSetters = new HashSet<String>();
	/**
	 * Per instance, it maps a JSON key to its setter name so the name is built only once.
	 */
	private HashMap<String, String> setMethodNameCache = new HashMap<String, String>();
	
	/**
	 * Records the setter names of the model's class. This is NOT threadsafe.
	 */
	public static void registerModelObject(StormModel modelObject) {
		Class clazz = modelObject.getClass();
		if (!registeredClasses.contains(clazz)) {
			// getMethods returns public methods, inherited ones included, so setters from
			// superclasses are recorded too.
			Method[] methods = clazz.getMethods();
			for (Method method : methods) {
				String name = method.getName();
				if (name.startsWith("set")) {
					registeredSetters.add(name);
				}
			}
			registeredClasses.add(clazz);
		}
	}
	
	/**
	 * Only the shared name set is consulted: if any registered class has setLevel, every class
	 * asking for setLevel gets true. The getMethod lookup afterwards decides whether the method
	 * really exists.
	 */
	public static Boolean classHasSetter(Class clazz, String name) {
		return (registeredSetters.contains(name));
	}
	
	// given a type name, find a class
	Class findType(String name) {
		// Returns null for a name not in the map, which makes parseTree treat the object as an
		// untyped map.
		return AppConfig.nameClassMap.get(name);
	}
	
	/**
	 * Parses a StormHashMap
	 */	
	public StormHashMap parseHashMap(Object rawJSONValue) {
		// The result is null unless the top-level value parses to a StormHashMap. A JSON array
		// gives an ArrayList, and a typed object gives a model instance, so both return null, as
		// does an OutOfMemoryError.
		StormHashMap modelHash = null;
		
		try {
			Object modelObject = parseTree(rawJSONValue);
			if (modelObject instanceof StormHashMap) {
				modelHash = (StormHashMap)modelObject;
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return modelHash;
	}
	
	/**
	 *  Parses a boolean; values starting with a non-zero digit also count as true.
	 */
	private boolean parseBoolean(Object v) {
		// Examples: "true" in any case gives true, and so do "1" and "7x" because they start with
		// a non-zero digit. "0", "" and "yes" give false. A null argument throws
		// NullPointerException.
		String s = v.toString();
		boolean val = Boolean.parseBoolean(s);
		if (!val && s.length() > 0 && Character.isDigit(s.charAt(0)) && s.charAt(0) != '0') {
			val = true;
		}
		return val;
	}

	/**
	 * Returns an object based on it's type and creates an object.
	 */	
	public Object parseTree(Object rawJSONValue) {
		return parseTree(rawJSONValue, null, null);
	}
	
	// Converts a raw JSON value, coercing it to the expected type when one is given
	public Object parseTree(Object model, Class expectedValueType, Type[] expectedValueGenericTypes) {
		
		// A null input falls straight through and is returned as null.
		if (model != null) {
			if (expectedValueType != null) {
				try {
					String modelStr = model.toString();
					// When the target type is known, the value is coerced from its text, so "12"
					// for an int gives Integer 12. For an int target, "12.5" makes Integer.valueOf
					// throw, and the generic path below returns Float 12.5 instead. Targets not
					// listed here go straight to the generic path.
					if (expectedValueType == int.class || expectedValueType == Integer.class) { 
						return Integer.valueOf(modelStr);
					} else if (expectedValueType == long.class || expectedValueType == Long.class) { 
						return Long.valueOf(modelStr);
					} else if (expectedValueType == float.class || expectedValueType == Float.class) { 
						return Float.valueOf(modelStr);
					} else if (expectedValueType == double.class || expectedValueType == Double.class) { 
						return Double.valueOf(modelStr);
					} else if (expectedValueType == boolean.class || expectedValueType == Boolean.class) {
						return parseBoolean(model);
					} else if (expectedValueType == String.class) { 
						return modelStr;
					}
				} catch (Exception e) {
					// not convertible to the expected type; fall through to the generic parsing below
				}
			}
			if (model instanceof JSONArray) {
                JSONArray array = (JSONArray)model;
                Type expectedArrayValueType = null;
                // Only the first generic argument applies to arrays, so a List<Integer> field gets
                // its elements coerced to Integer.
                if (expectedValueGenericTypes != null && expectedValueGenericTypes.length > 0) {
                	expectedArrayValueType = expectedValueGenericTypes[0];
                }				
				model = parseJSONArray(array, expectedArrayValueType);
			}
			else if (model instanceof JSONObject) {
				JSONObject hash = (JSONObject)model;
				
				String typeStr = hash.optString("type");
				Class modelType = null;
				if (typeStr != null) {
					modelType = findType(typeStr);
				}
				// A "type" that names a known class turns the object into a model of that class.
				// Otherwise it stays a StormHashMap.
				if (modelType != null) {
				    // only parse our typed JSON as a class if we have a target class reference that matches it
				    if (expectedValueType == null || expectedValueType.isAssignableFrom(modelType)) {
					    model = parseTypedJSONObject(hash, modelType);
				    } else {
					    model = null;
				    }
				}
				else {
					// parseJSONObject uses only the second generic argument, to coerce values. For
					// HashMap<String, Long>, each value is parsed as Long.
					model = parseJSONObject(hash, expectedValueType, expectedValueGenericTypes);
				}
			}
			else {
				// Check for number types and convert them.                
                try {
                    // Untyped scalars are tried as Integer, then Long, then Float: "5" gives 5,
                    // "5000000000" overflows int and gives a Long, "2.5" gives a Float, and text
                    // such as "abc" stays as it is.
                    model = Integer.valueOf(model.toString());
                } catch(NumberFormatException e1){
                	try {
		                  model = Long.valueOf(model.toString());
                	}
                	catch (NumberFormatException e2) {
                		try {
    		                model = Float.valueOf(model.toString());
                		}
                		catch (NumberFormatException e3) {
                			// not a number; keep the value as is
                		}
                	}
                }
			}
		}

		return model;
	}
	
	/*
	 * Converts a JSONARRAY to an array list
	 */
	ArrayList<Object> parseJSONArray(JSONArray array) {
		return parseJSONArray(array, null);
	}	
	
	ArrayList<Object> parseJSONArray(JSONArray array, Type expectedValueGenericType) {
		Class expectedValueType = null;
		// Only a plain Class argument is used, and elements get no generic types of their own, so
		// the inner values of nested generics like List<List<Integer>> aren't coerced.
		if (expectedValueGenericType != null && expectedValueGenericType instanceof Class) {
			expectedValueType = (Class)expectedValueGenericType;
		}
		ArrayList<Object> model = new ArrayList<Object>();
		for (int i=0; i<array.length(); i++) {
			Object o = array.opt(i);
			model.add(parseTree(o, expectedValueType, null));
		}
		return model;
	}
	
	/*
	 * Converts a JSONOBJECT to an object
	 */
    Object parseTypedJSONObject(JSONObject hash, Class clazz) {
		Object model = null;
		try {
			// Requires an accessible no-argument constructor. If construction fails with these two
			// exceptions, model stays null and the method returns null.
			model = clazz.newInstance();
		}
		catch (IllegalAccessException i) {
			;
		}
		catch (InstantiationException i) {
			;	
		}
		
		if (model != null) {
			Iterator<String> itr = hash.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				// The "type" key only picks the class and isn't copied into the model. Empty keys
				// have no setter or field name.
				if (key.equals("type") || key.length() == 0) {
					continue;
				}

				Object value = hash.opt(key);
				if (value == null) {
					continue;
				}

                // first, determine the field type, and the generic types if the field is a List or a HashMap.
				Class expectedValueType = null;
				Type[] expectedValueGenericTypes = null;
                // For example, the key "level" gives "setLevel".
                String setter = getSetterName(key);
				try {
					// Expected types come only from a public field with the key's name. With no
					// such field, the lookup exception is swallowed and the value is parsed
					// untyped.
					Field field = clazz.getField(key);
					expectedValueType = field.getType();
					if (List.class.isAssignableFrom(expectedValueType) || HashMap.class.isAssignableFrom(expectedValueType)) {
						// StormHashMap fields skip the generic lookup, so their values are parsed
						// without coercion.
						if (StormHashMap.class != expectedValueType) {
							// StormHashMap is special.  We don't want to use generic type info, since it can't be declared.
							Type t = field.getGenericType();
							ParameterizedType aType = (ParameterizedType) t;
							expectedValueGenericTypes = aType.getActualTypeArguments();
							if (expectedValueType == HashMap.class && expectedValueGenericTypes != null && expectedValueGenericTypes.length == 2) {
								Class keyClass = (Class)expectedValueGenericTypes[0];
								Class valueClass = (Class)expectedValueGenericTypes[1];
								if (keyClass != String.class) {
									// non-String keys: a setter taking a StormHashMap is looked up, but the case isn't handled further
									getSetter(setter, clazz, StormHashMap.class);
								}
							}
						}
					}
				} catch (Exception e) {}

                // This second parse applies the field's type, so "3" arriving for an int field
                // becomes Integer 3.
                value = parseTree(value, expectedValueType, expectedValueGenericTypes); // (parse again)

                // The setter is chosen by the runtime class of the value. A StormHashMap or
                // ArrayList value needs a setter with exactly that parameter type. Any other value
                // tries a String setter with its text, then an Object setter. A successful call
                // skips the field step below. If no matching setter exists, the field step runs
                // instead.
                if (classHasSetter(clazz.getClass(), setter)) {
					try {
						Method setterMethod = null;
						if (value.getClass() == StormHashMap.class) {
							setterMethod = clazz.getMethod(setter, new Class[]{StormHashMap.class});
							setterMethod.invoke(model, new Object[]{(StormHashMap)value});
							continue;
						}
						else if (value.getClass() == ArrayList.class) {
							setterMethod = clazz.getMethod(setter, new Class[]{ArrayList.class});
							setterMethod.invoke(model, new Object[]{(ArrayList<Object>)value});
							continue;
						}
						else {
							try {
								setterMethod = clazz.getMethod(setter, new Class[]{String.class});
								setterMethod.invoke(model, new Object[]{value.toString()});
								continue;
							}
							catch (NoSuchMethodException e) {
								setterMethod = clazz.getMethod(setter, new Class[]{Object.class});
								setterMethod.invoke(model, new Object[]{value});
								continue;
							}
						}
					}
					catch (NoSuchMethodException n) { }
					catch (Exception e) {
						Log.d("Storm8", "error on calling " + clazz.getName() + "." + setter.toString(), e);
					}
				}

				// Primitives are parsed from the value, a boolean goes through parseBoolean so "1"
				// sets true, and an enum takes the value as an index: 2 picks the third constant.
				// Other types are assigned directly, and a mismatch throws and is logged.
				try {
					Field field = clazz.getField(key);
					if (field != null) {
						Class fieldType = field.getType();
						if (fieldType == int.class) {
							Integer fieldValue = value instanceof Integer ? ((Integer)value).intValue() : Integer.parseInt(value.toString());
							field.setInt(model,  fieldValue);
						}
						else if (fieldType == long.class) {
							Long fieldValue = value instanceof Long ? ((Long)value).longValue() : Long.parseLong(value.toString());
							field.setLong(model,  fieldValue);
						}
						else if (fieldType == float.class) {
							Float fieldValue = value instanceof Float ? ((Float)value).floatValue() : Float.parseFloat(value.toString());
							field.setFloat(model,  fieldValue);
						}
						else if (fieldType == double.class) {
							Double fieldValue = value instanceof Double ? ((Double)value).doubleValue() : Double.parseDouble(value.toString());
							field.setDouble(model,  fieldValue);
						}
						else if (fieldType == boolean.class) {
							Boolean fieldValue = value instanceof Boolean ? ((Boolean)value).booleanValue() : Boolean.parseBoolean(value.toString());
							field.setBoolean(model,  parseBoolean(value));
						}
						else if (fieldType == String.class) {
							field.set(model, value.toString());
						}
						else if ((fieldType != null) && fieldType.isEnum()) {
							field.set(model, fieldType.getEnumConstants()[Integer.parseInt(value.toString())]);
						}
						else {
							field.set(model,  value);
						}
					}
				}
				catch (NoSuchFieldException e) {}
				catch (Exception e) {
					Log.d("Storm8", "error on setting " + clazz.getName() + "." + key, e);
				}
			}
			return model;
		}
		else {
		    return null;
		}
    }
   
    
	/**
	 * Each instance reuses one builder, so getSetterName on the same instance must not run on two
	 * threads at once.
	 */
	private StringBuilder setMethodName = new StringBuilder();	// avoid garbage by reusing this
	/**
	 * Capitalises the first character and prefixes "set", so "x" gives "setX". A null or empty key
	 * returns null.
	 */
	private String getSetterName(String key) {
		String setMethodNameForKey = null;

		if (key != null && key.length() != 0) {
			setMethodNameForKey = setMethodNameCache.get(key);
			
			if (setMethodNameForKey == null) {
				this.setMethodName.setLength(0);

				setMethodName.append("set").append(Character.toUpperCase(key.charAt(0)));
				setMethodName.append(key.substring(1));

			    setMethodNameForKey = setMethodName.toString();
				setMethodNameCache.put(key, setMethodNameForKey);
			}
		}
		return setMethodNameForKey;
	}

	/**
	 * Returns null unless the name is registered and a public method takes exactly
	 * valueObjectType.
	 */
	private Method getSetter(String setterName, Class clazz, Class valueObjectType) {
		Method setterMethod = null;
		if (classHasSetter(clazz, setterName)) {
			try {
				setterMethod = clazz.getMethod(setterName, new Class[]{valueObjectType});
			}
			catch (Exception e) {}
		}		
		return setterMethod;
	}

	/*
	 * Populates an object's setters and fields from a StormHashMap
	 */
	 public void setTypedJSONObject(StormHashMap hash, Object model) {
		// Fills an existing object from a StormHashMap using the same setter-then-field order as
		// parseTypedJSONObject. A null model does nothing. Field values are parsed from their
		// text, and enum fields get no index handling.
		if (model != null) {
			Class clazz = model.getClass();
			
			Set<String> keys = hash.keySet();
			for (String key : keys) {
				if (key.equals("type") || key.length() == 0) {
					continue;
				}

				Object value = hash.get(key);
				if (value == null) {
					continue;
				}
                value = parseTree(value, null, null);  // the expected value type isn't passed here
                // Untyped parsing turns "12" into Integer 12, and a String setter then receives
                // "12" again through toString.
                String setter = getSetterName(key);
				if (classHasSetter(clazz.getClass(), setter)) {
					try {
						Method setterMethod = null;
						if (value.getClass() == StormHashMap.class) {
							setterMethod = clazz.getMethod(setter, new Class[]{StormHashMap.class});
							setterMethod.invoke(model, new Object[]{(StormHashMap)value});
							continue;
						}
						else if (value.getClass() == ArrayList.class) {
							setterMethod = clazz.getMethod(setter, new Class[]{ArrayList.class});
							setterMethod.invoke(model, new Object[]{(ArrayList<Object>)value});
							continue;
						}
						else {
							try {
								setterMethod = clazz.getMethod(setter, new Class[]{String.class});
								setterMethod.invoke(model, new Object[]{value.toString()});
								continue;
							}
							catch (NoSuchMethodException e) {
								setterMethod = clazz.getMethod(setter, new Class[]{Object.class});
								setterMethod.invoke(model, new Object[]{value});
								continue;
							}
						}
					}
					catch(NoSuchMethodException n) {}
					catch(Exception e) {
						Log.d("Storm8", "error on calling " + clazz.getName() + "." + setter.toString(), e);
					}
				}

				try {
					Field field = clazz.getField(key);
					if (field != null) {
						Class fieldType = field.getType();
						if (fieldType == int.class) {
							// The text is parsed again, so Float 2.5 in an int field throws
							// NumberFormatException, which is logged while the field keeps its old
							// value.
							field.setInt(model,  Integer.parseInt(value.toString()));
						}
						else if (fieldType == long.class) {
							field.setLong(model,  Long.parseLong(value.toString()));
						}
						else if (fieldType == float.class) {
							field.setFloat(model,  Float.parseFloat(value.toString()));
						}
						else if (fieldType == double.class) {
							field.setDouble(model,  Double.parseDouble(value.toString()));
						}
						else if (fieldType == boolean.class) {
							field.setBoolean(model,  parseBoolean(value));
						}
						else if (fieldType == String.class) {
							field.set(model, value.toString());
						}
						else {
							field.set(model,  value);
						}
					}
				}
				catch (NoSuchFieldException e) {}
				catch (Exception e) {
					Log.d("Storm8", "error on setting " + clazz.getName() + "." + key, e);
				}
			}
		}
	}
	
	Object parseJSONObject(JSONObject json) {
		return parseJSONObject(json, null, null);
	}

	Object parseJSONObject(JSONObject json, Class expectedKeyType, Type[] expectedValueType) {
	    // Always builds a StormHashMap, even for an empty object.
	    StormHashMap hash = new StormHashMap();
	    Iterator<String> itr = json.keys();
		Class expectedValueClass = null;
	    // The generic types must come as a pair with a Class second element. Anything else leaves
	    // the values untyped.
	    if (expectedValueType != null && expectedValueType.length == 2 && expectedValueType[1] instanceof Class) {
		    expectedValueClass = (Class)expectedValueType[1];
	    }
	    while (itr.hasNext()) {
		    // only String keys are supported in JSONObject.
		    String key = itr.next();
		    Object value = json.opt(key);
		    if (value != null) {
		    	// Each value is parsed recursively, so nested arrays and typed objects inside the
		    	// map are converted too.
		    	hash.put(key, parseTree(value, expectedValueClass, null));
		    }
	    }
	    return hash;
	}
}
