package com.ibm.CORBA.iiop;

/**
 * A subcontract that runs its own work around each local call.
 */
public interface ServerDelegate extends ServerSubcontract
{
    /**
     * Called before a local call; returns a cookie for doPostinvoke. Raises OBJECT_NOT_EXIST or
     * OBJ_ADAPTER when the object or its adapter is gone.
     */
    Object doPreinvoke(Object tie, String operation);

    /** Called after a local call with the cookie that doPreinvoke returned. */
    void doPostinvoke(ObjectKey key, Object tie, String operation, Object cookie, Throwable exception);
}
