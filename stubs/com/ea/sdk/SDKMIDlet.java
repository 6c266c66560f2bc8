/*
 * Stand-in for the maker's SDK MIDlet base, which can't be had: a small working replacement
 * holding only the members the game calls.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
    /** The running MIDlet; resources are read through its class. */
    public static SDKMIDlet a;

    protected SDKMIDlet() {
        a = this;
    }

    /** The application property named key, from the JAD or manifest. */
    public static String a(String key) {
        return a.getAppProperty(key);
    }

    /** Leaves the application. */
    public static void c() {
        try {
            a.destroyApp(true);
        } catch (Exception e) {
        }
        a.notifyDestroyed();
    }
}
