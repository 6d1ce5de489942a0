package standin;

import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ContainedHelper;
import org.omg.CORBA.InterfaceDefHelper;
import org.omg.CORBA.ORB;
import org.omg.CORBA.RepositoryHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Stand-in for a remote CORBA server: a glassfish server ORB on a loopback port, with an Echo
 * servant under the INS key "Echo" and an interface repository under "InterfaceRepository".
 */
public class CorbaServer
{
    public final ORB orb;

    public CorbaServer(int port) throws Exception {
        Properties props = new Properties();
        props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        props.setProperty("com.sun.corba.ee.ORBServerPort", String.valueOf(port));
        orb = ORB.init(new String[0], props);
        register("Echo", new Echo());
        register("InterfaceRepository", new Repository());
    }

    private void register(String key, ObjectImpl servant) throws Exception {
        orb.connect(servant);
        ((com.sun.corba.ee.spi.orb.ORB) orb).register_initial_reference(key, servant);
    }

    public void shutdown() {
        orb.shutdown(true);
        orb.destroy();
    }

    /** lookup_id(id) answers a new InterfaceDef object for the id. */
    private class Repository extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids() {
            return new String[] {RepositoryHelper.id()};
        }

        public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
            if (!operation.equals("lookup_id"))
                throw new BAD_OPERATION(operation);
            // Every id gets a new definition here, so lookup_id never answers nil as a real
            // interface repository does for an unknown id, and every other Repository operation
            // raises BAD_OPERATION.
            InterfaceDef def = new InterfaceDef(in.read_string());
            orb.connect(def);
            OutputStream out = handler.createReply();
            out.write_Object(def);
            return out;
        }
    }

    /** An interface definition that answers its repository id. */
    private static class InterfaceDef extends ObjectImpl implements InvokeHandler
    {
        private final String id;

        InterfaceDef(String id) {
            this.id = id;
        }

        public String[] _ids() {
            return new String[] {InterfaceDefHelper.id(), ContainedHelper.id()};
        }

        public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
            // Only _get_id is answered; a real InterfaceDef supports many more operations.
            if (!operation.equals("_get_id"))
                throw new BAD_OPERATION(operation);
            OutputStream out = handler.createReply();
            out.write_string(id);
            return out;
        }
    }
}
