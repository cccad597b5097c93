/*
 * Sends one request to the controller over UDP and waits for the reply whose two-digit sequence
 * number matches. The public sendRequest decides, once per new controller address, whether the
 * link is WAN or LAN. It then picks a three-step timeout ladder, advances the sequence number and
 * calls the private sendRequest with each timeout in turn, reporting every outcome to
 * ConnectionHealthWatcher. The private sendRequest fills in the request fields, binds a new socket
 * to CLIENT_PORT, sends, and drops replies that carry another sequence number. On a bind conflict
 * it moves to a nearby port and calls itself again. The ports are static and shared; the receive
 * buffer and counters belong to one instance, whose request methods are synchronized.
 */
package com.peldavia.networkingrework.core;

import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

/**
 * Sends requests to the controller over UDP and reads its responses.
 */
public class ControllerClient {


    private static final String TAG = ControllerClient.class.getSimpleName();
    /**
     * Each array gives the socket timeout in milliseconds for the first, second and third attempt,
     * so a call makes at most three timed attempts.
     */
    private final int[] lanTimeouts = {1500, 1500, 2000};
    private final int[] wanTimeouts = {800, 1500, 2000};
    private final int[] setLanTimeouts = {800, 1200, 2000};
    private final int[] setWanTimeouts = {800, 1000, 2000};
    private final int[] setRSALanTimeouts = {3500, 4000, 5000};
    public static final int BUFFER_SIZE = 1500;
    public static final int CONTROLLER_PORT = 8483;
    public static int totalPacketsSend = 0;
    /**
     * Port used for direct requests; setControllerPortWifi can change it, while relayed requests
     * always go to CONTROLLER_PORT.
     */
    public static int CONTROLLER_PORT_WIFI = 8483;
    /**
     * Local port the socket binds to; it is shared by all instances and is moved by the
     * bind-conflict retries.
     */
    public static int CLIENT_PORT = 1901;

    public static int APP_RELAY_RECIEVE_PORT = 1901;


    /**
     * Counts bind-conflict port changes; it is reset to 0 after any completed exchange.
     */
    int portChangeRetries = 0;
    private boolean wan = false;
    private int sequenceNumber = 0;
    private InetAddress oldControllerAddress;
    /**
     * One receive buffer per instance, reused by every call; the synchronized methods keep two
     * calls on the same instance from filling it at once.
     */
    private byte[] receiveData = new byte[BUFFER_SIZE];

    public static void setControllerPortWifi(int controllerPortWifi) {
        ControllerClient.CONTROLLER_PORT_WIFI = controllerPortWifi;
    }


    public static void setClientPort(int clientPort) {
        // Values above 65535 fall back to 1901; for example, 65540 becomes 1901.
        if(clientPort > 65535){
            ControllerClient.CLIENT_PORT = 1901;
        }else {
            ControllerClient.CLIENT_PORT = clientPort;
        }
    }

    /***
     * Sends a request expecting a single response.
     *
     * @param senderAddress the local address
     * @param receiverAddress the address of the end point
     */
    public synchronized ControllerResponse sendRequest(InetAddress senderAddress, InetAddress receiverAddress,
                                             ControllerRequest packet, String appid,
                                             String controllerSerial, String encryptionMode, boolean appRelay) throws IOException, ParseException {

        return sendRequest(senderAddress, receiverAddress, packet, appid, controllerSerial, encryptionMode, appRelay, 1);
    }

    public synchronized ControllerResponse sendRequest(InetAddress senderAddress, InetAddress receiverAddress,
                                             ControllerRequest packet, String appid,
                                             String controllerSerial, String encryptionMode, boolean appRelay, int expectedResponses) throws IOException, ParseException {
        try {
            //Figure out if connecting to controller over wan or lan
            //if controller address is different from last time lets check if it is wan
            if (oldControllerAddress == null || !oldControllerAddress.equals(receiverAddress)) {
                // The check runs only when the controller address changes, so repeated requests to
                // the same address reuse the earlier WAN decision.
                oldControllerAddress = receiverAddress;
                try {
                    if (!compareIp(senderAddress, receiverAddress, "255.255.0.0"))
                        wan = true;
                } catch (Exception e) {
                    // compareIp throws when an address has more bytes than the four-byte mask, as
                    // an IPv6 address does, and that case is treated as LAN.
                    wan = false;
                }
            }

            //select correct timeouts for wan and lan
            int[] temp;
            // RSA mode "*" takes the longest ladder whatever the link type; function id 2 selects
            // the set ladder for WAN or LAN.
            if (encryptionMode.equals("*")) {
                temp = setRSALanTimeouts;
            } else if (wan) {
                temp = wanTimeouts;
                if (packet.getFunctionId() == 2)
                    temp = setWanTimeouts;
            } else {
                temp = lanTimeouts;
                if (packet.getFunctionId() == 2)
                    temp = setLanTimeouts;
            }

            IOException saveForLaterException = null;
            ControllerResponse response = null;
            // The number is advanced once per call and shared by all of that call's attempts; it
            // runs 1 to 99 and then wraps, so 99 becomes 100 and is reset to 0.
            sequenceNumber += 1;
            if (sequenceNumber > 99)
                sequenceNumber = 0;

            for (int i = 0; i < temp.length; i++) {
                try {
                    // The first attempt that returns wins; an IOException, including a receive
                    // timeout, moves on to the next, longer timeout.
                    response = sendRequest(senderAddress, receiverAddress, packet, appid, controllerSerial, encryptionMode, temp[i], sequenceNumber, appRelay, expectedResponses);
                    ConnectionHealthWatcher.getInstance().packetSuccess();
                    return response;
                } catch (IOException e) {
                    ConnectionHealthWatcher.getInstance().packetFailed();
                    Logs.getInstance().createLog("Packet send time with exception: " + Constants.measureTimeSinceLastTimeStamp() + " ms -- " + e.toString(), TimeUtils.getNow());
                    saveForLaterException = e;
                    e.printStackTrace();
                }
            }

            if (saveForLaterException != null) {
                throw saveForLaterException;
            }

            return response;
        } catch (Exception e) {
            Logs.getInstance().createLog("An error happened in the communication layer: " + e.toString(), TimeUtils.getNow());
            ConnectionHealthWatcher.getInstance().packetFailed();
            e.printStackTrace();
            throw new IOException(e);

        }
    }

