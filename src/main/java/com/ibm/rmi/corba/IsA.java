package com.ibm.rmi.corba;

/**
 * _is_a run locally on a tie.
 */
public interface IsA
{
    boolean execute(Object tie, String id);
}
