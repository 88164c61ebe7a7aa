/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject, which is not served here: a Jython object
 * with the calls the app makes on it. Python None comes back as null, as in Chaquopy.
 */
package com.chaquo.python;

import java.nio.charset.StandardCharsets;
import org.python.core.Py;
import org.python.core.PyString;
import org.python.core.PyUnicode;

public class PyObject {
    private final org.python.core.PyObject oggetto;

    PyObject(org.python.core.PyObject oggetto) {
        this.oggetto = oggetto;
    }

    public PyObject callAttr(String nome, Object... argomenti) {
        org.python.core.PyObject[] py = new org.python.core.PyObject[argomenti.length];
        for (int i = 0; i < argomenti.length; i++) py[i] = Py.java2py(argomenti[i]);
        org.python.core.PyObject esito = oggetto.__getattr__(nome).__call__(py);
        return esito == Py.None ? null : new PyObject(esito);
    }

    public int toInt() {
        return oggetto.asInt();
    }

    public boolean toBoolean() {
        return oggetto.__nonzero__();
    }

    @Override
    public String toString() {
        if (oggetto instanceof PyUnicode) return ((PyUnicode) oggetto).getString();
        // A byte string from Python 2 code holds UTF-8.
        if (oggetto instanceof PyString)
            return new String(((PyString) oggetto).getString().getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
        return oggetto.__str__().toString();
    }
}
