/*
 * Runs one thread that owns the selector. Each pass blocks in select, dispatches ready keys to
 * acceptor or connection callbacks, then applies the registration changes queued through the
 * request methods, each of which adds to a concurrent queue and wakes the selector. Callback
 * results drive interest ops: a true return from onRead or onWrite clears that interest, so a
 * connection resumes by posting another request. Queued disconnects are handled last in each pass.
 * requestShutdown sets a state that the loop checks after waking, then waits for the loop to
 * report DOWN.
 */
package bamboo.net.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main single-threaded selector loop of the server.
 * <p>
 * The server monitors two things:
 * <ul>
 * <li>Status of the socket channel.
 * <ul>
 * <li>When we are waiting for an incoming connection
 * <li>When we are waiting for an outgoing connection to be etablished
 * <li>When we are waiting for a received packet
 * <li>When we are disconnecting
 * </ul>
 * </li>
 * </ul>
 */
public class NioSelectorLoop implements Runnable
{
	static final Logger log = LoggerFactory.getLogger(NioSelectorLoop.class);
	
	/**
	 * Moves NOT_YET_STARTED to RUNNING in run, to SHUTDOWN_REQUESTED in requestShutdown, and to
	 * DOWN when the loop exits.
	 */
	public enum ServerState {NOT_YET_STARTED,RUNNING,SHUTDOWN_REQUESTED,DOWN}
	
	private String name;
	
	/**
	 * The request queues are filled by the request methods and drained only by run, through
	 * pullAll.
	 */
	private final Queue<NioTcpConnection> connectRequests =
		new ConcurrentLinkedQueue<NioTcpConnection>();
	
	private final Queue<NioTcpConnection> writeRequests =
		new ConcurrentLinkedQueue<NioTcpConnection>();
	
	private final Queue<NioTcpConnection> disconnectRequests =
		new ConcurrentLinkedQueue<NioTcpConnection>();
	
	private final Queue<NioTcpConnection> readRequests =
		new ConcurrentLinkedQueue<NioTcpConnection>();
	
	private final Queue<NioTcpAcceptor> acceptRequests =
		new ConcurrentLinkedQueue<NioTcpAcceptor>();
	
	/**
	 * Guards the handoff in which requestShutdown waits and run sets DOWN and notifies.
	 */
	private final Object serverStateMonitor = new Object();
	
	/**
	 * The state of the server.
	 */
	private ServerState serverState = ServerState.NOT_YET_STARTED;
	
	/**
	 * Counts every return from select, so the detector can measure the loop rate.
	 */
	private final SpinningDetector spinningDetector = new SpinningDetector();
	
	/**
	 * Channel selector.
	 */
	private final Selector selector;
	
	NioSelectorLoop() throws IOException
	{
		selector = Selector.open();
	}
	
