/*
 * Keeps, for each notification name, a map from each observer object to the name of one of its
 * public methods, and on posting calls that method by reflection on every observer registered for
 * the name. addObserver and removeObserver edit the nested maps. The postNotification overloads
 * wrap the name, object and optional userInfo in an NSNotification and dispatch it synchronously
 * on the calling thread. Observers are held as map keys, compared by equals and hashCode, until
 * they are removed.
 */
package com.belratix.base.util;

import com.belratix.base.StormHashMap;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

//Use Java Reflection to simulate NotificationCenter
public class NSNotificationCenter {
    // Singleton pattern
    private static NSNotificationCenter instance;
    public static NSNotificationCenter defaultCenter() {
        if (instance == null) {
            instance = new NSNotificationCenter();
        }

        return instance;
    }

    protected NSNotificationCenter() {
    }

    // Notification name -> (observer -> method name)
    private Map<String, Map<Object, String>> observers = new HashMap<String, Map<Object, String>>();

    /**
     * Registering the same observer again for a name replaces its earlier method name, so each
     * observer gets at most one call per post.
     */
    public void addObserver(Object observer, String selector, String name) {
        Map<Object, String> currentObservers;

        if (observers.containsKey(name)) {
            currentObservers = observers.get(name);
        } else {
            currentObservers = new HashMap<Object, String>();
        }

        currentObservers.put(observer, selector);
        observers.put(name, currentObservers);
    }

    public void postNotification(NSNotification notification) {
        String name = notification.name;
        Object object = notification.object;

        Map<Object, String> currentObservers;

        if (this.observers.containsKey(name)) {
            currentObservers = this.observers.get(name);

            // Calls follow HashMap iteration order, not registration order.
            for (Object classObj : currentObservers.keySet()) {
                String methodName = currentObservers.get(classObj);
                Class<?> objClass = classObj.getClass();

                // A missing method, a wrong signature or an exception thrown by the observer is
                // swallowed silently, and dispatch moves on to the next observer.
                try {
                    // With an object the observer method takes the notification, otherwise no arguments
                    if (object != null) {
                        Method method = objClass.getMethod(methodName, notification.getClass());
                        if (method != null) {
                            method.invoke(classObj, notification);
                        }
                    } else {
                        Method method = objClass.getMethod(methodName);
                        if (method != null) {
                            method.invoke(classObj);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void postNotification(String name, Object object) {
        NSNotification notification = NSNotification.getNSNotification(name, object);

        this.postNotification(notification);
    }

    public void postNotification(String name, Object object, StormHashMap userInfo) {
        NSNotification notification = NSNotification.getNSNotification(name, object, userInfo);

        this.postNotification(notification);
    }

    /**
     * Scans every name; per-name maps left empty stay in observers and are reused by later
     * addObserver calls.
     */
    public void removeObserver(Object observer) {
        Map<Object, String> currentObservers;

        for (String name : this.observers.keySet()) {
            currentObservers = this.observers.get(name);

            if (currentObservers.containsKey(observer)) {
                currentObservers.remove(observer);
            }
        }
    }

    public void removeObserver(Object observer, String name) {
        Map<Object, String> currentObservers;

        if (this.observers.containsKey(name)) {
            currentObservers = this.observers.get(name);

            if (currentObservers.containsKey(observer)) {
                currentObservers.remove(observer);
            }
        }
    }

    /**
     * Carries the name, object and userInfo; the factories only fill fields, and the two-argument
     * form leaves userInfo null.
     */
    public static class NSNotification {
        public String name;
        public Object object;
        public StormHashMap userInfo;

        public static NSNotification getNSNotification(String name, Object object) {
            NSNotification notification = new NSNotification();
            notification.name = name;
            notification.object = object;

            return notification;
        }

        public static NSNotification getNSNotification(String name, Object object, StormHashMap userInfo) {
            NSNotification notification = new NSNotification();
            notification.name = name;
            notification.object = object;
            notification.userInfo = userInfo;

            return notification;
        }
    }
}
