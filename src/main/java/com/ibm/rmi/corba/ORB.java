/*
 * Wraps a standard ORB created from the same arguments and properties, and every remote call is
 * handed to that ORB. It also holds the local state that client delegates and local calls share:
 * the subcontract registry, the interceptor manager, one disconnected delegate and the per-thread
 * proxy servant. objectToIOR reads an IOR back out of a stub by asking its client delegate to
 * marshal it.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Properties;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB: local state of the client delegates, with remote calls handed on to a served ORB.
 */
public class ORB
{
    private final org.omg.CORBA.ORB served;

    private final SubcontractRegistry registry = new SubcontractRegistry();

    private final InterceptorManager interceptorManager = new InterceptorManager();

    /**
     * One instance serves every unexported tie of this ORB and keeps no per-object state.
     */
    private final Delegate disconnectedDelegate = new DisconnectedDelegate();

    // the servant object of the running proxy call, per thread
    private final ThreadLocal proxyServantInvoke = new ThreadLocal();

    public ORB(String[] args, Properties props) {
        served = org.omg.CORBA.ORB.init(args, props);
    }

    /** Returns the served ORB that remote calls run on. */
    public org.omg.CORBA.ORB getServedORB() {
        return served;
    }

    public SubcontractRegistry getSubcontractRegistry() {
        return registry;
    }

    /** Returns the delegate of unexported ties. */
    public Delegate getDisconnectedDelegate() {
        return disconnectedDelegate;
    }

    /**
     * Returns null on a thread that has not set a servant. After setProxyServantInvoke(null), it
     * returns null again.
     */
    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyServantInvoke.get();
    }

    public void setProxyServantInvoke(ServantObject servant) {
        proxyServantInvoke.set(servant);
    }

    public InterceptorManager getInterceptorManager() {
        return interceptorManager;
    }

    /** Returns the IOR that the object's client delegate marshals. */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        // Throws ClassCastException when obj is not an ObjectImpl or its delegate is not this
        // package's ClientDelegate, for example an unexported tie holding the disconnected
        // delegate.
        return ((ClientDelegate) ((ObjectImpl) obj)._get_delegate()).marshal();
    }

    /**
     * Delegate of an unexported tie: every call raises OBJECT_NOT_EXIST.
     */
    private static class DisconnectedDelegate extends Delegate
    {
        /**
         * Each call builds a new exception with minor code 0 and COMPLETED_NO, since the operation
         * never ran.
         */
        private static OBJECT_NOT_EXIST gone() {
            return new OBJECT_NOT_EXIST("The object was unexported", 0, CompletionStatus.COMPLETED_NO);
        }

        public boolean non_existent(org.omg.CORBA.Object self) {
            // This is the only operation here that answers normally: it reports the object as gone
            // instead of raising. Every other method overridden in this class throws.
            return true;
        }

        public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
            throw gone();
        }

        public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
            throw gone();
        }

        public void release(org.omg.CORBA.Object self) {
            throw gone();
        }

        public boolean is_a(org.omg.CORBA.Object self, String id) {
            throw gone();
        }

        public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
            throw gone();
        }

        public int hash(org.omg.CORBA.Object self, int max) {
            throw gone();
        }

        public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
            throw gone();
        }

        public Request request(org.omg.CORBA.Object self, String operation) {
            throw gone();
        }

        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                      NVList args, NamedValue result) {
            throw gone();
        }

        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                      NVList args, NamedValue result, ExceptionList exceptions,
                                      ContextList contexts) {
            throw gone();
        }
    }
}