	public Selector getSelector()
	{
		return selector;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public SpinningDetector getSpinningDetector()
	{
		return spinningDetector;
	}
	
	@Override
	public void run()
	{
		spinningDetector.setName(name);
		
		serverState = ServerState.RUNNING;
		log.info(name + " listening");
		for (;;)
		{
			try
			{
				// Blocks until a key is ready or a request method or shutdown calls wakeup.
				selector.select();
				
				// Counted even for wakeups with no ready keys.
				spinningDetector.update();
				
				// Any state other than RUNNING ends the loop. The notify wakes requestShutdown,
				// which closes the selector itself.
				if (serverState != ServerState.RUNNING)
				{
					synchronized (serverStateMonitor)
					{
						serverState = ServerState.DOWN;
						serverStateMonitor.notify();
						return;
					}
				}
				
				for (Iterator<SelectionKey> i = selector.selectedKeys().iterator();
					i.hasNext();)
				{
					SelectionKey selectionKey = i.next();
					// The selector does not remove handled keys from the selected set itself, so
					// without this a key would be reported again.
					i.remove();
					try
					{
						// Cancelled keys are skipped. Only one readiness is handled per key per
						// pass, in the order accept, connect, read, write; a key that is both
						// readable and writable is read now and written on a later pass.
						if (! selectionKey.isValid())
							/* Do nothing. */;
						else if (selectionKey.isAcceptable())
							onAccept(selectionKey);
						else if (selectionKey.isConnectable())
							onConnect(selectionKey);
						else if (selectionKey.isReadable())
							onRead(selectionKey);
						else if (selectionKey.isWritable())
						{
							onWrite(selectionKey);
						}
						else
						{
							NioTcpConnection connection = (NioTcpConnection)
								selectionKey.attachment();
							log.warn("unknown key state: " + selectionKey.readyOps() +
								" for {}", connection);
						}
					}
					catch (RuntimeException exc)
					{
						// Errors are caught per key so one failing connection does not stop the
						// loop.
						log.error("unexpected exception", exc);
					}
					catch (IOException exc)
					{
						log.error("I/O failure", exc);
					}
				}
				
				for (NioTcpConnection connection: pullAll(connectRequests))
				{
					SocketChannel socketChannel = connection.getSocketChannel();
					if (socketChannel == null || ! socketChannel.isOpen())
						/* Do nothing. */;
					else
					{
						final SelectionKey key =
							socketChannel.register(selector, SelectionKey.OP_CONNECT, connection);
						// Read interest is added alongside connect, so the key waits for both.
						key.interestOps(key.interestOps() | SelectionKey.OP_READ);
						log.debug("registered channel");
					}
				}
				
				// pullAll collapses repeated requests from one connection into a single entry.
				for (NioTcpConnection connection: pullAll(writeRequests))
				{
					SocketChannel socketChannel = connection.getSocketChannel();
					if (socketChannel != null && socketChannel.isOpen())
					{
						final SelectionKey key = connection.getSocketChannel().keyFor(selector);
						// A channel that accept left unregistered is registered now.
						if (key == null)
							socketChannel.register(selector, SelectionKey.OP_WRITE, connection);
						else
							key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
					}
				}
				
				for (NioTcpConnection connection: pullAll(readRequests))
				{
					SocketChannel socketChannel = connection.getSocketChannel();
					if (socketChannel != null && socketChannel.isOpen())
					{
						final SelectionKey key = connection.getSocketChannel().keyFor(selector);
						// A channel that accept left unregistered is registered now.
						if (key == null)
							socketChannel.register(selector, SelectionKey.OP_READ, connection);
						else
							key.interestOps(key.interestOps() | SelectionKey.OP_READ);
					}
				}
				
				for (NioTcpAcceptor acceptor: pullAll(acceptRequests))
				{
					ServerSocketChannel serverSocketChannel = acceptor.getServerSocketChannel();
					if (serverSocketChannel != null && serverSocketChannel.isOpen())
					{
						// The acceptor is attached so onAccept can retrieve it from the key.
						final SelectionKey key = serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
						key.attach(acceptor);
					}
				}
				
				// Handled after the write and read registrations of the same pass.
				for (NioTcpConnection connection: pullAll(disconnectRequests))
					disconnect(connection);
			}
			catch (IOException exc)
			{
				// Register calls fail on a closed channel; the error is logged and the loop goes
				// on to the next pass. Requests already pulled for this pass are not retried.
				log.error("I/O failure", exc);
			}
		}
	}
	
	/**
	 * Detaches and cancels the key before closing the socket, then calls onDisconnect even if
	 * close failed, so the connection can always reset its state.
	 */
	private void disconnect(NioTcpConnection connection)
	{
		log.debug("disconnect {}", connection);
		SocketChannel socketChannel = connection.getSocketChannel();
		if (socketChannel != null)
		{
			SelectionKey key = socketChannel.keyFor(selector);
			if (key != null)
			{
				key.attach(null);
				key.cancel();
			}
			try
			{
				socketChannel.close();
			}
			catch (IOException exc)
			{
				log.error("cannot close socket", exc);
			}
		}
		connection.onDisconnect();
	}
	
	/**
	 * The connection is created before accept. The socket is registered for reading only if the
	 * connection asks for it; otherwise a later request registers it.
	 */
	private void onAccept(SelectionKey selectionKey) throws IOException
	{
		NioTcpAcceptor acceptor = (NioTcpAcceptor) selectionKey.attachment();
		NioTcpConnection connection = acceptor.createConnection();
		ServerSocketChannel serverSocketChannel = acceptor.getServerSocketChannel();
		SocketChannel socketChannel = serverSocketChannel.accept();
		socketChannel.configureBlocking(false);
		boolean wantsToRead = connection.onAccept(this, socketChannel);
		log.debug("accept {}", connection);
		if (wantsToRead)
		{
			SelectionKey readKey = socketChannel.register(selector, SelectionKey.OP_READ);
			readKey.attach(connection);
		}
	}
	
	private void onConnect(SelectionKey selectionKey) throws IOException
	{
		NioTcpConnection connection = (NioTcpConnection) selectionKey.attachment();
		if (connection == null)
		{
			log.error("received key without connection");
			selectionKey.cancel();
		}
		else
		{
			try
			{
				// Interest is replaced by write alone, not added to. Otherwise only the connect
				// interest is dropped.
				boolean wantsToWrite = connection.onConnect();
				if (wantsToWrite)
					selectionKey.interestOps(SelectionKey.OP_WRITE);
				else
					selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_CONNECT);
			}
			catch (IOException exc)
			{
				// A failing callback is treated as a lost peer and disconnected at once on this
				// thread.
				log.debug("lost {}", connection);
				disconnect(connection);
			}
		}
	}
	
