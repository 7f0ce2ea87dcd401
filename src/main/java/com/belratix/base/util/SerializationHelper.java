package com.belratix.base.util;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Writes objects to and reads them from files with Java serialization.
 */
public class SerializationHelper {

    /**
     * Returns null when the file is missing or does not hold a readable object.
     */
    public static Object deserializeObjectFromFile(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Closes the stream when done.
     */
    public static void serializeObject(Serializable object, OutputStream out) throws java.io.IOException {
        try (ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
            objectOut.writeObject(object);
        }
    }
}
