package com.ibm.CORBA.iiop;

/**
 * A servant object of a local call, with the state that the client delegate keeps for it.
 */
public abstract class ServantObject extends org.omg.CORBA.portable.ServantObject
{
    // the object whose delegate is switched when the servant is unexported
    public Object tie;

    // the proxy servant of the enclosing local call, restored by servant_postinvoke
    public ServantObject previousProxy;

    // the LocalRequest of this call when local interceptors exist
    public Object localRequest;

    public boolean byProxy;

    public boolean typeMismatch;

    /** Returns the servant object of the local servant that this call runs on. */
    public abstract ServantObject getLocalServantObject();
}
