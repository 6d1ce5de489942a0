/*
 * Keeps client and server request interceptors in copy-on-write lists that LocalRequest reads
 * directly. Adding an interceptor while another thread iterates a list does not disturb that
 * iteration.
 */
package com.ibm.rmi.pi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The request interceptors that local calls run, in the order they were added.
 */
public class InterceptorManager
{
    final List client = new CopyOnWriteArrayList();

    final List server = new CopyOnWriteArrayList();

    public void addClientRequestInterceptor(ClientRequestInterceptor interceptor) {
        client.add(interceptor);
    }

    public void addServerRequestInterceptor(ServerRequestInterceptor interceptor) {
        server.add(interceptor);
    }

    /**
     * True once any client interceptor has been added; nothing here removes one.
     */
    public boolean haveLocalClientInterceptors() {
        return !client.isEmpty();
    }

    public boolean haveLocalServerInterceptors() {
        return !server.isEmpty();
    }
}
