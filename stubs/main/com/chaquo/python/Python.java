/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, which is not served here: the same calls, with
 * the work handed to Jython 2.7. Modules import from the class path (src/main/python is shipped
 * there), and HOME is the app's files folder, as Chaquopy sets it.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;
import java.util.Properties;
import org.python.core.Py;
import org.python.core.PySystemState;
import org.python.core.__builtin__;

public class Python {
    private static Python istanza;

    private Python() {}

    public static synchronized boolean isStarted() {
        return istanza != null;
    }

    public static synchronized void start(AndroidPlatform piattaforma) {
        if (istanza != null) throw new IllegalStateException("Python already started");
        Properties proprieta = new Properties();
        proprieta.setProperty("python.cachedir.skip", "true");
        proprieta.setProperty("python.console.encoding", "UTF-8");
        proprieta.setProperty("python.import.site", "false");
        PySystemState.initialize(System.getProperties(), proprieta, new String[0],
                Python.class.getClassLoader());
        __builtin__.__import__("os").__getattr__("environ")
                .__setitem__(Py.newUnicode("HOME"), Py.newUnicode(piattaforma.getHome()));
        istanza = new Python();
    }

    public static synchronized Python getInstance() {
        if (istanza == null) throw new IllegalStateException("Python is not started");
        return istanza;
    }

    public PyObject getModule(String nome) {
        return new PyObject(__builtin__.__import__(nome, null, null, Py.EmptyTuple));
    }
}
