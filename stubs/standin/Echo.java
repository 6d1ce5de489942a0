/*
 * The servant's _invoke answers only echo and fail, so twice called remotely gets BAD_OPERATION.
 */
package standin;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Stand-in for a user's Echo servant: called directly in local calls, and through _invoke when a
 * server ORB dispatches a remote request to it.
 */
public class Echo extends ObjectImpl implements EchoOperations, InvokeHandler
{
    public static final String ID = "IDL:Echo:1.0";

    public String[] _ids() {
        return new String[] {ID};
    }

    public String echo(String text) {
        return text;
    }

    public void twice(StringHolder text) {
        text.value = text.value + text.value;
    }

    public void fail() throws EchoFailed {
        throw new EchoFailed();
    }

    public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
        if (operation.equals("echo")) {
            OutputStream out = handler.createReply();
            out.write_string(echo(in.read_string()));
            return out;
        }
        if (operation.equals("fail")) {
            OutputStream out = handler.createExceptionReply();
            out.write_string(EchoFailed.ID);
            return out;
        }
        throw new BAD_OPERATION(operation);
    }
}