    /**
     * Sends one request packet to the controller and waits for the response
     * with the matching sequence number.
     */
    private synchronized ControllerResponse sendRequest(InetAddress senderAddress, InetAddress receiverAddress,
                                              ControllerRequest request, String appid,
                                                        String controllerSerial, String encryptionMode, int selectedTimeout,
                                                        int sequenceNumber,
                                              boolean appRelay, int expectedResponses)
            throws IOException, ParseException {

        int selectedSerialProtocol;
        // Protocol 2 is used only for positive function ids on controllers whose minor version is
        // above 1007; for example, minor version 1007 still gets protocol 1.
        if (request.getFunctionId() > 0 && ControllerConnection.getInstance().getController().getMinorVersion() > 1007) {
            selectedSerialProtocol = 2;
        } else {
            selectedSerialProtocol = 1;
        }
        // this allows for controller serials less then 6
        // for example if you controller has a serial code of 65 then you
        // will need to pad out the values of 00 so it's 000065
        controllerSerial = sanitizeSerial(controllerSerial);
        Logs.getInstance().createLog("Using port: " + String.valueOf(appRelay ? CONTROLLER_PORT : ControllerClient.CONTROLLER_PORT_WIFI), TimeUtils.getNow());
        // Relayed requests go to the fixed port 8483; direct ones go to CONTROLLER_PORT_WIFI.
        SocketAddress sa = new InetSocketAddress(receiverAddress, appRelay ? CONTROLLER_PORT : ControllerClient.CONTROLLER_PORT_WIFI);
        // Created unbound so that the bind below chooses the local address and port; a port
        // already in use raises BindException there.
        DatagramSocket clientSocket = new DatagramSocket(null);

        request.setSequenceNumber(sequenceNumber);
        request.setAppId(appid);
        request.setSerial(controllerSerial);
        request.setEncryptionMode(encryptionMode);
        //when in relay mode send controller ip instead of local ip
        request.setLocalIp(appRelay == true ? receiverAddress.getHostAddress() : senderAddress.getHostAddress());
        // The controller is told the relay receive port when relaying, and otherwise the client
        // port that the socket binds to.
        request.setPort(String.valueOf(appRelay == true ? APP_RELAY_RECIEVE_PORT : CLIENT_PORT));

        ControllerResponse receivedResponsePacket = new ControllerResponseImpl();


        try {


            Logs.getInstance().createLog("Using client port " + CLIENT_PORT, TimeUtils.getNow());
            // A socket built with a null address starts unbound, so this branch runs on every
            // call.
            if (!clientSocket.isBound()) {
                Logs.getInstance().createLog("Port " + CLIENT_PORT + " is not bound, Binding");
                SocketAddress localSA = new InetSocketAddress(senderAddress, CLIENT_PORT);
                clientSocket.bind(localSA);
            }
            clientSocket.setSoTimeout(selectedTimeout);
            // Resets the shared timestamp so that the next measurement covers only building the
            // request.
            Constants.measureTimeSinceLastTimeStamp();
            byte[] sendData = request.getRawRequest(selectedSerialProtocol);
            Logs.getInstance().createLog("Time it took to buildAppRelay the request " + Constants.measureTimeSinceLastTimeStamp() + " ms", TimeUtils.getNow());
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, sa);
            clientSocket.send(sendPacket);
            Logs.getInstance().createLog("Socket send following packet - " + new String(sendData), TimeUtils.getNow());

            long startNanoTime, difference;
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            int routerRetries = 0;
            int sequenceInt;
            String sequence;
            receivedResponsePacket = new ControllerResponseImpl();
            // routerRetries grows only on a matching packet, so the loop ends after the first
            // match; replies with other numbers are skipped until one matches or a receive times
            // out.
            while (sequenceNumber != receivedResponsePacket.getSequenceNumber() && routerRetries < 10) {

                startNanoTime = System.nanoTime();
                // The previous pass replaced the packet's data with a trimmed copy, so the full
                // 1500-byte buffer is put back before each receive.
                receivePacket.setData(receiveData);
                clientSocket.receive(receivePacket);
                difference = System.nanoTime();

                // Trims the data to the bytes actually received, so parsing and logging see only
                // this datagram.
                receivePacket.setData(Arrays.copyOf(receivePacket.getData(), receivePacket.getLength()));
                if (Constants.loggingEnabled) {
                    Log.d(TAG, new String(receivePacket.getData()));
                }
                //the sequence number is at bytes 21 and 22 of the response; skip packets for other requests
                sequence = "";
                // The two bytes are read as ASCII digits, so '0' and '7' give 7. Non-digit bytes
                // make Integer.valueOf throw NumberFormatException, which the public sendRequest
                // wraps in an IOException.
                sequence += (char) receivePacket.getData()[21];
                sequence += (char) receivePacket.getData()[22];
                sequenceInt = Integer.valueOf(sequence);
                if (sequenceInt != sequenceNumber)
                    continue;

                Logs.getInstance().createLog("Socket recieved following packet - " + new String(receivePacket.getData(), 0, receivePacket.getLength()), TimeUtils.getNow());
                // Only the last receive call is timed; for example, 2,500,000 ns gives 2 ms after
                // integer division.
                long nanosToWait = (difference - startNanoTime);
                long millisToWait = nanosToWait / 1000000;
                if (Constants.loggingEnabled) {
                    Logs.getInstance().createLog("Packet send time: " + millisToWait + " ms", TimeUtils.getNow());
                }

                receivedResponsePacket.setData(receivePacket.getData(), selectedSerialProtocol);
                receivedResponsePacket.setReceiveTime(nanosToWait);
                receivedResponsePacket.setSenderAddress(senderAddress);

                if (Constants.loggingEnabled) {
                    Logs.getInstance().createLog("Time it took  to make response packet " + Constants.measureTimeSinceLastTimeStamp(), TimeUtils.getNow());
                }

                routerRetries++;
            }

            portChangeRetries = 0;
            return receivedResponsePacket;
        } catch (SocketTimeoutException e) {
            Logs.getInstance().createLog("Timeout happened on packet: " + new String(request.getRawRequest(selectedSerialProtocol)), TimeUtils.getNow());
            throw e;
        } catch (BindException e) {
            Logs.getInstance().createLog("A bind conflict happened and client port is " + CLIENT_PORT + " And retries number is " + portChangeRetries + " -- " + e.toString(), TimeUtils.getNow());
            // Allows up to five port changes. Each adds a random offset of 0 to 9 to CLIENT_PORT,
            // so an offset of 0 retries the same port, and the retry keeps the same timeout and
            // sequence number.
            if (portChangeRetries < 5) {
                Random r = new Random(System.nanoTime());
                int offset = r.nextInt(10);
                int newPort = CLIENT_PORT + offset;
                ControllerClient.setClientPort(newPort);
                portChangeRetries += 1;
                return sendRequest(senderAddress, receiverAddress, request, appid, controllerSerial, encryptionMode, selectedTimeout, sequenceNumber, appRelay, expectedResponses);
            }
            if (portChangeRetries >= 5)
                throw e;
        } finally {
            // Runs on every exit, including after a recursive retry returns, so each call closes
            // its own socket; a failure to disconnect or close is only logged.
            try {
                clientSocket.disconnect();
            } catch (Throwable t) {
                Logs.getInstance().createLog("Socket was not disconnected", TimeUtils.getNow());
            }
            try {
                clientSocket.close();
            } catch (Throwable t) {
                Logs.getInstance().createLog("Socket was not closed", TimeUtils.getNow());
            }
        }
        return receivedResponsePacket;
    }

    /**
     * Checks whether two addresses are in the same subnet for the given mask.
     */
    protected boolean compareIp(InetAddress ip1, InetAddress ip2, String mask) throws Exception {
        // Compares the addresses byte by byte after masking; the loop length comes from ip1, so
        // ip2 and the mask need at least as many bytes or indexing throws.
        byte[] ip1Arrray = ip1.getAddress();
        byte[] ip2Array = ip2.getAddress();
        byte[] maskArray = InetAddress.getByName(mask).getAddress();

        for (int i = 0; i < ip1Arrray.length; i++) {
            if ((ip1Arrray[i] & maskArray[i]) != (ip2Array[i] & maskArray[i])) // if not equal after applying subnet mask quit loop and return false
                return false;
        }

        return true; // they are in the same subnet

    }

    /**
     * Left-pads with zeros to six characters; a serial of six or more characters, such as 1234567,
     * is returned unchanged.
     */
    protected String sanitizeSerial(String controllerSerial) {
        StringBuilder controllerSerialBuilder = new StringBuilder(controllerSerial);
        while (controllerSerialBuilder.length() < 6) {
            controllerSerialBuilder.insert(0, "0");
        }
        return controllerSerialBuilder.toString();
    }
}