	private void onRead(SelectionKey selectionKey) throws IOException
	{
		NioTcpConnection connection = (NioTcpConnection) selectionKey.attachment();
		if (connection == null)
		{
			log.error("received key without connection");
			selectionKey.cancel();
		}
		else
		{
			try
			{
				boolean stopRead = connection.onRead();
				// Only the read bit is cleared, so other interests stay; for example, READ|WRITE
				// (1|4 = 5) becomes 4.
				if (stopRead)
					selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_READ);
			}
			catch (IOException exc)
			{
				log.debug("lost {}", connection);
				disconnect(connection);
			}
		}
	}
	
	private void onWrite(SelectionKey selectionKey) throws IOException
	{
		NioTcpConnection connection = (NioTcpConnection) selectionKey.attachment();
		if (connection == null)
		{
			log.error("received key without connection");
			selectionKey.cancel();
		}
		else
		{
			try
			{
				boolean stopWrite = connection.onWrite();
				// Clears only the write bit, so the key stays readable if it was.
				if (stopWrite)
					selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
			}
			catch (IOException exc)
			{
				log.debug("lost {}", connection);
				disconnect(connection);
			}
		}
	}
	
	/**
	 * Registration is deferred to the loop thread because register blocks while another thread is
	 * inside select; wakeup ends the current select so the request is seen on the next pass.
	 */
	public void requestAccept(NioTcpAcceptor acceptor)
	{
		acceptRequests.add(acceptor);
		selector.wakeup();
	}
	
	public void requestWrite(NioTcpConnection connection)
	{
		writeRequests.add(connection);
		selector.wakeup();
	}
	
	public void requestRead(NioTcpConnection connection)
	{
		readRequests.add(connection);
		selector.wakeup();
	}
	
	public void requestConnect(NioTcpConnection connection)
	{
		connectRequests.add(connection);
		selector.wakeup();
	}
	
	/**
	 * Disconnects the specified connection. It also ensures that the
	 * channel is closed.
	 */
	public void requestDisconnect(NioTcpConnection connection)
	{
		// Skips connections without an open channel, so calls made after onDisconnect has nulled
		// the channel do nothing.
		SocketChannel socketChannel = connection.getSocketChannel();
		if (socketChannel != null && socketChannel.isOpen())
		{
			disconnectRequests.add(connection);
			selector.wakeup();
		}
	}
	
	/**
	 * Shutdowns this server. The command returns when the server is down
	 * or after a delay of 60 seconds.
	 */
	public void requestShutdown()
	{
		// Only a RUNNING loop can be shut down. wait releases the monitor so run can enter its
		// synchronized block; after at most 60000 ms, or an interrupt, the selector is closed
		// anyway.
		synchronized (serverStateMonitor)
		{
			if (serverState != ServerState.RUNNING)
				return;
			serverState = ServerState.SHUTDOWN_REQUESTED;
			selector.wakeup();
			try
			{
				serverStateMonitor.wait(60 * 1000);
			}
			catch (InterruptedException exc)
			{
				// Silently ignored.
			}
			try
			{
				selector.close();
			}
			catch (IOException exc)
			{
				log.warn("cannot close selector", exc);
			}
		}
		
		// DOWN here means the loop exited within the wait; any other state is reported as a
		// failure.
		switch (serverState)
		{
			case DOWN:
				log.info("shutdown completed");
				break;
			default:
				log.error("shutdown failed");
		}
	}
	
	/**
	 * Drains the queue into a set, so each distinct item is handled once per pass; the set does
	 * not keep queue order.
	 */
	private static <T> Set<T> pullAll(Queue<T> queue)
	{
		Set<T> result = new HashSet<T>();
		for (;;)
		{
			T connection = queue.poll();
			if (connection == null)
				break;
			result.add(connection);
		}
		return result;
	}
}
