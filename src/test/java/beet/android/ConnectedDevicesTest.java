/*
 * Checks the connected-devices list against the host machine's ARP table, the mDNS name lookup for
 * a client, and how the adapter shows a named client. The list fills in after the activity starts,
 * so the first test idles the main looper until rows appear. The second test sends datagrams
 * straight to the resolver's own socket, found by reflection, and polls checkForNames until the
 * client's name resolves.
 */
package beet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import beet.android.net.MdnsAnswer;
import beet.android.net.MdnsMessage;
import beet.android.net.MdnsNameResolver;
import beet.android.net.MdnsQuery;
import beet.android.net.NetUtils;
import beet.android.service.Client;
import beet.android.ui.ConnectedDevicesAdapter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectedDevicesTest {

    @Test
    public void arpEntriesOfTheTetheredInterfaceBecomeRows() throws Exception {
        // the host machine is the device here: its ARP table and its first real interface
        List<String> expected = new ArrayList<String>();
        NetUtils.NetworkInterfaceWrapper tethered = NetUtils.getTetheredNetworkInterface();
        for (String line : Files.readAllLines(Paths.get("/proc/net/arp"))) {
            // Fields are split on runs of spaces: the first is the IP address and the sixth the
            // interface name; only rows on the tethered interface whose flags field is 0x2 count.
            String[] fields = line.split(" +");
            // With no tethered interface nothing is expected, so the activity must show an empty
            // list.
            if (tethered != null && fields.length >= 6 && fields[5].equals(tethered.getName()) && fields[2].equals("0x2"))
                expected.add(fields[0]);
        }
        ConnectedDevicesActivity activity = Robolectric.setupActivity(ConnectedDevicesActivity.class);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.connectedDevices)).getAdapter();
        // Polls up to 50 times, 100 ms apart (about five seconds), idling the main looper so
        // queued list updates run; it stops early once enough rows exist.
        for (int i = 0; i < 50 && adapter.getCount() < expected.size(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected.size(), adapter.getCount());
        for (int i = 0; i < expected.size(); i++)
            assertTrue(adapter.getItem(i).toString().startsWith(expected.get(i)));
    }

    @Test
    public void mdnsAnswerNamesTheClient() throws Exception {
        MdnsNameResolver resolver = new MdnsNameResolver(InetAddress.getLoopbackAddress());
        Client client = new Client("02:00:00:00:00:01", "127.0.0.1");

        send(resolver, answer("1.0.0.127.in-addr.arpa", "1.0.0.127.in-addr.arpa", "laptop.local"));
        // a malformed message and an answer to another question name nobody
        send(resolver, new byte[] {0, 0, (byte) 0x84, 0, 0, 5});
        send(resolver, answer("2.0.0.127.in-addr.arpa", "3.0.0.127.in-addr.arpa", "other.local"));
        String name = null;
        // Up to 50 rounds, 20 ms apart: each round processes what has arrived and asks the client
        // for its name again, so datagrams that arrive late are still counted.
        for (int i = 0; i < 50 && name == null; i++) {
            Thread.sleep(20);
            resolver.checkForNames();
            name = client.resolve(resolver);
        }
        assertEquals("laptop.local", name);
        // With a null resolver, resolve gives null.
        assertNull(new Client("02:00:00:00:00:02", "127.0.0.3").resolve(null));
        // an address that is not this machine's cannot be bound: the resolver stays off, and sends nothing
        new MdnsNameResolver(InetAddress.getByName("192.0.2.1")).checkForNames();

        ConnectedDevicesAdapter adapter = new ConnectedDevicesAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Client>());
        adapter.setDeviceList(Arrays.asList(client));
        // With no recycled view, getView inflates a new row; the text is the name, the address in
        // parentheses, two spaces, then the MAC.
        TextView row = (TextView) adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(R.id.textView);
        assertEquals("laptop.local (127.0.0.1)  02:00:00:00:00:01", row.getText().toString());
    }

    /** A PTR response as an mDNS responder sends it. */
    private static byte[] answer(String question, String answerName, String domainName) throws Exception {
        MdnsMessage msg = new MdnsMessage();
        msg.setFlags(0x8400);
        MdnsQuery query = new MdnsQuery();
        query.setName(question);
        query.setType(12);
        query.setQClass(0x8001);
        msg.getQueries().add(query);
        msg.getAnswers().add(new MdnsAnswer());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(msg.toByteArray());
        out.write(labels(answerName));
        out.write(new byte[] {0, 12, (byte) 0x80, 1, 0, 0, 0, 120});
        byte[] data = labels(domainName);
        out.write(MdnsMessage.getBytes(data.length));
        out.write(data);
        return out.toByteArray();
    }

    /**
     * Encodes a dotted name as length-prefixed labels ending in a zero byte, for example
     * laptop.local as 6 "laptop" 5 "local" 0; the character count is used as the byte count, so
     * names must be ASCII.
     */
    private static byte[] labels(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(), 0, label.length());
        }
        out.write(0);
        return out.toByteArray();
    }

    private static void send(MdnsNameResolver resolver, byte[] bytes) throws Exception {
        // The resolver's channel field is private, so reflection reads it to find the local
        // address the resolver is bound to.
        Field channel = MdnsNameResolver.class.getDeclaredField("channel");
        channel.setAccessible(true);
        InetSocketAddress address = (InetSocketAddress) ((DatagramChannel) channel.get(resolver)).getLocalAddress();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, address));
        }
    }
}
