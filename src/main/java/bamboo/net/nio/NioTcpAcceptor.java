/*
 * Supplies the listening channel, and a new connection for each accept.
 */
package bamboo.net.nio;

import java.nio.channels.ServerSocketChannel;

public interface NioTcpAcceptor
{
	ServerSocketChannel getServerSocketChannel();
	
	NioTcpConnection createConnection();
}
