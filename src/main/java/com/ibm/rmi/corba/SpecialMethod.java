package com.ibm.rmi.corba;

import java.util.Arrays;

import org.omg.CORBA.INTF_REPOS;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.RepositoryHelper;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The operations that every object has, run locally on a tie. None calls through the tie's
 * delegate, since that is the client delegate that runs them.
 */
public abstract class SpecialMethod
{
    public static final SpecialMethod GETINTERFACE = new GetInterfaceMethod();

    public static final SpecialMethod ISA = new IsAMethod();

    public static final SpecialMethod NONEXISTENT = new NonExistentMethod();

    private static final class GetInterfaceMethod extends SpecialMethod implements GetInterface
    {
        public org.omg.CORBA.Object execute(Object tie) {
            ObjectImpl target = (ObjectImpl) tie;
            String id = target._ids()[0];
            try {
                org.omg.CORBA.Object def = RepositoryHelper.narrow(
                        target._orb().resolve_initial_references("InterfaceRepository")).lookup_id(id);
                if (def != null)
                    return def;
            } catch (InvalidName e) {
                // no interface repository
            }
            throw new INTF_REPOS("No interface definition for " + id);
        }
    }

    private static final class IsAMethod extends SpecialMethod implements IsA
    {
        public boolean execute(Object tie, String id) {
            return id.equals("IDL:omg.org/CORBA/Object:1.0")
                || Arrays.asList(((ObjectImpl) tie)._ids()).contains(id);
        }
    }

    private static final class NonExistentMethod extends SpecialMethod implements NonExistent
    {
        public boolean execute(Object tie) {
            // the call reached the servant
            return false;
        }
    }
}
