package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;

/**
 * The reply to a ClientRequest: its stream, and the repository id of a user exception or null.
 */
public final class ClientResponse
{
    public final InputStream in;

    public final String exceptionId;

    public ClientResponse(InputStream in, String exceptionId) {
        this.in = in;
        this.exceptionId = exceptionId;
    }
}
