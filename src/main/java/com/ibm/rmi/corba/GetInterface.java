package com.ibm.rmi.corba;

/**
 * _interface run locally on a tie.
 */
public interface GetInterface
{
    /** Returns the interface definition of the tie's first repository id. */
    org.omg.CORBA.Object execute(Object tie);
}
