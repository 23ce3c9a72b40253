package bamboo.net.nio;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Bidirectional NIO connection.
 */
public interface NioTcpConnection
{
	/**
	 * Does stuff when the channel is accepted.
	 * @param nioSelectorLoop the selector loop, must not be null
	 * @param socketChannel the accepted non-blocking channel
	 * @return true if this connection wants to read
	 */
	boolean onAccept(NioSelectorLoop nioSelectorLoop, SocketChannel socketChannel)
		throws IOException;
	
	/**
	 * Does stuff when the channel is connected.
	 * @return true if this connection wants to write
	 */
	boolean onConnect() throws IOException;
	
	/**
	 * Processes incoming bytes.
	 * @return true if the request is completed
	 */
	boolean onRead() throws IOException;
	
	/**
	 * Sends pending bytes.
	 * @return true if the response is completed
	 */
	boolean onWrite() throws IOException;
	
	/**
	 * Does stuff when disconnected.
	 */
	void onDisconnect();

	/**
	 * May be null. The loop ignores requests whose channel is null or closed. A true return from
	 * onRead or onWrite drops that interest until it is requested again.
	 */
	SocketChannel getSocketChannel();
}
