/*
 * Tests ClientDelegate against a real server ORB, started once on a free loopback port and reached
 * by IOR, and against an in-process Adapter that exports servants so the delegate calls them
 * locally. Each test gets a fresh ORB, and an Adapter tied to that ORB, and destroys the ORB
 * afterwards; only the static server and port are shared. Local tests drive the stubs and check
 * what the servant, the adapter's pre and post hooks and the ORB saw. Remote tests check that the
 * server's answers come back. Interceptor tests record each point they pass into a shared list and
 * compare its order.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.corba.ProxyStub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Contained;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import standin.Adapter;
import standin.CorbaServer;
import standin.Echo;
import standin.EchoFailed;
import standin.EchoOperations;
import standin.EchoStub;

public class ClientDelegateTest
{
    /**
     * Set once in startServer and used both for the server ORB's listen port and for every IOR and
     * corbaloc URL that must reach it.
     */
    private static int port;

    private static CorbaServer server;

    private ORB orb;

    private Adapter adapter;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed at once so the server ORB
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new CorbaServer(port);
    }

    @AfterClass
    public static void stopServer() {
        server.shutdown();
    }

    @Before
    public void createOrb() {
        // The InterfaceRepository initial reference is a corbaloc URL naming the shared server's
        // "InterfaceRepository" key, which specialOperationsRunOnTheTie needs for
        // _get_interface_def.
        orb = new ORB(new String[] {"-ORBInitRef",
            "InterfaceRepository=corbaloc:iiop:1.2@127.0.0.1:" + port + "/InterfaceRepository"}, null);
        // A new Adapter per test starts with an empty servants map, no failure and no recorded
        // cookies.
        adapter = new Adapter(orb);
    }

    @After
    public void destroyOrb() {
        orb.getServedORB().destroy();
    }

    /** Binds the reference to the stand-in server's Echo object. */
    private ClientDelegate bindRemote(ObjectImpl ref, String typeId) {
        ClientDelegate delegate = new ClientDelegate();
        // Host, port and the key "Echo" match what CorbaServer registers, so calls through this
        // delegate go over IIOP to that server's Echo servant.
        delegate.setOrb(orb, new com.ibm.rmi.IOR(orb, typeId, "127.0.0.1", port, new ObjectKey("Echo".getBytes())));
        ref._set_delegate(delegate);
        return delegate;
    }

    /** A reference whose own ids name no type. */
    static ObjectImpl untyped() {
        // With no ids of its own, this reference cannot answer _is_a itself, so the tests that use
        // it show where the answer comes from instead.
        return new ObjectImpl() {
            public String[] _ids() {
                return new String[0];
            }
        };
    }

    @Test
    public void bindsRemoteOrLocal() {
        EchoStub stub = new EchoStub();
        // Bound to the server's address the delegate is not local; exported through the adapter
        // the same stub is local and the target is the servant object itself.
        assertFalse(bindRemote(stub, Echo.ID).is_local(stub));
        Echo servant = new Echo();
        ClientDelegate local = adapter.export(Echo.ID, "k", servant, stub);
        assertTrue(local.is_local(stub));
        assertSame(servant, local.getTarget());
    }

    @Test
    public void colocatedCallRunsOnTheServant() {
        EchoStub stub = new EchoStub();
        ClientDelegate delegate = adapter.export(Echo.ID, "k", new Echo(), stub);
        // The echo runs directly on the servant: the request count stays 0, and the cookie
        // doPostinvoke got is the very object doPreinvoke issued, so both hooks ran once around
        // the call.
        assertEquals("hi", stub.echo("hi"));
        assertEquals(0, delegate.getServant().requestCount());
        assertTrue(adapter.issued != null && adapter.issued == adapter.returned);
    }

    @Test
    public void specialOperationsRunOnTheTie() {
        ObjectImpl ref = untyped();
        // The export's type id is empty and the reference has no ids, so Echo.ID can only be
        // confirmed from the exported servant, while the CORBA Object id holds for any reference.
        adapter.export("", "k", new Echo(), ref);
        assertTrue(ref._is_a("IDL:omg.org/CORBA/Object:1.0"));
        assertTrue(ref._is_a(Echo.ID));
        assertFalse(ref._is_a("IDL:Other:1.0"));
        assertFalse(ref._non_existent());
        // The returned interface definition is a remote object on the server whose id is Echo.ID,
        // so it was looked up by the servant's type.
        assertEquals(Echo.ID, ((Contained) ref._get_interface_def()).id());
    }

    @Test
    public void unexportWaitsForTheRunningCallThenExportAgain() {
        EchoStub stub = new EchoStub();
        Echo servant = new Echo();
        ClientDelegate delegate = adapter.export(Echo.ID, "k", servant, stub);
        ObjectKey key = new ObjectKey("k".getBytes());
        // A call is opened before the servant is removed and unexported, so unexport happens while
        // that call runs; the servant keeps its delegate until _servant_postinvoke, and only then
        // is it non-existent and the stub no longer local.
        org.omg.CORBA.portable.ServantObject running = stub._servant_preinvoke("echo", EchoOperations.class);
        adapter.servants.remove(key);
        delegate.unexport();
        assertSame(delegate, servant._get_delegate());
        stub._servant_postinvoke(running);
        assertTrue(servant._non_existent());
        assertFalse(stub._is_local());

        // Putting the servant back under the same key is enough for the stub to be local and to
        // echo again, with no new export.
        adapter.servants.put(key, servant);
        assertTrue(stub._is_local());
        assertEquals("again", stub.echo("again"));
    }

    @Test
    public void proxyServantCopiesAcrossClassLoaders() throws Exception {
        // Defines the standin.Echo classes itself from the parent's class bytes instead of asking
        // the parent first, so the servant's Echo, EchoOperations and EchoFailed are distinct from
        // the test's; other names go to the parent as usual.
        ClassLoader other = new ClassLoader(getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("standin.Echo"))
                    return super.loadClass(name, resolve);
                // Under the class loading lock, an already defined class is returned, since
                // defining the same name twice in one loader fails.
                synchronized (getClassLoadingLock(name)) {
                    Class loaded = findLoadedClass(name);
                    if (loaded != null)
                        return loaded;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // The servant comes from the other loader, so it cannot be cast to the test's
        // EchoOperations; the echo still succeeds through the stub.
        ObjectImpl servant = (ObjectImpl) other.loadClass("standin.Echo").getDeclaredConstructor().newInstance();
        EchoStub stub = new EchoStub();
        adapter.export(Echo.ID, "k", servant, stub);
        assertEquals("hi", stub.echo("hi"));

        org.omg.CORBA.portable.ServantObject outer = stub._servant_preinvoke("twice", EchoOperations.class);
        try {
            // Casting outer.servant to the test's EchoOperations succeeds only because the
            // delegate hands out an object of the test's own types, not the other loader's
            // servant.
            EchoOperations proxy = (EchoOperations) outer.servant;
            StringHolder text = new StringHolder("ab");
            // The holder passed in must come back updated: "ab" doubled by the servant gives
            // "abab" in the caller's own StringHolder.
            proxy.twice(text);
            assertEquals("abab", text.value);
            try {
                // The servant throws its own loader's EchoFailed; catching the test's EchoFailed
                // shows the exception was turned into the caller's class.
                proxy.fail();
                fail();
            } catch (EchoFailed expected) {
            }
            // a nested call gets the same proxy and restores the outer one
            org.omg.CORBA.portable.ServantObject inner = stub._servant_preinvoke("echo", EchoOperations.class);
            // A call opened inside another gets the same proxy, and closing it leaves the ORB's
            // current proxy invocation pointing at the outer one again.
            assertSame(proxy, inner.servant);
            stub._servant_postinvoke(inner);
            assertSame(outer, orb.getProxyServantInvoke());
        } finally {
            stub._servant_postinvoke(outer);
        }
    }

    /**
     * Implements the ProxyStub marker; under the security manager such a stub gets the real
     * servant instead of a proxy.
     */
    static class PlainStub extends EchoStub implements ProxyStub {}

    @Test
    public void securityManagerGetsAProxyThatRefusesOtherMethods() throws Throwable {
        EchoStub stub = new EchoStub();
        ClientDelegate delegate = adapter.export(Echo.ID, "k", new Echo(), stub);
        PlainStub plain = new PlainStub();
        plain._set_delegate(delegate);
        // A policy that grants everything keeps the test's own code working once the security
        // manager is set; the old policy and no manager are restored in finally.
        Policy policy = Policy.getPolicy();
        Policy.setPolicy(new Policy() {
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        System.setSecurityManager(new SecurityManager());
        try {
            assertEquals("hi", stub.echo("hi"));
            org.omg.CORBA.portable.ServantObject so = stub._servant_preinvoke("echo", EchoOperations.class);
            try {
                // Under a security manager a plain stub gets a java.lang.reflect.Proxy, and
                // calling toString, not an EchoOperations method, on it throws SecurityException.
                assertTrue(Proxy.isProxyClass(so.servant.getClass()));
                so.servant.toString();
                fail();
            } catch (SecurityException expected) {
            } finally {
                stub._servant_postinvoke(so);
            }
            try {
                // Calling the delegate's invoke with that proxy from outside a stub call is
                // refused as well.
                delegate.invoke(so.servant, EchoOperations.class.getMethod("echo", String.class), new Object[] {"hi"});
                fail();
            } catch (SecurityException expected) {
            }
            so = plain._servant_preinvoke("echo", EchoOperations.class);
            // The ProxyStub gets the Echo servant itself.
            assertTrue(so.servant instanceof Echo);
            plain._servant_postinvoke(so);
        } finally {
            System.setSecurityManager(null);
            Policy.setPolicy(policy);
        }
    }

    @Test
    public void remoteCallsReachTheServer() throws Exception {
        EchoStub stub = new EchoStub();
        ClientDelegate delegate = bindRemote(stub, Echo.ID);
        assertEquals("hi", stub.echo("hi"));
        // The server's _invoke answers fail with an exception reply holding only EchoFailed.ID,
        // and invoke reports that id back.
        assertEquals(EchoFailed.ID, delegate.invoke(delegate.createRequest(stub, "fail", true)).exceptionId);

        // Dynamic invocation: one string in argument and a string return type, so the server's
        // echo reads "dii" and the reply is read back as a string.
        Request dii = stub._request("echo");
        dii.add_in_arg().insert_string("dii");
        dii.set_return_type(orb.getServedORB().get_primitive_tc(TCKind.tk_string));
        dii.invoke();
        assertEquals("dii", dii.return_value().extract_string());

        // A reference with no ids bound to the server with an empty type id must ask the remote
        // object for _is_a and _non_existent.
        ObjectImpl ref = untyped();
        bindRemote(ref, "");
        assertTrue(ref._is_a(Echo.ID));
        assertFalse(ref._non_existent());
    }

    @Test
    public void headlessBindGivesACallbackIOR() {
        ObjectKey key = new ObjectKey("callback".getBytes());
        ClientDelegate delegate = new ClientDelegate();
        // No host and port 0 in the IOR mark a client callback reference; getCallbackIOR fills in
        // the given host and port and keeps the type id and key.
        delegate.setOrb(orb, new com.ibm.rmi.IOR(orb, Echo.ID, null, 0, key));
        assertTrue(delegate.isClientCallback());
        IOR callback = delegate.getCallbackIOR("127.0.0.1", 4321);
        assertEquals(new com.ibm.rmi.IOR(orb, Echo.ID, "127.0.0.1", 4321, key), callback);

        org.omg.CORBA.ORB served = orb.getServedORB();
        // The callback IOR survives a round trip through string_to_object and object_to_string
        // unchanged.
        assertEquals(callback.stringify(), served.object_to_string(served.string_to_object(callback.stringify())));
        // A delegate bound to a real host and port is no callback, so it gives no callback IOR.
        assertNull(bindRemote(new EchoStub(), Echo.ID).getCallbackIOR("127.0.0.1", 4321));
    }

    @Test
    public void nonExistentMapsAdapterFailuresAndRethrowsOthers() {
        EchoStub stub = new EchoStub();
        ClientDelegate delegate = adapter.export(Echo.ID, "k", new Echo(), stub);
        // doPreinvoke throws the set failure; OBJECT_NOT_EXIST and OBJ_ADAPTER make _non_existent
        // answer true.
        adapter.failure = new OBJECT_NOT_EXIST();
        assertTrue(stub._non_existent());
        adapter.failure = new OBJ_ADAPTER();
        assertTrue(stub._non_existent());
        // TRANSIENT is not taken to mean the object is gone, so it reaches the caller.
        adapter.failure = new TRANSIENT();
        try {
            stub._non_existent();
            fail();
        } catch (TRANSIENT expected) {
        }
        // None of these checks reached the servant as a request.
        assertEquals(0, delegate.getServant().requestCount());
    }

    /** Records the points it runs at, and forwards where it is told to. */
    static class Recorder extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor
    {
        /**
         * Prefixes each event and gives the service context id (its first character) and data (its
         * bytes).
         */
        final String name;

        /**
         * Shared by all recorders of a test so the list shows the order across them.
         */
        final List events;

        // thrown from send_request and from receive_exception when set
        org.omg.CORBA.Object requestForward, replyForward;

        Recorder(String name, List events) {
            this.name = name;
            this.events = events;
        }

        public String name() {
            return name;
        }

        public void destroy() {
        }

        public void send_request(ClientRequestInfo ri) throws ForwardRequest {
            events.add(name + " send_request");
            // The server side reads this context back by the same id, so "A
            // receive_request_service_contexts A" shows the context made it through the local
            // call.
            ri.add_request_service_context(new ServiceContext(name.charAt(0), name.getBytes()), false);
            if (requestForward != null)
                throw new ForwardRequest(requestForward);
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
            events.add(name + " receive_reply");
        }

        public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {
            events.add(name + " receive_exception " + ri.received_exception_id());
            if (replyForward != null)
                throw new ForwardRequest(replyForward);
        }

        public void receive_other(ClientRequestInfo ri) {
            events.add(name + " receive_other");
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            events.add(name + " receive_request_service_contexts "
                       + new String(ri.get_request_service_context(name.charAt(0)).context_data));
        }

        public void receive_request(ServerRequestInfo ri) {
            events.add(name + " receive_request " + ri.operation());
        }

        public void send_reply(ServerRequestInfo ri) {
            events.add(name + " send_reply");
        }

        public void send_exception(ServerRequestInfo ri) {
            events.add(name + " send_exception");
        }

        public void send_other(ServerRequestInfo ri) {
            events.add(name + " send_other");
        }
    }

    @Test
    public void localInterceptorsRunInOrder() {
        List events = new ArrayList();
        // Each recorder is both client and server interceptor; A is registered before B.
        for (String name : new String[] {"A", "B"}) {
            Recorder recorder = new Recorder(name, events);
            orb.getInterceptorManager().addClientRequestInterceptor(recorder);
            orb.getInterceptorManager().addServerRequestInterceptor(recorder);
        }
        EchoStub stub = new EchoStub();
        adapter.export(Echo.ID, "k", new Echo(), stub);
        assertEquals("hi", stub.echo("hi"));
        // Sending points run A then B and so do the server's receive points, while the reply
        // points run in reverse, B then A.
        assertEquals(Arrays.asList("A send_request", "B send_request",
            "A receive_request_service_contexts A", "B receive_request_service_contexts B",
            "A receive_request echo", "B receive_request echo", "B send_reply", "A send_reply",
            "B receive_reply", "A receive_reply"), events);
    }

    @Test
    public void forwardRequestFromInterceptors() {
        List events = new ArrayList();
        Recorder recorder = new Recorder("A", events);
        orb.getInterceptorManager().addClientRequestInterceptor(recorder);
        EchoStub stub = new EchoStub();
        ClientDelegate delegate = adapter.export(Echo.ID, "k", new Echo(), stub);
        EchoStub forwarded = new EchoStub();
        Echo other = new Echo();
        adapter.export(Echo.ID, "k2", other, forwarded);

        // A forward from send_request makes preinvoke return null instead of a servant, and the
        // servant is not called.
        recorder.requestForward = forwarded;
        assertNull(stub._servant_preinvoke("echo", EchoOperations.class));
        assertEquals(0, delegate.getServant().requestCount());

        // a response interceptor forwards the exception reply: the delegate is re-pointed
        recorder.requestForward = null;
        // Only the reply forward is set now, and the adapter failure turns the local call into an
        // OBJECT_NOT_EXIST reply.
        recorder.replyForward = forwarded;
        adapter.failure = new OBJECT_NOT_EXIST();
        try {
            stub.echo("hi");
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
        // The exception still reaches the caller, and receive_exception was the last point run and
        // saw the OBJECT_NOT_EXIST id.
        assertEquals("A receive_exception IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0", events.get(events.size() - 1));
        // After the reply forward the original stub's delegate targets the servant exported under
        // "k2".
        assertSame(other, delegate.getTarget());
    }
}
