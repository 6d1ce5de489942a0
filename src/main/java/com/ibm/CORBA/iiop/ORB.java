package com.ibm.CORBA.iiop;

import java.util.Properties;

/**
 * The ORB that a user creates.
 */
public class ORB extends com.ibm.rmi.corba.ORB
{
    public ORB(String[] args, Properties props) {
        super(args, props);
    }
}
