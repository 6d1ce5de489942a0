package com.ibm.rmi.corba;

/**
 * _non_existent run locally on a tie.
 */
public interface NonExistent
{
    boolean execute(Object tie);
}
