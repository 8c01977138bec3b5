// Stand-in for the PC application at the other end of the Bluetooth link, which is not part of
// this project. It only moves bytes: the user plays the PC by typing packets.
//
// Run: java -cp "target/dependency/*" stubs/RemotePc.java [UUID]
//
// It uses BlueCove's emulator stack, hosts the emulated radio (RMI registry) for the other JVMs on
// this machine unless one of them already does, offers the phone's service (or the UUID given, e.g. 1101 for Serial Port) and
// accepts one phone connection after another. Each frame received is printed as a line of hex
// bytes; each line typed is sent as one packet of hex bytes; "close" closes the current link.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class RemotePc {

    private static volatile StreamConnection link;
    private static volatile InputStream in;
    private static volatile OutputStream out;

    public static void main(String[] args) throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        // The first JVM on this machine creates the RMI registry of the emulated radio.
        boolean first;
        try (ServerSocket registryPort = new ServerSocket(8090)) {
            first = true;
        } catch (IOException e) {
            first = false;
        }
        System.setProperty("bluecove.emu.rmiRegistry", Boolean.toString(first));
        System.setProperty("bluecove.deviceAddress", "0B1000000001");
        String uuid = args.length > 0 ? args[0] : "7771FDC2FDDF4c9bAFFC98BCD91BF93B";
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier =
            (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid + ";name=RemotePc");
        // BlueCove lists Serial Port (0x1101) beside the UUID of every btspp service; the record
        // lists the UUID given alone, so that a PC offering another UUID has neither service.
        ServiceRecord record = LocalDevice.getLocalDevice().getRecord(notifier);
        DataElement classes = new DataElement(DataElement.DATSEQ);
        classes.addElement(new DataElement(DataElement.UUID, new UUID(uuid, uuid.length() <= 8)));
        record.setAttributeValue(0x0001, classes);
        LocalDevice.getLocalDevice().updateRecord(record);
        System.out.println("ready " + LocalDevice.getLocalDevice().getBluetoothAddress());
        Thread typing = new Thread(RemotePc::sendTypedLines);
        typing.setDaemon(true);
        typing.start();
        while (true) {
            StreamConnection accepted = notifier.acceptAndOpen();
            in = accepted.openInputStream();
            out = accepted.openOutputStream();
            link = accepted;
            System.out.println("connected");
            printFrames();
            closeLink();
            System.out.println("disconnected");
        }
    }

    /** Prints each frame: the 4-byte header and as many payload bytes as its length says. */
    private static void printFrames() {
        try {
            byte[] header = new byte[4];
            while (readFully(header, 4, 0)) {
                int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                byte[] frame = new byte[4 + length];
                System.arraycopy(header, 0, frame, 0, 4);
                if (!readFully(frame, length, 4)) {
                    return;
                }
                StringBuilder line = new StringBuilder();
                for (byte b : frame) {
                    line.append(line.length() > 0 ? " " : "").append(String.format("%02x", b & 0xFF));
                }
                System.out.println(line);
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private static boolean readFully(byte[] buf, int length, int offset) throws IOException {
        for (int got = 0; got < length; ) {
            int n = in.read(buf, offset + got, length - got);
            if (n < 0) {
                return false;
            }
            got += n;
        }
        return true;
    }

    private static synchronized void closeLink() {
        try {
            if (link != null) {
                in.close();
                out.close();
                link.close();
            }
        } catch (IOException e) {
            // already closed
        }
        link = null;
    }

    /** Sends each typed line of hex bytes as one packet; "close" closes the link. */
    private static void sendTypedLines() {
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            try {
                String line = typed.readLine();
                if (line == null) {
                    return;
                }
                String hex = line.replace(" ", "");
                if (hex.equals("close")) {
                    closeLink();
                } else if (!hex.isEmpty()) {
                    byte[] packet = new byte[hex.length() / 2];
                    for (int i = 0; i < packet.length; i++) {
                        packet[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    }
                    out.write(packet);
                    out.flush();
                }
            } catch (Exception e) {
                System.out.println("not sent: " + e);
            }
        }
    }
}
