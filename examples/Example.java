import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.IOR;

import java.net.ServerSocket;

import org.omg.CORBA.Contained;

import standin.Adapter;
import standin.CorbaServer;
import standin.Echo;
import standin.EchoStub;

/**
 * Runs a stub's calls on a servant in the same ORB, then on the stand-in server over IIOP.
 */
public class Example
{
    public static void main(String[] args) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CorbaServer server = new CorbaServer(port);
        ORB orb = new ORB(new String[] {"-ORBInitRef",
            "InterfaceRepository=corbaloc:iiop:1.2@127.0.0.1:" + port + "/InterfaceRepository"}, null);

        // export a servant in this ORB and call it through a stub
        EchoStub stub = new EchoStub();
        new Adapter(orb).export(Echo.ID, "local-echo", new Echo(), stub);
        System.out.println("local echo: " + stub.echo("hello"));
        System.out.println("is_a " + Echo.ID + ": " + stub._is_a(Echo.ID));
        System.out.println("non_existent: " + stub._non_existent());
        System.out.println("interface: " + ((Contained) stub._get_interface_def()).id());

        // bind a stub to the Echo object of the stand-in server
        ClientDelegate delegate = new ClientDelegate();
        delegate.setOrb(orb, new IOR(orb, Echo.ID, "127.0.0.1", port, new ObjectKey("Echo".getBytes())));
        EchoStub remote = new EchoStub();
        remote._set_delegate(delegate);
        System.out.println("remote echo: " + remote.echo("world"));

        orb.getServedORB().destroy();
        server.shutdown();
    }
}
