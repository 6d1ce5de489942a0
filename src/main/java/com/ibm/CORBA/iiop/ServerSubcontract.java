package com.ibm.CORBA.iiop;

/**
 * The server side of an object adapter, as its client delegates see it.
 */
public interface ServerSubcontract
{
    /** Returns the servant exported under the key, or null. */
    Object getServant(ObjectKey key);
}
