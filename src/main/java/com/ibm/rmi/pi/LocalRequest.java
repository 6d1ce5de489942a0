/*
 * Serves as both the ClientRequestInfo and the ServerRequestInfo of a call that never leaves the
 * process, so both interceptor sides read and write the same object and the same service contexts.
 * runResponseInterceptors chooses each reply hook from the status that setException records. For a
 * failed call, setException must therefore run before it. Data a local call does not carry, such
 * as arguments, results, policies or adapter details, is refused with NO_RESOURCES.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.Messaging.SYNC_WITH_TARGET;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * The request info of a local call, which both the client and the server interceptors see.
 */
public class LocalRequest extends LocalObject implements ClientRequestInfo, ServerRequestInfo
{
    /**
     * The counter is shared by every LocalRequest, so ids count up from 1 across all calls in the
     * process. They wrap to negative values after Integer.MAX_VALUE.
     */
    private static final AtomicInteger requestIds = new AtomicInteger();

    private final int requestId = requestIds.incrementAndGet();

    private final IOR ior;

    private final String operation;

    private final ClientDelegate delegate;

    private final org.omg.CORBA.Object target;

    private final InterceptorManager interceptors;

    private final Map requestContexts = new HashMap();

    private final Map replyContexts = new HashMap();

    /**
     * Starts as SUCCESSFUL, so a call for which setException is never called is reported as a
     * normal reply.
     */
    private short replyStatus = SUCCESSFUL.value;

    private org.omg.CORBA.Object forward;

    private String exceptionId;

    public LocalRequest(com.ibm.CORBA.iiop.ORB orb, IOR ior, String operation,
                        ClientDelegate delegate, org.omg.CORBA.Object target) {
        this.ior = ior;
        this.operation = operation;
        this.delegate = delegate;
        this.target = target;
        this.interceptors = orb.getInterceptorManager();
    }

    /** Runs the client interceptors' send_request. */
    public void runClientRequestInterceptors() throws ForwardRequest {
        // Interceptors run in the order they were added. A ForwardRequest from one ends the loop,
        // so later interceptors never see send_request.
        for (Object i : interceptors.client)
            ((ClientRequestInterceptor) i).send_request(this);
    }

    /** Runs the server interceptors' receive_request_service_contexts, then receive_request. */
    public void runServerRequestInterceptors() throws ForwardRequest {
        // Every interceptor's service-context hook runs before any receive_request, each pass in
        // add order.
        for (Object i : interceptors.server)
            ((ServerRequestInterceptor) i).receive_request_service_contexts(this);
        for (Object i : interceptors.server)
            ((ServerRequestInterceptor) i).receive_request(this);
    }

    /** Sets the reply status for the exception that ended the call. */
    public void setException(Throwable t) {
        // A ForwardRequest only records the forward reference: reply_status becomes
        // LOCATION_FORWARD and no exception id is set.
        if (t instanceof ForwardRequest) {
            replyStatus = LOCATION_FORWARD.value;
            forward = ((ForwardRequest) t).forward;
        } else {
            replyStatus = t instanceof SystemException ? SYSTEM_EXCEPTION.value : USER_EXCEPTION.value;
            // The id comes from the Java class name. org.omg.CORBA.BAD_PARAM becomes
            // org/omg/CORBA/BAD_PARAM, then the eight-character org/omg/ prefix is replaced with
            // omg.org/, giving IDL:omg.org/CORBA/BAD_PARAM:1.0. A class outside org.omg keeps its
            // slashed name, as in IDL:com/x/Foo:1.0.
            String name = t.getClass().getName().replace('.', '/');
            if (name.startsWith("org/omg/"))
                name = "omg.org/" + name.substring(8);
            exceptionId = "IDL:" + name + ":1.0";
        }
    }

