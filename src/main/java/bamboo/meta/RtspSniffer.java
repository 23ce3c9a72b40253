/*
 * Command-line probe that opens a TCP connection to a fixed RTSP server, sends one DESCRIBE
 * request for a fixed stream asking for an SDP description, and prints each line of the reply
 * until the server closes the connection.
 */
package bamboo.meta;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.Socket;

public class RtspSniffer {
  private static final char CR = 13;
  private static final char LF = 10;

  public static void main(String[] args) throws Exception {
    String host = "edge.live.msmedia.mdn.newmedia.nacamar.net";
    int port = 554;
    String path;

    path = "rtsp://edge.live.msmedia.mdn.newmedia.nacamar.net/stbantndschannels$classicrock$livestream.wma";

    Socket socket = new Socket(host, port);
    PrintStream out = new PrintStream(new BufferedOutputStream(socket.getOutputStream()));
    out.println("DESCRIBE " + path + " RTSP/1.0");
    out.print("CSeq: 1" + CR + LF);
    out.print("Accept: application/sdp" + CR + LF);
    out.print("User-Agent: my sniffer" + CR + LF);
    out.print("" + CR + LF);
    out.print("" + CR + LF);
    out.flush();

    System.out.println("waiting for response");
    DataInput in = new DataInputStream(socket.getInputStream());
    // readLine returns null only at end of stream, so the loop runs until the server closes the
    // socket.
    for (;;) {
      String line = in.readLine();
      if (line == null) {
        break;
      }
      System.out.println(line);
    }
  }
}
