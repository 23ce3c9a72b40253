/*
 * Starts and stops the listening side of the server. Injection resolves the bind address; onStart
 * binds a non-blocking server socket, registers status info, starts the selector loop and its
 * spinning detector as tasks, then gives the loop an acceptor that returns that socket and builds
 * each connection from the injected provider. onStop asks the loop to shut down before closing the
 * server socket.
 */
package bamboo.net.nio;

import bamboo.active.ActiveObject;
import bamboo.core.attr.Composer;
import bamboo.exec.Tasks;
import bamboo.net.ResourceMonitor;

import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java NIO non-blocking server that uses a selector loop.
 */
@Singleton
public class NioServer extends ActiveObject
{
	static final Logger log = LoggerFactory.getLogger(NioServer.class);
	
	/**
	 * Local bind address. The local host is used when no IP is configured.
	 */
	private InetAddress localAddress;
	
	/**
	 * TCP incoming socket. This attribute is not null only when the server
	 * has been started.
	 */
	private ServerSocketChannel serverSocketChannel;
	
	@Inject private NioSelectorLoop nioSelectorLoop;
	@Inject private Provider<NioTcpConnection> connectionProvider;
	@Inject private Tasks tasks;
	@Inject private ResourceMonitor resourceMonitor;
	
	private NioServer.Configuration configuration;
	
	public String getStaticDir()
	{
		return configuration.staticDir;
	}
	
	/**
	 * A null ip resolves the local host name; either lookup can throw UnknownHostException, which
	 * fails injection.
	 */
	@Inject void inject(NioServer.Configuration configuration)
		throws UnknownHostException
	{
		this.configuration = configuration;
		this.localAddress = configuration.ip == null ?
			InetAddress.getLocalHost() : InetAddress.getByName(configuration.ip);
	}
	
	public int getPort()
	{
		return configuration.port;
	}
	
	public InetAddress getLocalAddress()
	{
		return localAddress;
	}
	
	/**
	 * Start processing events.
	 */
	@Override public void onStart()
	{
		log.debug("initializing");
		
		try
		{
			serverSocketChannel = ServerSocketChannel.open();
			serverSocketChannel.configureBlocking(false);
			InetSocketAddress localSocketAddress =
				new InetSocketAddress(localAddress, configuration.port);
			ServerSocket serverSocket = serverSocketChannel.socket();
			// Set before bind so the size applies to the sockets it accepts.
			serverSocket.setReceiveBufferSize(configuration.receiveBufferSize);
			serverSocket.bind(localSocketAddress, configuration.backlog);
			log.info("bound to " + localSocketAddress);
		}
		catch (IOException exc)
		{
			log.error("cannot start", exc);
			// On a bind failure, the method returns before the loop is started or any acceptor is
			// registered.
			close();
			return;
		}
		
		nioSelectorLoop.setName("server");
		// getInfo is called on each read, so values are current.
		resourceMonitor.register(this, new Supplier<Map<String, String>>()
		{
			@Override public Map<String, String> get()
			{
				return getInfo();
			}
		});
		
		// The loop runs in its own task, blocking in select until shutdown.
		tasks.name("nio server main loop").async().execute(nioSelectorLoop);
		// Runs every 10000 ms until this object is closed; for example, 20000 passes in one period
		// give 20000 * 1000 / 10000 = 2000 spins per second, and any count above 5000 is logged as
		// a warning.
		tasks.every(SpinningDetector.CHECK_PERIOD_MILLIS).untilClosed(this).execute(nioSelectorLoop.getSpinningDetector());
		
		NioTcpAcceptor acceptor = new NioTcpAcceptor()
		{
			@Override public ServerSocketChannel getServerSocketChannel()
			{
				return serverSocketChannel;
			}
			
			@Override public NioTcpConnection createConnection()
			{
				return connectionProvider.get();
			}
		};
		// Registration of the acceptor happens on the loop's next pass; the wakeup makes select
		// return even if the loop has not started blocking yet.
		nioSelectorLoop.requestAccept(acceptor);
	}
	
	public Map<String, String> getInfo()
	{
		return Composer.mapOfStrings()
			.put("spinsPerSecond", nioSelectorLoop.getSpinningDetector().getSpinsPerSecond())
			.put("localAddr", getLocalAddress())
			.put("port", getPort())
			.get();
	}
	
	@Override public void onStop()
	{
		log.debug("shutdown");

		// Blocks up to 60 seconds and does nothing if the loop is not RUNNING.
		nioSelectorLoop.requestShutdown();
		
		try
		{
			if (serverSocketChannel != null)
				serverSocketChannel.close();
		}
		catch (IOException exc)
		{
			log.error("cannot clean up", exc);
		}
	}

	/**
	 * Plain public fields: port 80, a 4 KiB send buffer and a 2 KiB receive buffer, unless they
	 * are configured otherwise.
	 */
	public static class Configuration
	{
		public String ip;
		
		public boolean nagle;
		
		public String staticDir = "";
		
		public int port = 80;
		
		public int sendBufferSize = 4 * 1024;
		
		public int receiveBufferSize = 2 * 1024;
		
		/**
		 * Maximum number of pending incoming connections.
		 * 0 means to use the system default value.
		 */
		public int backlog;
		
		/**
		 * Shutdown timeout setting. Default value is 3000.
		 */
		public int shutdownTimeout = 3 * 1000;
	}
}