    /** Runs the server, then the client reply interceptors, each in reverse order. */
    public void runResponseInterceptors() throws ForwardRequest {
        // Each list is walked backwards. For server interceptors A, B and client interceptors C,
        // D, a successful call runs B.send_reply, A.send_reply, D.receive_reply, then
        // C.receive_reply. A ForwardRequest from any hook stops the rest.
        List server = interceptors.server;
        for (int i = server.size() - 1; i >= 0; i--) {
            ServerRequestInterceptor s = (ServerRequestInterceptor) server.get(i);
            if (replyStatus == SUCCESSFUL.value)
                s.send_reply(this);
            else if (replyStatus == LOCATION_FORWARD.value)
                s.send_other(this);
            else
                s.send_exception(this);
        }
        List client = interceptors.client;
        for (int i = client.size() - 1; i >= 0; i--) {
            ClientRequestInterceptor c = (ClientRequestInterceptor) client.get(i);
            if (replyStatus == SUCCESSFUL.value)
                c.receive_reply(this);
            else if (replyStatus == LOCATION_FORWARD.value)
                c.receive_other(this);
            else
                c.receive_exception(this);
        }
    }

    private static NO_RESOURCES notCarried() {
        return new NO_RESOURCES("Not carried by a local call");
    }

    private static void add(Map contexts, ServiceContext sc, boolean replace) {
        // With replace false, a second context under the same id raises BAD_INV_ORDER; with
        // replace true, the new context overwrites the old one.
        if (!replace && contexts.containsKey(sc.context_id))
            throw new BAD_INV_ORDER("Service context " + sc.context_id + " is already set");
        contexts.put(sc.context_id, sc);
    }

    private static ServiceContext get(Map contexts, int id) {
        // The int id is boxed to the same Integer key that add stored from context_id, so lookups
        // match by value.
        ServiceContext sc = (ServiceContext) contexts.get(id);
        if (sc == null)
            throw new BAD_PARAM("No service context " + id);
        return sc;
    }

    public int request_id() {
        return requestId;
    }

    public String operation() {
        return operation;
    }

    /**
     * Reports a call that waits for its result: true here, and SYNC_WITH_TARGET in sync_scope.
     */
    public boolean response_expected() {
        return true;
    }

    public short sync_scope() {
        return SYNC_WITH_TARGET.value;
    }

    public short reply_status() {
        return replyStatus;
    }

    /**
     * Null unless setException recorded a ForwardRequest.
     */
    public org.omg.CORBA.Object forward_reference() {
        return forward;
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    /**
     * Always the same object as target(), since nothing here follows a forward.
     */
    public org.omg.CORBA.Object effective_target() {
        return target;
    }

    /**
     * Null for a successful or forwarded call.
     */
    public String received_exception_id() {
        return exceptionId;
    }

    public byte[] object_id() {
        // Returns the object key's own array, not a copy, so an interceptor that changes it
        // changes the key.
        return ior.getProfile().getObjectKeyObject().getBytes();
    }

    public String target_most_derived_interface() {
        return ior.getTypeId();
    }

    public boolean target_is_a(String id) {
        // Answered from the bound IOR's type id and the target's own ids, with no remote _is_a.
        return delegate.is_a_byRepid(target, id);
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        add(requestContexts, sc, replace);
    }

    public ServiceContext get_request_service_context(int id) {
        return get(requestContexts, id);
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        add(replyContexts, sc, replace);
    }

    public ServiceContext get_reply_service_context(int id) {
        return get(replyContexts, id);
    }

    public Any get_slot(int id) throws InvalidSlot {
        // No slots are supported: every slot id is invalid, for reading and writing alike.
        throw new InvalidSlot();
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        throw new InvalidSlot();
    }

    public Parameter[] arguments() {
        // Raises NO_RESOURCES with "Not carried by a local call", as every accessor below does.
        throw notCarried();
    }

    public TypeCode[] exceptions() {
        throw notCarried();
    }

    public String[] contexts() {
        throw notCarried();
    }

    public String[] operation_context() {
        throw notCarried();
    }

    public Any result() {
        throw notCarried();
    }

    public TaggedProfile effective_profile() {
        throw notCarried();
    }

    public Any received_exception() {
        throw notCarried();
    }

    public Any sending_exception() {
        throw notCarried();
    }

    public TaggedComponent get_effective_component(int id) {
        throw notCarried();
    }

    public TaggedComponent[] get_effective_components(int id) {
        throw notCarried();
    }

    public Policy get_request_policy(int type) {
        throw notCarried();
    }

    public Policy get_server_policy(int type) {
        throw notCarried();
    }

    public byte[] adapter_id() {
        throw notCarried();
    }

    public String server_id() {
        throw notCarried();
    }

    public String orb_id() {
        throw notCarried();
    }

    public String[] adapter_name() {
        throw notCarried();
    }
}
