package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * The IIOP profile of an IOR: host, port and object key.
 */
public class Profile
{
    // null for a callback object with no listener
    public final String host;

    public final int port;

    private final ObjectKey key;

    public Profile(String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public ObjectKey getObjectKeyObject() {
        return key;
    }
}
