package standin;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.rmi.IOR;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stand-in for the object adapter of the program that uses the client delegate: it exports
 * servants under object keys and runs its own work around each local call.
 */
public class Adapter implements ServerDelegate
{
    // the exported servants by key
    public final Map servants = new ConcurrentHashMap();

    // raised by doPreinvoke when set
    public RuntimeException failure;

    // the cookie of the last doPreinvoke, and the one doPostinvoke was handed
    public Object issued, returned;

    private final ORB orb;

    public Adapter(ORB orb) {
        this.orb = orb;
    }

    /** Exports the servant under the key; returns the delegate that the servant and the stub share. */
    public ClientDelegate export(String typeId, String key, ObjectImpl servant, ObjectImpl stub) {
        ObjectKey objectKey = new ObjectKey(key.getBytes());
        servants.put(objectKey, servant);
        orb.getSubcontractRegistry().register(objectKey, this);
        ClientDelegate delegate = new ClientDelegate();
        delegate.setOrb(orb, new IOR(orb, typeId, "127.0.0.1", 0, objectKey), servant, this);
        servant._set_delegate(delegate);
        stub._set_delegate(delegate);
        return delegate;
    }

    public Object getServant(ObjectKey key) {
        return servants.get(key);
    }

    public Object doPreinvoke(Object tie, String operation) {
        if (failure != null)
            throw failure;
        return issued = new Object();
    }

    public void doPostinvoke(ObjectKey key, Object tie, String operation, Object cookie, Throwable exception) {
        returned = cookie;
    }
}
