package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.dcg.component.Disposable;
import com.g1.dcg.component.Initializable;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.ComponentFactory;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.ExceptionUtil;
import com.pb.spectrum.platform.server.runtime.core.util.DynamicPortAcquisition;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>This object is launched inside its own Virtual Machine, and allows interaction
 * with it. It creates the target component and serves method invocations on it through a socket listener.
 *
 */
public class MethodInvokerControllerImpl implements MethodInvokerController {

	private static final Log log = LogFactory.getLog(MethodInvokerControllerImpl.class);

	private Object target;

	private MethodInvokerSocketListener socketListener;

	private int socketPort;

	/**
	 * @param classname
	 * @throws NoSuchMethodException 
	 * @throws InstantiationException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws IOException 
	 */
	private MethodInvokerControllerImpl(String classname) throws ClassNotFoundException, IOException,
	IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException
	{
		ComponentFactory factory = new ComponentFactory();

		// collect the environment variables to pass to the component factory
		Properties env = new Properties();
		for (String key : System.getenv().keySet()) {
			env.setProperty(key, System.getenv(key));			
			if (log.isDebugEnabled()) {
				log.debug("  --> " + key + "=" + System.getenv(key));
			}
		}

		Class targetClass = Class.forName(classname);
		this.target = factory.createComponent(classname, env);

		// We create the socket listener
		socketPort = DynamicPortAcquisition.acquirePort();
		if (log.isDebugEnabled()) {
			log.debug("*** Creating socket on port " + socketPort + " " + this.target);
		}
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(true);

		ServerSocket serverSocket = serverChannel.socket();
		serverSocket.bind(new InetSocketAddress(socketPort));
		socketListener = new MethodInvokerSocketListener(this.target, targetClass, serverChannel);
		new Thread(socketListener).start();
	}

	/**
	 * Cascade the 'initialize()' call to the underlying remote component, if it implements {@link Initializable}.
	 */
	@Override
	public void initialize() throws RemoteException {
		try {
			if (target instanceof Initializable) {
				((Initializable)target).initialize();
			}
		} catch (Exception e) {
			throw ExceptionUtil.createRemoteException(e);
		}
	}

	@Override
	public int getPort() {
		return socketPort;
	}

	
	public void enable() {
		MonitorFactory.enable();
	}

	public void disable() {
		MonitorFactory.disable();
	}

	public boolean isEnabled() {
		return MonitorFactory.isEnabled();
	}

	public void reset() {
		MonitorFactory.reset();
	}

	public List getMonitorMetrics() {
		return MonitorFactory.getMonitorMetrics();
	}

	/**
	 * Initiate the closing of the sockets and stub.
	 */
	@Override
	public void close() {
		if ( this.target instanceof Disposable ) {
			try {
				((Disposable)this.target).dispose();
			} catch ( RuntimeException e ) {
				log.warn("Error disposing remote component", e);
			}
		}
		socketListener.close();
	}

	/**
	 * Main method allocates the socket server and binds it to the
	 * Registry.
	 *
	 * @param args
	 */
	public static void main( String[] args ) throws Exception {
		if ( args.length != 3 ) {
			throw new RuntimeException( "Requires name, className and rmiPort parameters" );
		}

		String name = args[0];
		String classname = args[1];
		int rmiPort = Integer.parseInt(args[2]);

		if (log.isDebugEnabled()) {
			log.debug( "RemoteComponentController launching for name=" + name + ", class=" + classname + ", rmiPort=" + rmiPort );
		}

		MethodInvokerControllerImpl controller = new MethodInvokerControllerImpl(classname);

		MethodInvokerController stub = (MethodInvokerController) UnicastRemoteObject.exportObject( controller, 0 );
		Registry registry = LocateRegistry.getRegistry(rmiPort);
		registry.rebind(name, stub);
		if (log.isDebugEnabled()) {
			log.debug( "RemoteComponentController bound to at port: "+rmiPort);
		}		
	}
}
