package com.ibm.rmi.util;

import com.ibm.rmi.corba.ORB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Copies values into the classes of another class loader, for calls across class loaders.
 */
public final class ProxyUtil
{
    private ProxyUtil() {}

    /**
     * Copies each value in place and returns the array. A Streamable is read into into[i] when
     * that is given, else into a new instance of types[i]; types and into may be shorter than the
     * values.
     */
    public static Object[] copyObjects(Object[] values, ORB orb, ClassLoader loader, Class[] types, Object[] into)
        throws Exception {
        if (values == null)
            return null;
        for (int i = 0; i < values.length; i++)
            values[i] = copy(values[i], orb, loader, i < types.length ? types[i] : null, into == null || i >= into.length ? null : into[i]);
        return values;
    }

    public static Object copyObject(Object value, ORB orb, ClassLoader loader, Class type) throws Exception {
        return copy(value, orb, loader, type, null);
    }

    private static Object copy(Object value, ORB orb, final ClassLoader loader, Class type, Object into)
        throws Exception {
        if (value instanceof Streamable) {
            OutputStream out = orb.getServedORB().create_output_stream();
            ((Streamable) value)._write(out);
            if (into == null) {
                if (type == null)
                    type = Class.forName(value.getClass().getName(), true, loader);
                into = type.getDeclaredConstructor().newInstance();
            }
            ((Streamable) into)._read(out.create_input_stream());
            return into;
        }
        if (!(value instanceof Serializable))
            return value;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, loader);
            }
        };
        return in.readObject();
    }
}
