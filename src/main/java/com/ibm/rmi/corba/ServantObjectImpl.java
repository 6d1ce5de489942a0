package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The servant object of a local servant, or a per-request copy of one.
 */
public class ServantObjectImpl extends ServantObject
{
    // true once the server delegate's doPreinvoke ran for this request
    public boolean preinvoked;

    // what doPreinvoke returned
    public Object cookie;

    private final ServantObjectImpl local;

    private final AtomicInteger requestCount = new AtomicInteger();

    /** A local servant object with no request running. */
    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb) {
        local = this;
    }

    /** A request's copy of the local servant object's tie and servant. */
    public ServantObjectImpl(com.ibm.CORBA.iiop.ORB orb, ServantObjectImpl local) {
        this.local = local;
        tie = local.tie;
        servant = local.servant;
    }

    public ServantObject getLocalServantObject() {
        return local;
    }

    public int requestCount() {
        return requestCount.get();
    }

    public int incrementRequestCounter() {
        return requestCount.incrementAndGet();
    }

    public int decrementRequestCounter() {
        return requestCount.decrementAndGet();
    }
}
