/*
 * Connects one accepted TCP socket to the HTTP layer. The selector loop calls onAccept to set up
 * the socket, then onRead, which feeds each read into the request decoder until a whole request is
 * decoded and passed to the handler; once readRequestBody has created a body sink, later bytes go
 * to that sink instead. Responses are offered to a watermark-bounded queue of buffers and a write
 * is requested from the loop, whose onWrite calls drain the queue. close marks the channel
 * DISCONNECTING and either asks the loop to disconnect at once or leaves it to onWrite once the
 * queue is empty.
 */
package bamboo.net.nio;

import bamboo.audio.packet.OneToManySink;
import bamboo.audio.packet.PacketMultiplexer;
import bamboo.core.util.InternalException;
import bamboo.net.Request;
import bamboo.net.http.HttpChannel;
import bamboo.net.http.HttpChannelAdapter;
import bamboo.net.http.HttpProtocol;
import bamboo.net.http.HttpRequestDecoder;
import bamboo.net.http.HttpRequestHandler;
import bamboo.net.http.HttpResponse;
import bamboo.net.http.HttpResponseEncoder;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP connection with NIO.
 */
public class NioHttpConnection extends HttpChannelAdapter
	implements NioTcpConnection
{
	private static final Logger log = LoggerFactory.getLogger(NioHttpConnection.class);
	
	@Inject private NioServer.Configuration configuration;
	@Inject private HttpRequestDecoder parser;
	@Inject private HttpResponseEncoder encoder;
	@HttpProtocol @Inject private HttpRequestHandler handler;
	
	private NioSelectorLoop nioSelectorLoop;
	private SocketChannel socketChannel;
	private InetSocketAddress remoteAddress;
	
	/**
	 * The queue accepts while it holds 100 or fewer buffers, so it can reach 101; the next offer
	 * is refused, and offers keep failing until onWrite drains it to 50 or fewer.
	 */
	private final IntelligentQueue<ByteBuffer> pendingBuffers =
		new IntelligentQueue<ByteBuffer>(100,50);

	/**
	 * Only used in the disconnect log line; reset on each accept.
	 */
	private int bytesWritten;
	
	/**
	 * The reader that will write all received bytes.
	 * This option is set when reading the request body.
	 */
	private OneToManySink requestBodyReader;
	
	/**
	 * Keeps the loop and channel for later calls and marks the channel CONNECTED. Returning true
	 * makes the loop register the socket for reading.
	 */
	@Override
	public boolean onAccept(NioSelectorLoop nioSelectorLoop,
		SocketChannel socketChannel)
		throws IOException
	{
		this.socketChannel = socketChannel;
		this.nioSelectorLoop = nioSelectorLoop;
		
		final Socket socket = socketChannel.socket();
		socket.setReceiveBufferSize(configuration.receiveBufferSize);
		socket.setSendBufferSize(configuration.sendBufferSize);
		// The default nagle=false turns TCP_NODELAY on.
		socket.setTcpNoDelay(! configuration.nagle);
		remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
		setState(HttpChannel.State.CONNECTED);
		
		bytesWritten = 0;
		
		return true;
	}
	
	@Override public SocketChannel getSocketChannel()
	{
		return socketChannel;
	}
	
	/**
	 * The sink is created once and reused. onRead returns true once a request is decoded, and the
	 * loop then clears read interest, so this call re-adds read interest for the body bytes.
	 */
	@Override
	public synchronized PacketMultiplexer readRequestBody()
	{
		if (requestBodyReader == null)
			requestBodyReader = new OneToManySink();
		nioSelectorLoop.requestRead(this);
		return requestBodyReader;
	}
	
	@Override public boolean onConnect() throws IOException
	{
		throw new InternalException("cannot accept");
	}
	
	/**
	 * Receives incoming bytes up to end of stream.
	 * @return true if stream is completed
	 */
	@Override public boolean onRead() throws IOException
	{
		/**
		 * Tells if the server has received all request bytes.
		 */
		boolean completed = true;
		// A fresh 2048-byte buffer on every read; -1 means the peer closed its side.
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		if (socketChannel.read(buffer) == -1)
		{
			log.debug("cannot read: socket closed");
			close(true);
		}
		else
		{
			((Buffer) buffer).flip();
			if (requestBodyReader != null)
			{
				try
				{
					// Returning false keeps read interest, so body bytes keep flowing into the
					// sink.
					requestBodyReader.push(buffer.order(ByteOrder.LITTLE_ENDIAN));
					completed = false;
				}
				catch (InterruptedException exc)
				{
					// The loop treats this IOException as a lost connection and disconnects.
					throw new InterruptedIOException();
				}
			}
			else
			{
				try
				{
					// A null result means the header is not complete yet; completed is set to
					// false so reading continues.
					Request request = parser.decode(buffer, remoteAddress);
					if (request == null)
						completed = false;
					else
					{
						// The handler may call readRequestBody here, which is what makes
						// requestBodyReader non-null just below.
						handler.executeRequest(request, this);
						// The bytes after the header in this read are the start of the body.
						if (requestBodyReader != null && buffer.hasRemaining())
							requestBodyReader.push(buffer.order(ByteOrder.LITTLE_ENDIAN));
					}
				}
				catch (HttpRequestDecoder.ParseException exc)
				{
					// A malformed request is logged and the connection is dropped without flushing
					// queued responses.
					log.warn(exc.getMessage());
					close(true);
				}
				catch (InterruptedException exc)
				{
					throw new InterruptedIOException();
				}
			}
		}
		return completed;
	}
	
	/**
	 * Sends bytes from queue. Stops with the first incomplete byte buffer.
	 */
	@Override public boolean onWrite() throws IOException
	{
		boolean completed = false;
		// Only fully sent buffers are removed. For example, if 4096 of a 5000-byte buffer are
		// written, 904 bytes remain, false is returned and the loop keeps write interest for the
		// rest.
		for (;;)
		{
			final ByteBuffer buffer = pendingBuffers.peek();
			if (buffer == null)
				break;
			int nBytes = socketChannel.write(buffer);
			bytesWritten += nBytes;
			if (buffer.hasRemaining())
				return completed;
			pendingBuffers.remove();
		}
		completed = true;
		
		// This is where a close(false) issued while data was pending finally disconnects.
		if (hasState(HttpChannel.State.DISCONNECTING))
			nioSelectorLoop.requestDisconnect(this);
		
		return completed;
	}
	
	@Override public void onDisconnect()
	{
		setState(HttpChannel.State.DISCONNECTED);
		pendingBuffers.clear();
		log.debug("disconnected, (wrote " + bytesWritten + " bytes to {})", this);
		// Nulling the channel makes later requestWrite and requestDisconnect passes skip this
		// connection through their null checks.
		socketChannel = null;
		remoteAddress = null;
	}
	
	@Override public boolean submitHttpResponse(HttpResponse response)
		throws IOException
	{
		boolean submitted;
		// A DISCONNECTING channel takes no new data.
		if (! hasState(HttpChannel.State.CONNECTED))
		{
			log.warn("tried to write to {} connection", getState());
			submitted = false;
		}
		else
		{
			// Header and body go in one buffer, so the queue takes or refuses them together.
			submitted = pendingBuffers.offer(ByteBuffer.wrap(encoder.encodeAll(response)));
			// A write is requested even when the offer was refused, so queued data keeps draining
			// toward the low watermark.
			nioSelectorLoop.requestWrite(this);
		}
		return submitted;
	}
	
	@Override public boolean submitBinaryResponse(ByteBuffer buffer)
	{
		boolean submitted;
		if (! hasState(HttpChannel.State.CONNECTED))
		{
			log.warn("tried to write to {} connection", getState());
			submitted = false;
		}
		else
		{
			submitted = pendingBuffers.offer(buffer);
			nioSelectorLoop.requestWrite(this);
		}
		return submitted;
	}
	
	/**
	 * Disconnects the channel.
	 * @param force true to disconnect immediately, else disconnect when all
	 * pending buffers have been sent
	 */
	@Override public void close(boolean force)
	{
		if (hasState(HttpChannel.State.CONNECTED))
		{
			log.debug("close {}", this);
			setState(HttpChannel.State.DISCONNECTING);
			
			// Only the first close has effect, since the state then stops being CONNECTED.
			if (pendingBuffers.peek() == null || force)
				nioSelectorLoop.requestDisconnect(this);
		}
	}
	
	@Override
	public String toString()
	{
		// Used in the log messages of this class and of the loop.
		return remoteAddress == null ? "not connected" : remoteAddress.toString();
	}
}
