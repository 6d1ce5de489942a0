package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/**
 * A remote request: the stream its arguments are written to, and its DII request or null.
 */
public final class ClientRequest
{
    public final OutputStream out;

    public final org.omg.CORBA.Request request;

    public ClientRequest(OutputStream out, org.omg.CORBA.Request request) {
        this.out = out;
        this.request = request;
    }
}
