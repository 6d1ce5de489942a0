package com.ibm.rmi.corba;

/**
 * Marks stubs that are never given a proxy servant.
 */
public interface ProxyStub
{
}
