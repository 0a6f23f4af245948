package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the point-of-sale device that the library drives (receipt printer, cash drawer,
 * LEDs, network module), which can't be had here. It is not the device's firmware: it answers as
 * the library expects, from what the library sends, and prints one line on standard output for
 * every event. It listens on 127.0.0.1 only.
 *
 * Start: java stubs/standin/MePOSDeviceStandIn.java [--port 8080] [--serial 1000] [--paper-out]
 *
 * Frames are STX (0x02), the message length, the GAFA message and a CRC-16/XMODEM over length and
 * message, high byte first; after the STX every 0x02 or 0x10 byte goes as 0x10 and the byte XOR
 * 0x40. A length below 0x80 is one byte, a longer one two bytes, high byte first, with the top bit
 * of the first set. Bytes that are not a frame are a generic printer's data (plain ESC/POS),
 * printed when the connection closes. It has no dependency on the library, so it also checks the
 * library's framing.
 */
public class MePOSDeviceStandIn {

    private static final int STX = 0x02, DLE = 0x10;
    private static final int PING = 112, GETSYSINFO = 122, GETPCONTROL = 97, SETIOSTATE = 73, SWITCHDATA = 78,
            RESET = 71, SETSERIAL = 89, ERRORRESP = 69;
    private static final int ERR_NOTIMP = 1, ERR_NOTPERM = 4;

    private final boolean paperOut;
    private final List<String> events = new ArrayList<>();
    private final Map<String, String> atValues = new LinkedHashMap<>();
    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    private long serialNumber;
    private long ioValues;
    private boolean drawerOpen;
    private boolean ioReportPending;
    private boolean refuseNext;
    private ServerSocketChannel server;
    private Selector selector;

