/*
 * Keeps the IOR that a stub was bound to and forwards remote operations to a served-ORB object
 * built from the stringified located IOR; that object is cached until the located IOR changes.
 * setOrb and unmarshal must run before any call that reaches remote(), which reads both the ORB
 * and the located IOR. _is_a by repository id is answered locally. User exceptions from
 * invoke(ClientRequest) come back as a response instead of being thrown.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Base client delegate: holds the IOR and runs remote calls on the served ORB's object for the
 * located IOR.
 */
public abstract class ClientDelegate extends org.omg.CORBA_2_3.portable.Delegate
{
    protected ORB orb;

    // the IOR this delegate was bound to
    protected IOR ior;

    // the IOR that remote calls go to
    protected IOR locatedIOR;

    // the served ORB's object for remoteIOR
    private ObjectImpl remote;

    private IOR remoteIOR;

    public void setOrb(ORB orb) {
        this.orb = orb;
    }

    /** Sets the IOR of this delegate; null clears it. */
    public void unmarshal(IOR anIOR) {
        ior = anIOR;
        // Both fields get the same reference, so the next remote() call sees a changed located IOR
        // and rebuilds its cached object.
        locatedIOR = anIOR;
    }

    public IOR marshal() {
        return ior;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb.getServedORB();
    }

    /** True when the id is the IOR's type id, one of self's ids or the CORBA Object id. */
    public boolean is_a_byRepid(org.omg.CORBA.Object self, String id) {
        // Checks the bound IOR's type id first, then falls back to SpecialMethod.ISA on self, so
        // no request leaves the process. An id matches when it is the IOR's type id, even if
        // self's _ids lack it.
        return id.equals(ior.getTypeId()) || ((IsA) SpecialMethod.ISA).execute(self, id);
    }

    /** Returns the served ORB's object for the located IOR. */
    protected synchronized ObjectImpl remote() {
        // The test is by reference, so an equal but distinct located IOR still forces a new
        // string_to_object call. Synchronization makes concurrent callers share one cached object.
        if (remote == null || remoteIOR != locatedIOR) {
            remoteIOR = locatedIOR;
            remote = (ObjectImpl) orb.getServedORB().string_to_object(locatedIOR.stringify());
        }
        return remote;
    }

    public boolean is_a_byServer(org.omg.CORBA.Object self, String id) {
        return remote()._is_a(id);
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        return remote()._non_existent();
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        ObjectImpl target = remote();
        try {
            return target._invoke(target._request("_interface", true)).read_Object();
        } catch (RemarshalException e) {
            // On a RemarshalException this method calls itself again, which fetches remote()
            // afresh and builds a new _interface request.
            return get_interface_def(self);
        } catch (ApplicationException e) {
            // A user exception becomes UNKNOWN, whose message is the exception's repository id.
            throw new UNKNOWN(e.getId());
        }
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        return remote()._request(operation, responseExpected);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output) throws ApplicationException, RemarshalException {
        return remote()._invoke(output);
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        return remote()._request(operation);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result) {
        return remote()._create_request(ctx, operation, args, result);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result, ExceptionList exceptions,
                                  ContextList contexts) {
        return remote()._create_request(ctx, operation, args, result, exceptions, contexts);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        return new ClientRequest(request(self, operation, responseExpected), null);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation,
                                       boolean responseExpected, Request request) {
        return new ClientRequest(request(self, operation, responseExpected), request);
    }

    /** Runs the request; a user exception is answered with its repository id. */
    public ClientResponse invoke(ClientRequest req) throws RemarshalException {
        try {
            // invoke(self, output) does not read self, so null is passed. A RemarshalException is
            // not caught and reaches the caller.
            return new ClientResponse(invoke(null, req.out), null);
        } catch (ApplicationException e) {
            return new ClientResponse(e.getInputStream(), e.getId());
        }
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // References are not counted: duplicate hands back the same object and release does
        // nothing.
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // other must be an ObjectImpl whose delegate is a ClientDelegate; its marshalled IOR is
        // compared with the bound one by stringified form.
        return ior.equals(orb.objectToIOR(other));
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        // floorMod keeps the result between 0 and max-1 even for a negative hash: hash -7 with max
        // 5 gives 3, where % would give -2. A max of 0 throws ArithmeticException.
        return Math.floorMod(ior.hashCode(), max);
    }
}
