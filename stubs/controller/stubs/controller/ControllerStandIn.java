package stubs.controller;

import com.peldavia.networkingrework.core.XTEA;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.Cipher;

/**
 * Stand-in for the V13 pellet-burner controller. The controller is a device, so this is a plain stand-in, not a copy
 * of its firmware: a single-threaded UDP server on 127.0.0.1:8483 that answers the app's frames (protocol.md §1, §2,
 * §5.1) from the state loaded from stubs/controller/controller.properties (key layout described in that file).
 * Answers F00 discovery, F01 read, F02 set, F03 min/max, F04 operating, F05 advanced, F09 info and F11 main values;
 * any other function gets status 1 and an empty payload. Encrypted requests ('-' XTEA with the key the app sent,
 * '*' RSA with the key pair made at start) that do not decrypt get no reply.
 */
public class ControllerStandIn {

    public static final int PORT = 8483;
    private static final byte STX = 0x02, EOT = 0x04;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd/MM-yy HH:mm:ss");

    private final Map<String, String> state = new LinkedHashMap<>();
    private final KeyPair rsa;
    private final DatagramSocket socket;
    private final Thread thread;
    private Duration clockOffset = Duration.ZERO;

    /** Starts the stand-in with the default data file (system property "controller.data" overrides its path). */
    public static ControllerStandIn start() {
        try {
            return new ControllerStandIn(dataFile());
        } catch (Exception e) {
            throw new IllegalStateException("Controller stand-in did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start().thread.join();
    }

    private ControllerStandIn(File data) throws Exception {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                state.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512);
        rsa = generator.generateKeyPair();
        state.put("misc.rsa_key", Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()));
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        thread = new Thread(this::serve, "controller-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static File dataFile() {
        String path = System.getProperty("controller.data");
        if (path != null) {
            return new File(path);
        }
        File file = new File("stubs/controller/controller.properties");
        if (!file.exists()) { // started from elsewhere: go up from target/test-classes
            try {
                File classes = new File(ControllerStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                file = new File(classes, "../../stubs/controller/controller.properties");
            } catch (Exception ignored) {
            }
        }
        return file;
    }

    public void stop() {
        socket.close();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized String get(String key) {
        return state.get(key);
    }

    public synchronized void put(String key, String value) {
        state.put(key, value);
    }

    private void serve() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                e.printStackTrace(); // a malformed request gets no reply
            }
        }
    }

    private synchronized byte[] answer(byte[] req) {
        if (req.length < 51) {
            return null;
        }
        char mode = (char) req[18];
        if (mode == '-' || mode == '*') {
            if (req.length < 83 || !decrypt(req, mode)) {
                return null;
            }
        }
        if (req[19] != STX) {
            return null;
        }
        int function = Integer.parseInt(ascii(req, 20, 2));
        String seq = ascii(req, 22, 2);
        String code = ascii(req, 24, 10);
        boolean v2 = req[44] == '2';
        int length = Integer.parseInt(ascii(req, 48, 3));
        String payload = ascii(req, 51, length);

        String[] result; // {status, payload}
        if ((mode == '-' || mode == '*') && !code.equals(state.get("id.password"))) {
            result = new String[]{"1", ""};
        } else {
            try {
                result = handle(function, payload);
            } catch (RuntimeException e) { // e.g. a clock set with missing or non-numeric fields
                result = new String[]{"1", ""};
            }
        }
        return frame(Arrays.copyOf(req, 18), function, seq, result[0], result[1], v2);
    }

    private boolean decrypt(byte[] req, char mode) {
        byte[] block = Arrays.copyOfRange(req, 19, 83);
        try {
            if (mode == '*') {
                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
                byte[] plain = cipher.doFinal(block);
                block = new byte[64]; // the block as a 64-byte number, left-padded
                System.arraycopy(plain, Math.max(0, plain.length - 64), block, Math.max(0, 64 - plain.length), Math.min(64, plain.length));
            } else {
                String key = state.get("id.xtea_key");
                if (key == null) {
                    return false;
                }
                XTEA xtea = new XTEA();
                xtea.setKey(key.getBytes(StandardCharsets.US_ASCII));
                xtea.decrypt(block, 0, 64);
            }
        } catch (Exception e) {
            return false;
        }
        System.arraycopy(block, 0, req, 19, 64);
        return true;
    }

