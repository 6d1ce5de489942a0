package standin;

import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

/**
 * Stand-in for the stub that an IDL compiler makes for Echo: it runs echo on a local servant
 * when its delegate has one, and remotely otherwise.
 */
public class EchoStub extends ObjectImpl
{
    public String[] _ids() {
        return new String[] {Echo.ID};
    }

    public String echo(String text) {
        while (true) {
            if (!_is_local()) {
                try {
                    OutputStream out = _request("echo", true);
                    out.write_string(text);
                    return _invoke(out).read_string();
                } catch (ApplicationException e) {
                    throw new UNKNOWN(e.getId());
                } catch (RemarshalException e) {
                    continue;
                }
            }
            ServantObject so = _servant_preinvoke("echo", EchoOperations.class);
            if (so == null)
                continue;
            try {
                return ((EchoOperations) so.servant).echo(text);
            } finally {
                _servant_postinvoke(so);
            }
        }
    }
}