    public MePOSDeviceStandIn(long serialNumber, boolean paperOut) {
        this.serialNumber = serialNumber;
        this.paperOut = paperOut;
        atValues.put("netmode", "2");
        atValues.put("net_wanip", "127.0.0.1,255.0.0.0,127.0.0.1");
        atValues.put("wifi_conf", "StandIn,wpa2_aes,password");
        atValues.put("Get_MAC", "02:00:00:00:00:01");
        atValues.put("ver", "STANDIN-1.0");
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        long serial = 1000;
        boolean paperOut = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--serial")) {
                serial = Long.parseLong(args[++i]);
            } else if (args[i].equals("--paper-out")) {
                paperOut = true;
            } else {
                throw new IllegalArgumentException("Usage: [--port N] [--serial N] [--paper-out]");
            }
        }
        new MePOSDeviceStandIn(serial, paperOut).start(port);
    }

    /**
     * Listens on 127.0.0.1 at the port, 0 for a free one. One thread serves every connection, in
     * the order the bytes arrive, as the library opens one connection per exchange: data read
     * from connections accepted earlier is handled first.
     */
    public MePOSDeviceStandIn start(int port) throws IOException {
        selector = Selector.open();
        server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.configureBlocking(false);
        server.register(selector, SelectionKey.OP_ACCEPT);
        event("listening on 127.0.0.1:" + port());
        new Thread(this::serve).start();
        return this;
    }

    public int port() {
        return server.socket().getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        selector.close();
    }

    private void serve() {
        long accepted = 0;
        while (server.isOpen()) {
            try {
                selector.select();
                List<SelectionKey> readable = new ArrayList<>();
                for (SelectionKey key : selector.selectedKeys()) {
                    if (key.attachment() != null) {
                        readable.add(key);
                    }
                }
                selector.selectedKeys().clear();
                readable.sort(Comparator.comparingLong(key -> ((Connection) key.attachment()).number));
                for (SelectionKey key : readable) {
                    ((Connection) key.attachment()).read();
                }
                SocketChannel channel;
                while ((channel = server.accept()) != null) {
                    channel.configureBlocking(false);
                    channel.register(selector, SelectionKey.OP_READ, new Connection(channel, accepted++));
                }
            } catch (Exception e) {
                // stopped
            }
        }
    }

    /** Every event so far, as printed. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** The IO values: diagnostic LED n at bits 2n and 2n+1, cosmetic LED colour at bits 9, 8 and 10,
     * solenoid 12, WiFi 25, USB 26, cosmetic LED button 28. */
    public synchronized long ioValues() {
        return ioValues;
    }

    public synchronized boolean isDrawerOpen() {
        return drawerOpen;
    }

    /** Refuses the next print data while it reports ready, as a printer whose paper runs out while it prints. */
    public synchronized void refuseNextPrintData() {
        refuseNext = true;
    }

    /** Closes the drawer, as a person would. */
    public synchronized void closeDrawer() {
        drawerOpen = false;
        event("cash drawer closed");
    }

    private synchronized void event(String line) {
        events.add(line);
        System.out.println("[device] " + line);
    }

    /** A connection: its frames are answered, its other bytes are a generic printer's data. */
    private class Connection {
        final SocketChannel channel;
        final long number;
        final ByteBuffer buffer = ByteBuffer.allocate(16384);
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] pending = new byte[0];

        Connection(SocketChannel channel, long number) {
            this.channel = channel;
            this.number = number;
        }

        void read() throws IOException {
            buffer.clear();
            int n;
            try {
                n = channel.read(buffer);
            } catch (IOException e) {
                n = -1;
            }
            if (n < 0) {
                channel.close();
                raw.writeBytes(pending);
                if (raw.size() > 0) {
                    event("generic printer data, " + raw.size() + " bytes");
                    print(raw.toByteArray());
                }
                return;
            }
            pending = Arrays.copyOf(pending, pending.length + n);
            System.arraycopy(buffer.array(), 0, pending, pending.length - n, n);
            int ix = 0;
            while (ix < pending.length) {
                if (pending[ix] != STX) {
                    raw.write(pending[ix++]);
                    continue;
                }
                int[] end = new int[1];
                byte[] message = unframe(pending, ix, end);
                if (end[0] == 0) {
                    break;
                }
                if (message == null) {
                    raw.write(pending[ix++]);
                    continue;
                }
                ByteBuffer answer = ByteBuffer.wrap(handle(message));
                try {
                    while (answer.hasRemaining()) {
                        channel.write(answer);
                    }
                } catch (IOException e) {
                    // the library closes a connection as soon as it has written what it needs no answer to
                }
                ix = end[0];
            }
            pending = Arrays.copyOfRange(pending, ix, pending.length);
        }
    }

    /**
     * Reads the frame that starts at ix. end[0] is set to the index after it, or stays 0 when the
     * frame is not whole yet. Returns the message, or null when the bytes are not a valid frame.
     */
    private static byte[] unframe(byte[] in, int ix, int[] end) {
        ByteArrayOutputStream unstuffed = new ByteArrayOutputStream();
        int needed = -1;
        int i = ix + 1;
        while (unstuffed.size() != needed) {
            if (i >= in.length || (in[i] == DLE && i + 1 >= in.length)) {
                return null;
            }
            if (in[i] == STX) {
                end[0] = i;
                return null;
            }
            unstuffed.write(in[i] == DLE ? (in[++i] ^ 0x40) : in[i]);
            i++;
            if (needed < 0) {
                byte[] field = unstuffed.toByteArray();
                if ((field[0] & 0x80) == 0) {
                    needed = 1 + field[0] + 2;
                } else if (field.length == 2) {
                    needed = 2 + (((field[0] & 0x7f) << 8) | (field[1] & 0xff)) + 2;
                }
            }
        }
        end[0] = i;
        byte[] u = unstuffed.toByteArray();
        int crc = ((u[u.length - 2] & 0xff) << 8) | (u[u.length - 1] & 0xff);
        if (crc != crc16(u, u.length - 2)) {
            return null;
        }
        return Arrays.copyOfRange(u, (u[0] & 0x80) == 0 ? 1 : 2, u.length - 2);
    }

    private static byte[] frame(byte[] message) {
        byte[] length = message.length < 0x80 ? new byte[] {(byte) message.length}
                : new byte[] {(byte) (0x80 | message.length >> 8), (byte) message.length};
        byte[] u = new byte[length.length + message.length + 2];
        System.arraycopy(length, 0, u, 0, length.length);
        System.arraycopy(message, 0, u, length.length, message.length);
        int crc = crc16(u, length.length + message.length);
        u[u.length - 2] = (byte) (crc >> 8);
        u[u.length - 1] = (byte) crc;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        for (byte b : u) {
            if (b == STX || b == DLE) {
                out.write(DLE);
                out.write(b ^ 0x40);
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /** A reply to the request: source and destination swapped, the response bit set, the tag kept. */
    private static byte[] reply(byte[] request, int type, byte[] content) {
        byte[] message = new byte[4 + content.length];
        message[0] = request[1];
        message[1] = request[0];
        message[2] = (byte) type;
        message[3] = (byte) (request[3] | 0x80);
        System.arraycopy(content, 0, message, 4, content.length);
        return frame(message);
    }

    /** The 18-byte port state: byte 6 has bit 6 set while the drawer is closed and bit 2 while the printer is ready. */
    private byte[] portState() {
        byte[] state = new byte[18];
        state[6] = (byte) ((drawerOpen ? 0 : 0x40) | (paperOut ? 0 : 0x04));
        return state;
    }

    /** Everything that answers one request, to go out in one write. */
    private synchronized byte[] handle(byte[] m) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (ioReportPending) {
            ioReportPending = false;
            byte[] report = new byte[4 + 18];
            report[0] = m[1];
            report[1] = 0x1B;
            report[2] = SETIOSTATE;
            System.arraycopy(portState(), 0, report, 4, 18);
            answer.writeBytes(frame(report));
            event("IO state reported");
        }
        answer.writeBytes(answerTo(m));
        return answer.toByteArray();
    }

    private byte[] answerTo(byte[] m) {
        int channel = m[0] & 0x0f;
        byte[] content = Arrays.copyOfRange(m, 4, m.length);
        switch (m[2]) {
            case PING:
                event("ping");
                return reply(m, PING, new byte[0]);
            case GETSYSINFO:
                event("system information asked");
                return reply(m, GETSYSINFO, sysInfo());
            case GETPCONTROL:
                event("port state asked: drawer " + (drawerOpen ? "open" : "closed") + ", printer " + (paperOut ? "not ready" : "ready"));
                return reply(m, GETPCONTROL, portState());
            case SETIOSTATE: {
                long flags = value32(content, 24);
                ioValues = (ioValues & ~flags) | (value32(content, 28) & flags);
                event(String.format("IO state set: flags %08X, values %08X", flags, ioValues));
                return reply(m, SETIOSTATE, new byte[0]);
            }
            case RESET:
                if (content.length == 2 && content[0] == 4) {
                    event("OTA reset");
                } else if (content.length == 34) {
                    event("network module in " + (content[4] == 0x02 ? "command" : "normal") + " mode");
                } else {
                    event("reset " + hex(content));
                }
                return reply(m, RESET, new byte[0]);
            case SETSERIAL:
                serialNumber = value32(content, 0);
                event("serial number set to " + serialNumber);
                return reply(m, SETSERIAL, new byte[0]);
            case SWITCHDATA:
                return switchData(m, channel, content);
            default:
                event("message type " + m[2] + " not implemented");
                return reply(m, ERRORRESP, new byte[]{ERR_NOTIMP});
        }
    }

    private byte[] switchData(byte[] m, int channel, byte[] content) {
        if (channel == 1) {
            return reply(m, SWITCHDATA, atCommands(new String(content, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
        }
        if (channel == 12) {
            if (content.length >= 2 && content[0] == 0x1B && content[1] == 'p') {
                drawerOpen = true;
                ioReportPending = true;
                event("cash drawer opened");
            }
            return reply(m, SWITCHDATA, new byte[0]);
        }
        if (channel == 4) {
            event("serial device received: " + new String(content, StandardCharsets.ISO_8859_1));
            return reply(m, SWITCHDATA, new byte[0]);
        }
        if (content.length == 3 && content[0] == 0x1D && content[1] == 'I') {
            event("printer id asked");
            return reply(m, SWITCHDATA, new byte[]{0});
        }
        if (content.length == 3 && content[0] == 0x1D && content[1] == 'r') {
            event("printer status asked");
            return reply(m, SWITCHDATA, new byte[]{(byte) (paperOut ? 4 : 0)});
        }
        if (content.length == 0) {
            if (job.size() > 0) {
                print(job.toByteArray());
                job.reset();
            }
            return new byte[0];
        }
        if (paperOut || refuseNext) {
            refuseNext = false;
            event("printer data refused: no paper");
            return reply(m, ERRORRESP, new byte[]{ERR_NOTPERM});
        }
        job.writeBytes(content);
        return reply(m, SWITCHDATA, new byte[0]);
    }

    /** Keeps each value set and answers each "?" with the value kept. */
    private String atCommands(String text) {
        StringBuilder answer = new StringBuilder();
        for (String line : text.split("\r\n")) {
            int eq = line.indexOf('=');
            if (!line.startsWith("at+") || eq < 0) {
                continue;
            }
            String key = line.substring(3, eq);
            String value = line.substring(eq + 1);
            answer.append("OK\r\n");
            if (value.equals("?")) {
                answer.append(atValues.getOrDefault(key, "")).append("\r\n");
                event("AT " + key + " asked");
            } else {
                atValues.put(key, value);
                event("AT " + key + " set to " + value);
            }
        }
        return answer.toString();
    }

    /** Prints a job: an image load (ESC and a BMP file) as its size, text as it is, other bytes as <XX>. */
    private synchronized void print(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            if (b == 0x1B && i + 25 < data.length && data[i + 1] == 'B' && data[i + 2] == 'M') {
                flush(text);
                event("image loaded: " + value32(data, i + 19) + "x" + value32(data, i + 23));
                i += (int) value32(data, i + 3);
            } else if (b == '\n') {
                flush(text);
            } else if (b >= 0x20 && b < 0x7f) {
                text.append((char) b);
            } else {
                text.append(String.format("<%02X>", b));
            }
        }
        flush(text);
    }

    private void flush(StringBuilder text) {
        if (text.length() > 0) {
            event("printed: " + text);
            text.setLength(0);
        }
    }

    /** The 76-byte GETSYSINFO reply content, laid out by its index in the whole message. */
    private byte[] sysInfo() {
        byte[] message = new byte[76];
        put32(message, 11, serialNumber);
        System.arraycopy("SIDN".getBytes(StandardCharsets.US_ASCII), 0, message, 19, 4);
        System.arraycopy("STANDIN".getBytes(StandardCharsets.US_ASCII), 0, message, 23, 7);
        System.arraycopy("REV0001".getBytes(StandardCharsets.US_ASCII), 0, message, 30, 7);
        byte[] date = {24, 5, 17, 9, 30, 0};
        System.arraycopy(date, 0, message, 37, 6);
        put32(message, 43, 7);
        return Arrays.copyOfRange(message, 4, 76);
    }

    private static long value32(byte[] data, int at) {
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }

    private static void put32(byte[] data, int at, long value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
