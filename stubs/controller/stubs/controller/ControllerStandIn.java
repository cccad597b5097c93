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
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.Cipher;

/**
 * Stand-in for the V13 pellet-burner controller. The controller is a device, so this is a plain stand-in, not a copy
 * of its firmware: a single-threaded UDP server on 127.0.0.1:8483 that answers the app's frames (protocol.md §1, §2,
 * §5.1) from the state loaded from stubs/controller/controller.properties (key layout described in that file).
 * Answers F00 discovery, F01 read, F02 set, F03 min/max, F04 operating, F05 advanced, F06 consumption, F07 chart rows,
 * F08 event log, F09 info, F10 version list, F11 main values, F12 remote sensors, F14 airflow profile and F15 auto-test
 * results (F01 misc.app= gives the app in binary pieces; F02 misc.push_version= / misc.push_prog_size take a firmware
 * image, kept as id.push / id.push_size);
 * any other function gets status 1 and an empty payload. Encrypted requests ('-' XTEA with the key the app sent,
 * '*' RSA with the key pair made at start) that do not decrypt get no reply, nor do frames for another serial
 * (bytes 12-17, compared without leading zeros).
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
    private byte[] pushed = new byte[0];
    private final LocalDateTime started = LocalDateTime.now(); // F08 event ages count back from here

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

    /** Changes a state value; null removes the key (the controller then answers status 1 for it). */
    public synchronized void put(String key, String value) {
        if (value == null) {
            state.remove(key);
        } else {
            state.put(key, value);
        }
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
        String own = state.get("id.serial").replaceFirst("^0+", "");
        if (!ascii(req, 12, 6).replaceFirst("^0+", "").equals(own)) {
            return null; // a frame for another controller's serial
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
                return payload.startsWith("misc.app=") ? appChunk(payload) : list("", payload, ";", false);
            case 2:
                return set(payload);
            case 3:
                return list("F03.", payload, ";", false);
            case 4:
                state.put("F04.time", LocalDateTime.now().plus(clockOffset).format(TIME));
                return list("F04.", payload, ";", true);
            case 5:
                return list("F05.", payload, ";", true);
            case 6:
                return consumption(payload);
            case 7:
                return chart(payload);
            case 8:
                return events(payload);
            case 9:
                return ok(firstOf("F09"));
            case 10:
                return ok(firstOf("F10"));
            case 11:
                state.put("F04.time", LocalDateTime.now().plus(clockOffset).format(TIME));
                StringJoiner values = new StringJoiner(",");
                for (String name : state.get("F11").split(",")) {
                    String value = firstOf(name, "F04." + name, "F05." + name, "F11." + name);
                    values.add(value.replace(',', (char) 0x10));
                }
                return ok(values.toString());
            case 12:
                return ok(firstOf("F12"));
            case 14:
                return airflow();
            case 15:
                return state.containsKey("F15") ? ok(state.get("F15")) : new String[]{"1", ""};
            default:
                return new String[]{"1", ""};
        }
    }

    /**
     * wifi.router=ssid,password ("NBE-" resets): the router state is 0 (joined) if the password is the one id.ap.<ssid>
     * holds, 3 (no AP) for an SSID not in wifi.networklist, 1 (timeout) for one without id.ap entry, 2 (wrong password).
     * A 3-field wifi.router (older firmware: ssid,password,conn) keeps that layout.
     */
    private void joinRouter(String[] request) {
        String ssid = request[0], password = request.length > 1 ? request[1] : "";
        String known = state.get("id.ap." + ssid.replace((char) 0x10, ','));
        boolean reset = ssid.startsWith("NBE-");
        int routerState = reset ? 0 : !firstOf("wifi.networklist").contains("\"" + ssid.replace((char) 0x10, ',') + "\",") ? 3
                : known == null ? 1 : known.equals(password.replace((char) 0x10, ',')) ? 0 : 2;
        String conn = routerState == 0 && !reset ? "1" : "0";
        String[] router = state.get("wifi.router").split(",", -1);
        router[0] = ssid;
        router[1] = router.length == 3 ? password : conn;
        router[2] = router.length == 3 ? conn : String.valueOf(routerState);
        state.put("wifi.router", String.join(",", router));
    }

    /** F06 "name": "name=v1,v2,..." from F06.name. */
    private String[] consumption(String name) {
        String values = state.get("F06." + name);
        return values == null ? new String[]{"1", ""} : ok(name + "=" + values);
    }

    /**
     * F07 "yyMMdd,toHHmmss,fromHHmmss[,step=N],i1,i2,...;": rows "HHmmss,v(i1),v(i2),..." from "to" back to "from" every
     * step minutes (none later than the controller clock), each index with its value F07.i (0 if none); only as many rows
     * as fit in one datagram, the app asks again for the older ones.
     */
    private String[] chart(String payload) {
        String[] f = payload.replace(";", "").split(",");
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HHmmss");
        LocalDateTime day = java.time.LocalDate.parse(f[0], DateTimeFormatter.ofPattern("yyMMdd")).atStartOfDay();
        int to = LocalTime.parse(f[1], hms).toSecondOfDay(), from = LocalTime.parse(f[2], hms).toSecondOfDay();
        boolean stepped = f.length > 3 && f[3].startsWith("step=");
        int step = stepped ? Integer.parseInt(f[3].substring(5)) : 1;
        StringBuilder values = new StringBuilder();
        for (int i = stepped ? 4 : 3; i < f.length; i++) {
            String value = state.get("F07." + Integer.parseInt(f[i]));
            values.append(',').append(value == null ? "0" : value);
        }
        LocalDateTime now = LocalDateTime.now().plus(clockOffset);
        StringJoiner rows = new StringJoiner(";");
        for (int t = to; t >= from && rows.length() + 7 + values.length() < 1400; t -= step * 60) {
            if (!day.plusSeconds(t).isAfter(now)) {
                rows.add(LocalTime.ofSecondOfDay(t).format(hms) + values);
            }
        }
        return ok(rows.toString());
    }

    /**
     * F08 "yyMMdd-HHmmss": the events strictly older than that time, newest first, at most F08.batch of them (none left:
     * empty payload). F08.n = age in minutes (counted back from the stand-in's start),type,id,v1,v2,unit.
     */
    private String[] events(String payload) {
        LocalDateTime before = LocalDateTime.parse(payload, DateTimeFormatter.ofPattern("yyMMdd-HHmmss"));
        List<String> older = new ArrayList<>();
        for (Map.Entry<String, String> e : state.entrySet()) {
            if (e.getKey().matches("F08\\.\\d+")) {
                String[] event = e.getValue().split(",", 2);
                LocalDateTime time = started.plus(clockOffset).minusMinutes(Long.parseLong(event[0])).withNano(0);
                if (time.isBefore(before)) {
                    older.add(time.format(DateTimeFormatter.ofPattern("yyMMdd,HHmmss")) + "," + event[1]);
                }
            }
        }
        older.sort(Comparator.reverseOrder());
        return ok(String.join(";", older.subList(0, Math.min(older.size(), Integer.parseInt(state.get("F08.batch"))))));
    }

    /** F14: the airflow profile, comma integers from F14. */
    private String[] airflow() {
        return ok(firstOf("F14"));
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
            state.put("F04.state", key.equals("misc.start") ? "1" : "14"); // ignition 1 / off
        } else if (key.equals("vacuum.clear_alarm")) { // clears the warnings (info 40, 41)
            state.put("F09", String.join(",", Arrays.stream(state.get("F09").split(","))
                    .filter(id -> !id.equals("40") && !id.equals("41")).toArray(String[]::new)));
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
        } else if (key.equals("wifi.router")) { // ssid,password: the controller tries to join that network
            joinRouter(value.split(",", -1));
        } else if (key.equals("oxygen.start_calibrate")) { // the calibration is done at once: reported back as 0
            state.put(key, "0");
        } else if (key.equals("fan.calibrate")) { // the fan calibration is done at once
            state.put("fan.calibrated", "1");
        } else if (key.equals("ignition.clear_ignitions")) { // resets the ignition counter
            state.put("ignition.ignition_number", "0");
        } else if (key.equals("misc.push_version")) {
            return pushChunk(value);
        } else if (key.equals("misc.push_prog_size")) { // the image is complete when the size matches what arrived
            boolean whole = value.equals(String.valueOf(pushed.length));
            state.put("id.push_size", whole ? value : "");
            return new String[]{whole ? "0" : "1", ""};
        } else if (!key.equals("wifi.networklist")) { // a networklist set only starts a scan
            state.put(key, value);
        }
        return ok("");
    }

    /** F01 misc.app=ver,offset,1,len: a piece of the app held as F01.app.ver: 6-digit offset, data, XOR of both. */
    private String[] appChunk(String request) {
        String[] p = request.substring("misc.app=".length()).split(",");
        String held = state.get("F01.app." + p[0]);
        byte[] app = held == null ? "Unknown Version".getBytes(StandardCharsets.ISO_8859_1) : Base64.getDecoder().decode(held);
        int offset = held == null ? 0 : Integer.parseInt(p[1]);
        int length = held == null ? app.length : Math.min(Integer.parseInt(p[3]), app.length - offset);
        byte[] out = Arrays.copyOf(String.format("%06d", offset).getBytes(StandardCharsets.US_ASCII), 6 + length + 1);
        System.arraycopy(app, offset, out, 6, length);
        for (int i = 0; i < out.length - 1; i++) {
            out[out.length - 1] ^= out[i];
        }
        String bad = state.get("F01.app_bad_checksums");
        if (bad != null && Integer.parseInt(bad) > 0) { // a piece damaged on the way
            state.put("F01.app_bad_checksums", String.valueOf(Integer.parseInt(bad) - 1));
            out[out.length - 1] ^= 0x5A;
        }
        return ok(new String(out, StandardCharsets.ISO_8859_1));
    }

    /** A firmware piece (misc.push_version=): 6-digit offset, data, XOR of both; it must not leave a gap. */
    private String[] pushChunk(String chunk) {
        byte[] b = chunk.getBytes(StandardCharsets.ISO_8859_1);
        byte xor = 0;
        for (int i = 0; i < b.length - 1; i++) {
            xor ^= b[i];
        }
        if (b.length < 8 || xor != b[b.length - 1] || Integer.parseInt(chunk.substring(0, 6)) > pushed.length) {
            return new String[]{"1", ""};
        }
        int offset = Integer.parseInt(chunk.substring(0, 6));
        byte[] data = Arrays.copyOfRange(b, 6, b.length - 1);
        pushed = Arrays.copyOf(pushed, offset + data.length);
        System.arraycopy(data, 0, pushed, offset, data.length);
        state.put("id.push", Base64.getEncoder().encodeToString(pushed));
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
