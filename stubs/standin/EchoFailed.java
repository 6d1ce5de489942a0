package standin;

import org.omg.CORBA.UserException;

/**
 * Stand-in for the user exception that an IDL compiler makes for Echo's fail operation.
 */
public class EchoFailed extends UserException
{
    public static final String ID = "IDL:EchoFailed:1.0";

    public EchoFailed() {
        super(ID);
    }
}
