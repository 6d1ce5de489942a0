package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.ReflectPermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Client delegate that runs calls on a servant in the same ORB when one is registered, and
 * remotely otherwise. Proxy servants created here run their calls through invoke0.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements InvocationHandler
{
    private static final String CLASS = ClientDelegate.class.getName();

    private ServantObjectImpl localServant;

    // true once the local servant has been unexported
    private boolean disconnected;

    private SubcontractRegistry registry;

    private ServerDelegate serverDelegate;

    /* ------------------------------------------------------------------ */
    /**
     * Associates this delegate with the given orb and ior.
     * <p>
     *
     * @param orb  The orb instance most recently affiliated with this
     *             delegate.
     * @param ior  This delegate's remote ior.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior)
    {
        // Store a flag if this IOR is headless
        clientCallback = ior.isHeadless();

        // A headless IOR is stored as is and not unmarshalled as remote state. getCallbackIOR
        // later builds from it.
        if (clientCallback ) {
            setHeadlessIOR(ior);
        } else {
            unmarshal(ior);
        }

        // This overload also sets the registry if it is still null. The line below then sets it
        // unconditionally.
        setOrb((ORB) orb);

        // Keep a reference to the subcontract registry
        registry = orb.getSubcontractRegistry();
     }

    /**
     * Associates this delegate with the given orb, ior and local servant.
     * <p>
     *
     * @param orb  The orb instance most recently affiliated with this
     *             delegate.
     * @param ior  This delegate's remote ior.
     * @param theServant  This delegate's local servant.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb,
                       com.ibm.rmi.IOR   ior,
                       Object               theServant,
                       ServerSubcontract sub)
    {
        setOrb(orb, ior);
        setServant(theServant, sub);
    }

    /**
     * Disassociate this client delegate from its local servant
     * and mark it as "disconnected" so that it may be reassociated.
     */
    public final synchronized void unexport() {

        if (Trc.enabled(Trc.FINE))
            Trc.begin(Trc.FINEST, CLASS, "unexport:295");

        // The tie is switched to the disconnected delegate only when no request is running on it.
        // Otherwise decrementRequestCounter makes the switch when the last running request ends,
        // because disconnected is already true by then.
        if ( (localServant != null) &&
             (localServant.requestCount() == 0) )
            ((ObjectImpl) localServant.tie)._set_delegate(orb.getDisconnectedDelegate());
        disconnected = true;
        localServant = null;

        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINEST, CLASS, "unexport:313");
    }


    /**
     * Returns true if this delegate was set up with a headless IOR.
     */
    public boolean isClientCallback()
    {
        return clientCallback;
    }

    /**
     * Generate an IOR corresponding to this object and the caller's ORB.
     * This method returns an IOR which will cause the encoded object reference
     * to be generated as a callback reference, suitable for calls on the client
     * side of a connection.
     */
    public IOR getCallbackIOR(String host, int port) {

        IOR ior = null;

        if (Trc.enabled(Trc.FINE))
            Trc.begin1(Trc.FINEST, "host=" + host + " port=" + port, CLASS, "getCallbackIOR:350");

        // Returns null unless this delegate was set up headless. Otherwise the new IOR keeps the
        // headless type id and object key but uses the given host and port.
        if (headlessIOR != null) {
            ior = new com.ibm.rmi.IOR(orb,
                                      headlessIOR.getTypeId(),
                                      host, port,
                                      headlessIOR.getProfile().getObjectKeyObject());
        }

        if (Trc.enabled(Trc.FINE))
            Trc.complete(Trc.FINEST, ior == null ? null : ior.stringify(), CLASS, "getCallbackIOR:358");

        return ior;
    }


    public void setHeadlessIOR(IOR theIOR)
    {

        // Leverage the remote state logic to share the stringified IOR
        if (marshal() != null)
            unmarshal(null);

        headlessIOR = theIOR;
    }



    // ----------------------------------------------------------------------
    // State:
    // ----------------------------------------------------------------------

    private final ProxyHandler proxyHandler = new ProxyHandler();

    // The headless IOR this delegate was set up with, if any
    private IOR headlessIOR = null;

    // Variable to indicate if an IOR is in callback mode (ie headless)
    private boolean clientCallback  = false;


    // Using ConcurrentCache for smarter hashmap-like access to the proxy cache
    private final int INIT_CAPACITY = 4;
    private final int CONCURRENCY_LEVEL = 4;
    /**
     * Each delegate has its own cache of proxies, keyed by expected type.
     */
    private ConcurrentCache   proxyCache = CacheFactories.CONCURRENT_SOFT.create(MapFactories.CONCURRENT_WEAK, INIT_CAPACITY, CONCURRENCY_LEVEL);

    // Constants used to define security permissions for proxy invocations
    private final static PermissionCollection reflectPerms = new Permissions();
    private final static PermissionCollection domainPerms = new Permissions();
    private final static ProtectionDomain reflectProtectionDomain;
    private final static ProtectionDomain servantProtectionDomain;
    private final static AccessControlContext domainCtxt;
    private final static AccessControlContext reflectionCtxt;

    // Populate the constant DomainPerms with permissions
    // to get servant.class.getProtectionDomain
    static {
        // permission to get protection domain
        domainPerms.add(new RuntimePermission("getProtectionDomain"));

        // protection domain for above permissions
        servantProtectionDomain = new ProtectionDomain(null, domainPerms);
        // Both contexts hold a single domain with a null code source, carrying only the one
        // permission added for it.
        domainCtxt = new AccessControlContext(new ProtectionDomain[] {servantProtectionDomain});

        // permission to setAccessible - needed to invoke proxy
        reflectPerms.add(new ReflectPermission("suppressAccessChecks"));
        reflectProtectionDomain =  new ProtectionDomain(null,reflectPerms);
        reflectionCtxt = new AccessControlContext(new ProtectionDomain[] {reflectProtectionDomain});
    }

    // ----------------------------------------------------------------------
    // Interface ClientDelegate:
    // ----------------------------------------------------------------------

    /**
     * Remote get_interface_def.
     */
    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {

        if (Trc.enabled(Trc.FINE))
            Trc.begin1(Trc.FINEST, self == null ? null : self.getClass(), CLASS, "get_interface_def:394");


        if (is_local(self)) {

            ServantObject servantObject = (ServantObject)
                 servant_preinvoke(self,
                                        "_interface",
                                        java.lang.Object.class);

            // retry the call if no local servant object could be obtained

            if (servantObject == null) {

                if (Trc.enabled(Trc.FINE))
                    Trc.complete(Trc.FINEST, CLASS, "get_interface_def:404");

                // Calling again re-runs is_local. If the servant went away in between, the remote
                // path handles the call.
                return get_interface_def(self);
            }

            // invoke the corresponding local get_interface method
            // call back into the tie for the actual invocation

            try {
            	final SpecialMethod method = SpecialMethod.GETINTERFACE;

            	if (Trc.enabled(Trc.FINE))
                     Trc.complete(Trc.FINEST, CLASS, "get_interface_def:412");

            	// execute the method and return the results
            	return ((GetInterface) method).execute(servantObject.tie);

            } finally {
                servant_postinvoke(self, servantObject);
            }

        } else
            return super.get_interface_def(self);
    }

    /**
     * Remote is_a invocation.
     */
    public final boolean is_a(org.omg.CORBA.Object self, String id) {

        if (Trc.enabled(Trc.FINE))
            Trc.begin2(Trc.FINER, id, self == null ? null : self.getClass(), CLASS, "is_a:440");

        // A match by repository id needs no call, local or remote.
        if (is_a_byRepid( self, id )) {

            if (Trc.enabled(Trc.FINE))
                Trc.complete(Trc.FINER, "true", CLASS, "is_a:447");

            return true;
        }

        if (is_local(self)) {

            ServantObject servantObject = (ServantObject)
                 servant_preinvoke(self,
                                        "_is_a",
                                        java.lang.Object.class);

            // retry the call if no local servant object could be obtained

            if (servantObject == null) {

                // Calling again re-runs is_local. If the servant went away in between, the server
                // is asked instead.
                boolean result = is_a(self, id);

                if (Trc.enabled(Trc.FINE)) 
                    Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:459");


                return result;
            }

            // invoke the corresponding local is_a method
            // call back into the tie for the actual invocation

            try {
                final SpecialMethod method = SpecialMethod.ISA;

                // execute the method
                boolean result = ((IsA) method).execute(servantObject.tie, id);

                if (Trc.enabled(Trc.FINE)) 
                    Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:466");

                // return the results
                return result;


            } finally {
                servant_postinvoke(self, servantObject);
            }

        } else {

        	boolean result = is_a_byServer(self, id);
        	
        	if (Trc.enabled(Trc.FINE)) 
                Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_a:478");
        	
        	return result;
        	
        }
    }

    /**
     * Remote non_existent invocation.
     */
    public final boolean non_existent(org.omg.CORBA.Object self) {

        if (Trc.enabled(Trc.FINE)) 
            Trc.begin1(Trc.FINEST, self == null ? null : self.getClass(), CLASS, "non_existent:495");
        

        if (is_local(self)) {

            try {
                ServantObject servantObject = (ServantObject)
                  servant_preinvoke(self,
                                         "_non_existent",
                                         java.lang.Object.class);

                // retry the call if no local servant object could be obtained

                if (servantObject == null) {

                    // Calling again re-runs is_local. If the servant went away in between, the
                    // remote path handles the call.
                    boolean result = non_existent(self);
                    
                    if (Trc.enabled(Trc.FINE)) 
                        Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "non_existent:508");


                    return result;
                }

                // invoke the corresponding local non_existent method
                // call back into the tie for the actual invocation

                try {
                    final SpecialMethod method = SpecialMethod.NONEXISTENT;

                    // execute the method
                    boolean result = ((NonExistent) method).execute(servantObject.tie);

                    if (Trc.enabled(Trc.FINE)) 
                        Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "non_existent:515");


                    // return the results
                    return result;

                } finally {
                    servant_postinvoke(self, servantObject);
                }

            } catch(SystemException t) {

				// OBJECT_NOT_EXIST and OBJ_ADAPTER both count as non-existent. Any other system
				// exception is recorded and rethrown, so non_existent never returns false because
				// of a failure.
				if (t instanceof OBJECT_NOT_EXIST) {

                    // trace but no ffdc here
					if (Trc.enabled())
						Trc.warn(t.toString(), CLASS, "non_existent:525");

                    // to preserve the non_existent guarantee
                    // OBJECT_NOT_EXIST means non_existent
                    // all other exceptions mean exists
                    return true;
                }

				if (t instanceof OBJ_ADAPTER) {

                    // trace but no ffdc here
					if (Trc.enabled())
						Trc.warn(t.toString(), CLASS, "non_existent:530");

                    // To preserve the non_existent guarantee
                    // OBJ_ADAPTER means non_existent
                    // all other exceptions mean exists
                    return true;
                }

				Trc.ffdc(t, CLASS, "non_existent:536");
                throw t;
            }

        } else
            return super.non_existent(self);
    }

    /**
     * Override of base ClientDelegate method.
     */
    public synchronized boolean is_local(org.omg.CORBA.Object self) {

        if (Trc.enabled(Trc.FINE))
            Trc.begin1(Trc.FINER, self == null ? null : self.getClass(), CLASS, "is_local:566");


        // A disconnected delegate looks its servant up again from the IOR on every check. If the
        // object was exported again, setServant clears disconnected and calls become local once
        // more.
        if (disconnected)
            lookupServant(ior);


        boolean result = (localServant != null &&
                          !disconnected);

        if (Trc.enabled(Trc.FINE)) 
            Trc.complete(Trc.FINER, String.valueOf(result), CLASS, "is_local:573");


        return result;
    }

    /**
     * Returns -1 when there is no connected local servant. Callers treat a negative value as "run
     * remotely".
     */
    public final synchronized int incrementRequestCounter() {

        if ((disconnected) || (localServant == null))
            return -1;

        return localServant.incrementRequestCounter();
    }

    public final synchronized void decrementRequestCounter(ServantObjectImpl servant)
    {

        // The tie is switched only when two things hold: this was the last running request, and
        // the servant object no longer matches the current local servant. A servant that was
        // unexported and then replaced is switched off without affecting the new one.
        if ( (servant.decrementRequestCounter() == 0) && servantDisconnected(servant)) {

            if (servant.tie != null) {
                ((ObjectImpl) servant.tie)._set_delegate(orb.getDisconnectedDelegate());
            }
        }
    }

    /**
     * Returns true if the given servant object no longer belongs to
     * the current local servant.
     */
    private boolean servantDisconnected(ServantObjectImpl servant) {

        // Servants are compared by identity of their target objects, not by equals.
        return ((disconnected) || (localServant == null) || (servant == null) ||
                (servant.servant != localServant.servant));
    }



    private void lookupServant(IOR ior) {

        ObjectKey ok = ior.getProfile().getObjectKeyObject();

        ServerSubcontract sub = registry.getServerSubcontract(ok);

        if (sub != null) {

            Object ref = sub.getServant(ok);
            setServant(ref, sub);
        }
    }

    /**
     * Remote servant_preinvoke invocation.<br><br>
     * <p>
     * The local delegate request counter is incremented<br>
     * and a {@link ServantObject} for the local servant is returned,<br>
     * wrapped in a proxy where one is needed.<br>
     * Returns null if the call cannot be run locally.<br>
     * @return ServantObject
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
                                                                  String              opname,
                                                                  Class               expectedType) {

        if (Trc.enabled(Trc.FINE))
            Trc.begin2(Trc.FINER, opname, expectedType, CLASS, "servant_preinvoke:673");


        if (!runLocal(self, opname)) {

            if (Trc.enabled(Trc.FINE))
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:681");


            return null;
        }

        ServantObject servant = getServantObject();

        if (null == servant) {

            if (Trc.enabled(Trc.FINE))
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:693");


            return null;
        }

        // The proxy servant of an outer local call is saved here, so servant_postinvoke can
        // restore it when calls are nested.
        servant.previousProxy = orb.getProxyServantInvoke();
        LocalRequest localRequest = null;

        com.ibm.rmi.pi.InterceptorManager im = orb.getInterceptorManager();
        // A LocalRequest is built only when local interceptors exist. Storing it on the servant
        // object lets servant_postinvoke run the response interceptors.
        if (im.haveLocalClientInterceptors() || im.haveLocalServerInterceptors()) {
            localRequest = new LocalRequest((ORB) orb, marshal(), opname, this, self);
            servant.localRequest = localRequest;
        }

        try {
            if (localRequest != null)
                localRequest.runClientRequestInterceptors();

            Object actualServant = getLocalServant(servant, opname);
            servant.servant = actualServant;
            servant.byProxy = false;
            Class servantClass = actualServant.getClass();
            if (needProxyServant(self, servantClass, expectedType)) {
                Object proxyServant = createProxyServant(self, expectedType);
                // Checked against the real servant class before the servant is replaced by the
                // proxy. invoke0 uses this flag to choose between a direct call and copying across
                // class loaders.
                boolean typeMismatch = !expectedType.isAssignableFrom(servantClass);
                // proxyServant is null if no proxy could be obtained
                if (proxyServant != null) {
                    servant.servant = proxyServant;
                    servant.typeMismatch = typeMismatch;
                    servant.byProxy = true;
                } else if (typeMismatch) {
                    // Servant is not of the expected type and proxy was not created
                    throw new BAD_PARAM("Servant is not of the expected type.", 1229124126, CompletionStatus.COMPLETED_NO);
                }
            }
            if (localRequest != null)
                localRequest.runServerRequestInterceptors();

            // invoke0 finds its servant through the ORB's current proxy servant invoke. So it is
            // set whenever a proxy is used, and also when an outer one must be restored later.
            if (servant.byProxy || (servant.previousProxy != null))
                orb.setProxyServantInvoke(servant);

            if (Trc.enabled(Trc.FINE)) Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:766"); 

            return servant;
        } catch (Throwable t) {
            // ThreadDeath is passed on at once, without ffdc, without interceptors and without
            // postinvoke.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;

            if (!(t instanceof ForwardRequest))
                Trc.ffdc(t + t.toString(), CLASS, "servant_preinvoke:777");


            if (null != localRequest)
                localRequest.setException(t);

            // Undoes the counter increment and the proxy switch made above, so a failed preinvoke
            // leaves no request counted.
            servant_postinvoke(self, servant);

            if (t instanceof ForwardRequest) { // not ffdc'd

                if (Trc.enabled())
                    Trc.warn(t.toString(), CLASS, "servant_preinvoke:795");

                // A forward from the request interceptors yields null. Callers then fall back to
                // their retry or remote path.
                return null;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                // Checked exceptions are wrapped as UNKNOWN with COMPLETED_NO, since the servant
                // was not invoked.
                throw new UNKNOWN("Unexpected preinvoke exception while executing operation: " + opname + ", class: "
                                  + expectedType + ". Caught " + "exception: " + t.getMessage(),
                                  1229127301,
                                  CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Remote servant_postinvoke invocation.<br><br>
     * <p>
     * Restores the previous proxy servant, returns the local<br>
     * servant and runs the response interceptors of a local request.<br>
     * A forward request from the interceptors causes the servant<br>
     * to be looked up again for the forwarded IOR.<br>
     */
    public void servant_postinvoke(org.omg.CORBA.Object self,
                                   org.omg.CORBA.portable.ServantObject servant) {

        if (Trc.enabled(Trc.FINE)) 
            Trc.begin1(Trc.FINER, self == null ? null : self.getClass(), CLASS, "servant_postinvoke:844");


        ServantObject servantObject = (ServantObject)servant;
        // Mirrors the condition in servant_preinvoke, so the ORB's proxy servant is restored only
        // when preinvoke changed it.
        if (servantObject.byProxy || (servantObject.previousProxy != null))
            orb.setProxyServantInvoke(servantObject.previousProxy);
        
        returnLocalServant(servantObject);

        if (null != servantObject.localRequest) {

            LocalRequest request = (LocalRequest) servantObject.localRequest;

            try {
                 request.runResponseInterceptors();
            }   catch  (ForwardRequest ex) {

                if (Trc.enabled())
                    Trc.warn(ex.toString(), CLASS, "servant_postinvoke:865");

                // A forward from the response interceptors points this delegate at the servant
                // registered for the forwarded IOR.
                locatedIOR = orb.objectToIOR(ex.forward);
                lookupServant(locatedIOR);
            }
        }

        if (Trc.enabled(Trc.FINE)) 
             Trc.complete(Trc.FINER, CLASS, "servant_postinvoke:874");

    }





    /**
     * Provide this delegate with the specified servant.
     * Calling this method is part of the setup for local invocation
     * of methods on the resident servant.
     * A null servant clears the local servant.
     * <p>
     *
     * @param theServant  Server implementation instance with which the
     *                    server delegate shall be thereafter associated.
     */
    public final void setServant(Object theServant, ServerSubcontract sub) {

        if (theServant != null) {
            // Each new servant gets a fresh servant object with a zero request count, and the
            // reference becomes local again.
            localServant = (ServantObjectImpl)createLocalServantObject(theServant);
            disconnected = false;

            // The server delegate is kept only when the subcontract is a ServerDelegate. Only then
            // do getLocalServant and returnLocalServant run its preinvoke and postinvoke.
            if (sub instanceof ServerDelegate) {
                serverDelegate = (ServerDelegate)sub;
            }

        } else {
            localServant = null;
            serverDelegate = null;
        }
    }

    /**
     * Create a ServantObject holding the tie and the target
     * of the given servant.
     */
    protected final ServantObject createLocalServantObject(Object servant) {

        ServantObjectImpl servantObject = new ServantObjectImpl((ORB) orb);

        // For a Tie, the tie object is what gets switched to the disconnected delegate, while its
        // target is what calls are run on.
        if (servant instanceof Tie) {
            servantObject.tie = ((Tie) servant).thisObject();
            servantObject.servant = ((Tie) servant).getTarget();
        } else {
            servantObject.tie = servant;
            servantObject.servant = servant;
        }

        return servantObject;
    }

    public synchronized Object getCorbaServant() {
        if ( (disconnected) || (localServant == null) )
            return null;
        else
            return localServant.tie;
    }

    public final ServantObjectImpl getServant() {
        return localServant;
    }


    public Object getTarget() {

        if ((disconnected) || (localServant == null))
            return null;

        return localServant.servant;
    }

    private boolean needProxyServant(Object stub,
                                     Class implType,
                                     Class basicExpectedType) {

        // ProxyStub callers never get a proxy. Otherwise a proxy is used when the servant is not
        // of the expected type, or whenever a SecurityManager is present, so every call passes the
        // checks in invoke0.
        if(stub instanceof ProxyStub)
            return false;
        else if(!basicExpectedType.isAssignableFrom(implType))
            return true;
        // Generate one in order to support the possibility of a SecurityManager.
        else if(System.getSecurityManager() != null)
            return true;
        else
            return false;
    }

    // Return null if no proxy or there was a problem obtaining one.
    private Object createProxyServant(org.omg.CORBA.Object stub,
                                      Class                expectedType) {

        // Using Cache, get the proxy via the FutureEntry map result if previously defined
        Object proxyServant = proxyCache.get(expectedType);
        // Locking the entry means at most one proxy is created per expected type, even when
        // threads race for it.
        if (proxyServant instanceof Cache.FutureEntry) {
            Cache.FutureEntry fe = (Cache.FutureEntry) proxyServant;
            synchronized (fe) {
                // If there is a proxy in the entry, get() will give it
                proxyServant = fe.get();
                // Otherwise create/register into the entry in this race-safe manner
                if (proxyServant==null) {
                    Object invocationHandler = null;

                    Class interfaces[];
                    // If the expected type is an interface, its methods are proxied;
                    // otherwise the methods of the interfaces it implements are proxied.
                    if (!expectedType.isInterface()) {
                        // getInterfaces lists only the interfaces declared directly by the class,
                        // not those inherited from its superclasses.
                        interfaces = expectedType.getInterfaces();
                    } else {
                        interfaces = new Class[] {expectedType};
                    }
                    try {
                        // The handler is ProxyHandler, so proxy calls reach invoke0. A proxy
                        // built with this delegate as handler would hit invoke, which always
                        // throws.
                        proxyServant = fe.get(Proxy.newProxyInstance(expectedType.getClassLoader(), interfaces, this.proxyHandler));
                    } catch (Exception ex) {
                        // null is returned, meaning that the servant's actual
                        // type is used instead.
                    	Trc.ffdc(ex, CLASS, "createProxyServant:1021");
                    }
                }
            }    
        }
        
        if (proxyServant != null && Trc.enabled(Trc.FINE)) 
            Trc.info(Trc.FINEST, "Using proxy with interfaces", proxyServant.getClass().getInterfaces(), CLASS, "createProxyServant:1028");
        
        return proxyServant;
    }

    protected boolean runLocal(org.omg.CORBA.Object self,
                               String              opname) {
        return true;
    }

    /**
     * preinvoke with getServant [for when localServant is found] <br>
     * @return ServantObject or null
     */
    protected ServantObject getServantObject() {

        // A non-null result has already raised the request counter. Every such result must reach
        // servant_postinvoke, or an unexported servant's tie is never switched to the disconnected
        // delegate.
        if (incrementRequestCounter() < 0)
            return null;

        return new ServantObjectImpl((ORB) orb, localServant);
    }


    /**
     * @return the servant of the local servant object.<br>
     *         Runs the serverDelegate preinvoke if there is a serverDelegate.
     */
    protected Object getLocalServant(ServantObject servant, String opname) {

        // The preinvoked flag ensures returnLocalServant runs doPostinvoke only after a
        // doPreinvoke, handing back the cookie it returned.
        if (serverDelegate != null) {
            ((ServantObjectImpl) servant).preinvoked = true;
            ((ServantObjectImpl) servant).cookie = serverDelegate.doPreinvoke(localServant.tie, opname);
        }

        // Returns the current local servant's target, not the servant held by the given servant
        // object.
        return localServant.servant;
    }


    /**
     * decrement outstanding count for locally resident servant and<br>
     * run the serverDelegate postinvoke if the preinvoke was run.<br>
     */
    protected void returnLocalServant(ServantObject servant) {

        ServantObjectImpl o = (ServantObjectImpl) servant;
        // This decrement may switch the tie to the disconnected delegate if this was the last
        // request on an unexported servant.
        decrementRequestCounter((ServantObjectImpl) o.getLocalServantObject());
        if (o.preinvoked) {
            serverDelegate.doPostinvoke(null, null, null, o.cookie, null); // cookie
        }
    }


    private class ProxyHandler
        implements InvocationHandler
    {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return ClientDelegate.this.invoke0(proxy, method, args);
        }
    }

    final Object invoke0(Object proxy, final Method method, final Object[] args) throws Throwable {
        // The servant comes from the ORB's current proxy servant invoke, set by servant_preinvoke,
        // not from the proxy argument. A proxy call outside a preinvoke/postinvoke pair has no
        // servant.
        final ServantObject proxyServantInvoke = orb.getProxyServantInvoke();
        final boolean isAccessible = method.isAccessible();
        
        // Whether the method was accessible is read before any setAccessible, so accessibility is
        // changed only when needed.
        if (!isAccessible && Trc.enabled(Trc.FINE)) {
            final String enableMessage = method.getDeclaringClass().getName() + "." + method.getName()
                    + " is not accessible" + ", typeMismatch=" + proxyServantInvoke.typeMismatch;
            Trc.info(Trc.FINEST, enableMessage, CLASS, "invoke:1122");
        }
        
        final Object servant = proxyServantInvoke.getLocalServantObject().servant;
        // context used to make the servant method accessible
        AccessControlContext reflectionPerms = null;
        // context of the servant's protection domain, used for the invocation
        AccessControlContext callerPerms = null;
        
        // These checks run only under a SecurityManager. Without one, both contexts stay null and
        // doPrivileged runs with the caller's own context.
        if (System.getSecurityManager() != null) {
            
            if (Trc.enabled(Trc.FINE)) {
                Trc.info(Trc.FINEST, "Security Manager is present", CLASS, "invoke:1133");
            }
            
            //  [1]  Do basic sanity checks on the proxy and servant first
            if (proxy == null || servant == null) {
                if (Trc.enabled(Trc.FINE)) {
                    if (proxy == null) {
                        Trc.warn(Long.valueOf(Trc.FINEST), "Insecure call, proxy is NULL.", CLASS, "invoke:1140");
                    }
                    if (servant == null) {
                        Trc.warn(Long.valueOf(Trc.FINEST), "Insecure call, servant is NULL.", CLASS, "invoke:1143");
                    }
                }
                throw new SecurityException("Access denied, call seems to be insecure");
            }
            
            //  [2]  Validate that the method being invoked is available via the expected proxy type
            final Class proxyClass = proxy.getClass();
            final Class intfs[] = proxyClass.getInterfaces();
            boolean validMethod = false;
            
            if (Trc.enabled(Trc.FINE)) {
                Trc.info(Trc.FINEST, "Searching for method on interfaces implemented by proxy", CLASS, "invoke:1157");
            }

            // Method.equals compares declaring class, name, parameter and return types. A Method
            // taken from any other interface, even one with the same signature, is rejected.
            final Set methodSet = new HashSet();
            for (int i = 0, len = intfs.length; i < len; i++) {
                Class intf = intfs[i];
                Method[] methodList = intf.getMethods();
                methodSet.addAll(Arrays.asList(methodList));
            }
            
            if (methodSet.contains(method))
                validMethod = true;
            
            if (!validMethod)
            	throw new SecurityException("Method is not supported via the proxy: " + method);
            
             //  [3]  Obtain the protection domain of the servant's class
            
             final ProtectionDomain servantDomain = (ProtectionDomain) AccessController.doPrivileged
             (new PrivilegedAction () 
              {
                  public Object run() 
                  { 
                      return servant.getClass().getProtectionDomain(); 
                  }
              }, domainCtxt);
             
             ProtectionDomain[] pdArray = {servantDomain};
             
             //  [4]  The servant call is made with the permissions of the servant's
             //  domain; making the method accessible uses the reflection permissions.
             callerPerms = new AccessControlContext(pdArray);
             reflectionPerms = reflectionCtxt;
        }
        
        // No type mismatch, invoke directly
        if (!proxyServantInvoke.typeMismatch) {
                final Method fMethod = (Method) AccessController.doPrivileged
                (new PrivilegedExceptionAction() 
                 {
                     public Object run() throws Exception {
                             if (!isAccessible)
                                     method.setAccessible(true);
                             return method;
                        }
                 }, reflectionPerms);

                try {
                    return AccessController.doPrivileged
                            (new PrivilegedExceptionAction() 
                    {
                        public Object run() throws Exception {
                                return fMethod.invoke(servant,args);
                        }
                    }, callerPerms);
                } catch (PrivilegedActionException ex) {
                        // The servant's own exception is unwrapped from InvocationTargetException,
                        // so callers see what the servant threw.
                        Throwable targetEx = ex.getException();
                        // Real error is nested inside InvocationTargetException
                        Throwable rootEx = null;
                        if (targetEx instanceof InvocationTargetException) {
                                rootEx = ((InvocationTargetException) targetEx).getTargetException();
                        } else {
                                rootEx = targetEx;
                        }
                        
                        throw rootEx;        
                }
        } else {
            // Type mismatch: servant and proxy classes come from different class loaders
            ClassLoader classLoaderProxy = proxy.getClass().getClassLoader();
            ClassLoader classLoaderServant = servant.getClass().getClassLoader();
    		
            // Need to map all arguments to classes from the servant's classloader
            try 
            {
                boolean hasStreamableReturn = false;
                String name = method.getName();
                Class[] paramTypes = method.getParameterTypes();
                Class retType = method.getReturnType();
                Class[] params = (paramTypes != null) ? new Class[paramTypes.length] : null;

                if (paramTypes != null )
                {
                    for (int i = 0; i < paramTypes.length; i++)
                    {
                        Class paramType = paramTypes[i];
                        // check array/streamable
                        if(paramType.isArray())
                            paramType = paramType.getComponentType();
                        if(paramType.isPrimitive())
                            params[i] = paramTypes[i];
                        else
                            params[i] = Class.forName(paramTypes[i].getName(),false,classLoaderServant);
                        // Streamable parameters are holders whose contents the servant may change.
                        // They are copied back after the call.
                        if (Streamable.class.isAssignableFrom(paramType))
                            hasStreamableReturn = true;
                    }
                }

                // Get method matching remote servant type class loader
                // Cannot perform setAccessible on servant unless privileged
                final Method servantMethod = (Method) AccessController.doPrivileged
                (new PrivilegedExceptionAction()
                    {
                        public Object run() throws NoSuchMethodException
                        {
                            // getMethod sees only public methods, including inherited ones. A
                            // missing match throws NoSuchMethodException, which is copied back
                            // below like any other failure.
                            Method sm = servant.getClass().getMethod(name,params);
                            sm.setAccessible(true);
                            return sm;
                        }
                    }, reflectionPerms);

                // Copy the args array if there are streamable parameters
                final Object[] fArgs;
                if (hasStreamableReturn) {
                    // fArgs is a separate array, so args keeps its original entries until they are
                    // deliberately copied back.
                    fArgs = new Object[args.length];
                    System.arraycopy(args,0,fArgs,0,args.length);
                } else
                    fArgs = args;

                Object[] argsOut = ProxyUtil.copyObjects(fArgs,orb,classLoaderServant,params, null);
                Object result = null;

                try {
                    // invoke the method on the servant with the copied args
                    result = AccessController.doPrivileged
                    (new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return servantMethod.invoke(servant,argsOut);
                        }
                    }, callerPerms);
                } catch (PrivilegedActionException ex) {
                    Throwable targetEx = ex.getException();
                    // Real error is nested inside InvocationTargetException
                    Throwable rootEx = null;
                    if (targetEx instanceof InvocationTargetException){
                        rootEx = ((InvocationTargetException) targetEx).getTargetException();
                    } else{
                        rootEx = targetEx;
                    }
                    throw rootEx;
                }

                // Important - make sure streamable args copied back
                if (hasStreamableReturn) {
                    // The result is the last element after the args
                    Object[] argsIn = new Object[args.length + 1];
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] instanceof Streamable)
                            argsIn[i] = fArgs[i];
                        else
                            argsIn[i] = null;
                    }
                    argsIn[args.length] = result;
                    Object[] argsOutCopy = ProxyUtil.copyObjects(argsIn,orb,classLoaderProxy,paramTypes, args);
                    for (int i = 0; i < args.length; i++) {
                        // Only the copied Streamable holders replace the caller's arguments. Other
                        // arguments keep their values.
                        if (argsOutCopy[i] != null)
                            args[i] = argsOutCopy[i];
                    }
                    // return the result
                    return argsOutCopy[args.length];
                } else {
                    return ProxyUtil.copyObject(result,orb,classLoaderProxy,retType);
                }
            }
            catch (Throwable ex)
            {
                // Every failure, including the servant's own rethrown exception, is copied into
                // the proxy's class loader, so the caller can catch it as its own types.
                throw (Throwable) ProxyUtil.copyObject(ex,orb,classLoaderProxy,null);
            }
        }
    }



    
    // --------------------------------------------------------------------
    // Interface org.omg.CORBA.Delegate
    // --------------------------------------------------------------------

    /**
     * @see org.omg.CORBA.portable.Delegate#invoke(org.omg.CORBA.Object, org.omg.CORBA.portable.OutputStream)
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output) throws ApplicationException, RemarshalException {

        return super.invoke(self, output);

    }



    // --------------------------------------------------------------------
    // Interface ClientRequest
    // --------------------------------------------------------------------

    public ClientResponse invoke(ClientRequest req) throws RemarshalException {

        return super.invoke(req);
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {

        return super.request(self, operation, responseExpected);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
        return super.request(self, operation);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                       String              operation,
                                       boolean             responseExpected) {
        return super.createRequest(self, operation, responseExpected);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                    String              operation,
                                    boolean             responseExpected,
                                    org.omg.CORBA.Request    request) {
        return super.createRequest(self, operation, responseExpected, request);
    }

    public void setOrb(ORB orb)
    {
        super.setOrb(orb);
        // The registry is set only once here. setOrb(orb, ior) replaces it unconditionally.
        if (registry == null) {
            registry = orb.getSubcontractRegistry();
        }
    }

    public void unmarshal(IOR anIOR)
    {
        super.unmarshal(anIOR);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
    	// Always refused. Proxies are created with ProxyHandler as their handler instead.
    	throw new SecurityException("Access to ClientDelegate.invoke denied");
    }        
}
