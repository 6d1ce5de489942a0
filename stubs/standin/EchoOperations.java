package standin;

import org.omg.CORBA.StringHolder;

/**
 * Stand-in for the operations interface that an IDL compiler makes for the Echo object.
 */
public interface EchoOperations
{
    String echo(String text);

    /** Sets the holder's text to itself twice. */
    void twice(StringHolder text);

    void fail() throws EchoFailed;
}
