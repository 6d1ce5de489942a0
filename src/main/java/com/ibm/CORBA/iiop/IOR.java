package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference with one IIOP profile.
 */
public interface IOR
{
    String getTypeId();

    com.ibm.rmi.Profile getProfile();

    /** Returns the "IOR:" form of this reference. */
    String stringify();
}