    private String[] handle(int function, String payload) {
        switch (function) {
            case 0:
                String serial = state.get("id.serial").replaceFirst("^0+(?!$)", "");
                return ok("Serial=" + serial + ";IP=" + socket.getLocalAddress().getHostAddress() + ";Type=" + state.get("id.type")
                        + ";Ver=" + state.get("id.ver") + ";Build=" + state.get("id.build"));
            case 1:
                return list("", payload, ";", false);
            case 2:
                return set(payload);
            case 3:
                return list("F03.", payload, ";", false);
            case 4:
                state.put("F04.time", LocalDateTime.now().plus(clockOffset).format(TIME));
                return list("F04.", payload, ";", true);
            case 5:
                return list("F05.", payload, ";", true);
            case 9:
                return ok(firstOf("F09"));
            case 11:
                state.put("F04.time", LocalDateTime.now().plus(clockOffset).format(TIME));
                StringJoiner values = new StringJoiner(",");
                for (String name : state.get("F11").split(",")) {
                    String value = firstOf(name, "F04." + name, "F05." + name, "F11." + name);
                    values.add(value.replace(',', (char) 0x10));
                }
                return ok(values.toString());
            default:
                return new String[]{"1", ""};
        }
    }

    /** Entries under prefix matching "menu.*", "menu.name", "*" or "name"; keys are answered without prefix and menu. */
    private String[] list(String prefix, String request, String separator, boolean flat) {
        StringJoiner out = new StringJoiner(separator);
        boolean all = request.endsWith("*");
        String wanted = prefix + request.substring(0, all ? request.length() - 1 : request.length());
        for (Map.Entry<String, String> e : state.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix) || (prefix.isEmpty() && (key.startsWith("id.") || key.matches("F\\d\\d.*")))) {
                continue;
            }
            if (all ? key.startsWith(wanted) : key.equals(wanted)) {
                String name = flat ? key.substring(prefix.length()) : key.substring(key.indexOf('.', prefix.length()) + 1);
                out.add(name + "=" + e.getValue());
            }
        }
        return out.length() == 0 ? new String[]{"1", ""} : ok(out.toString());
    }

    private String[] set(String payload) {
        int eq = payload.indexOf('=');
        if (eq < 1) {
            return new String[]{"1", ""};
        }
        String key = payload.substring(0, eq), value = payload.substring(eq + 1);
        String name = key.substring(key.indexOf('.') + 1);
        if (key.equals("misc.xtea_key")) {
            state.put("id.xtea_key", value);
        } else if (key.equals("misc.start") || key.equals("misc.stop") || key.equals("misc.reset_alarm")) {
            state.put("F04.off_on_alarm", key.equals("misc.start") ? "1" : "0");
        } else if (key.equals("misc.clock_changed")) {
            LocalDateTime set = LocalDateTime.of(2000 + Integer.parseInt(state.get("misc.clock_year")),
                    Integer.parseInt(state.get("misc.clock_month")), Integer.parseInt(state.get("misc.clock_date")),
                    Integer.parseInt(state.get("misc.clock_hour")), Integer.parseInt(state.get("misc.clock_minute")),
                    Integer.parseInt(state.get("misc.clock_second")));
            clockOffset = Duration.between(LocalDateTime.now(), set);
        } else if (name.equals("allweek")) {
            String[] days = value.split(",");
            String[] names = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
            for (int i = 0; i < names.length && i < days.length; i++) {
                state.put(key.substring(0, key.length() - name.length()) + names[i], days[i]);
            }
        } else if (key.equals("wifi.router")) { // ssid,password: the controller joins that network
            String[] router = state.get("wifi.router").split(",", -1);
            router[0] = value.split(",", -1)[0];
            router[1] = router[0].startsWith("NBE-") ? "0" : "1";
            state.put(key, String.join(",", router));
        } else if (!key.equals("wifi.networklist")) { // a networklist set only starts a scan
            state.put(key, value);
        }
        return ok("");
    }

    private String firstOf(String... keys) {
        for (String key : keys) {
            if (state.containsKey(key)) {
                return state.get(key);
            }
        }
        return "";
    }

    private static String[] ok(String payload) {
        return new String[]{"0", payload};
    }

    private static byte[] frame(byte[] ids, int function, String seq, String status, String payload, boolean v2) {
        byte[] body = payload.getBytes(StandardCharsets.ISO_8859_1);
        String header = String.format("%02d%s%s", function, seq, status)
                + (v2 ? String.format("%04d0000", body.length) : String.format("%03d", body.length));
        byte[] out = new byte[ids.length + 1 + header.length() + body.length + 1];
        System.arraycopy(ids, 0, out, 0, ids.length);
        out[ids.length] = STX;
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, out, ids.length + 1, header.length());
        System.arraycopy(body, 0, out, ids.length + 1 + header.length(), body.length);
        out[out.length - 1] = EOT;
        return out;
    }

    private static String ascii(byte[] b, int from, int len) {
        return new String(b, from, Math.min(len, b.length - from), StandardCharsets.ISO_8859_1);
    }
}
