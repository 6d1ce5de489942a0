package com.ibm.CORBA.iiop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server subcontracts of an ORB, by object key.
 */
public class SubcontractRegistry
{
    private final Map subcontracts = new ConcurrentHashMap();

    public void register(ObjectKey key, ServerSubcontract sub) {
        subcontracts.put(key, sub);
    }

    /** Returns the subcontract registered for the key, or null. */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        return (ServerSubcontract) subcontracts.get(key);
    }
}
