/*
 * Sends a byte array to the controller as numbered frames of up to 519 bytes: 6 offset digits, up
 * to 512 payload bytes and one XOR check byte. Each frame is written to the setting named by
 * pushName through a raw set request, and failed frames are retried. Addresses, password, app id
 * and serial are fixed at construction, when the client is also taken from the
 * ControllerConnection singleton. While sendFile runs, a static isPushing flag behind synchronized
 * accessors is true, and progress with per-chunk timings goes to an optional PushListener, ending
 * with a plain 100.
 */
package com.peldavia.networkingrework.core;

import com.peldavia.common.logging.Logs;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class Pusher{

	String pushName;
	PushListener listener;
	ControllerClient client;
	/**
	 * Static, so it is shared by all Pusher instances; the synchronized static accessors lock on
	 * Pusher.class.
	 */
	private static boolean isPushing;
	InetAddress myAddress, controllerAddress;
	String password;
	String appid;
	String controllerSerial;


	public synchronized static boolean isPushing(){ return Pusher.isPushing;}
	public synchronized static void setIsPushing(boolean isPushing){ Pusher.isPushing = isPushing;}

	/**
	 * Optional; with no listener set, progress is logged or dropped.
	 */
	public void setListener(PushListener listener){
		this.listener = listener;
	}
	
	public Pusher(InetAddress myAdress, InetAddress controllerAdress, String password, String appId, String controllerSerial, String pushName){
		this.myAddress = myAdress;
		this.controllerAddress = controllerAdress;
		this.password = password;
		// The client is captured once here, so later changes to the singleton's client do not
		// reach this Pusher.
		client = ControllerConnection.getInstance().getClient();
		appid = appId;
		this.controllerSerial = controllerSerial;
		this.pushName = pushName;
	}

    /**
     * Method to update the progress
     */
	protected void updateProgress(double pct){
		Logs.getInstance().createLog("Status on pusing version is " + pct,
                ControllerConnection.getInstance().getControllerClock()
                        .getControllerOrLocalTime());
		if (listener != null){
			listener.progress(pct);
		}
	}

    /**
     * Method to update the progress together with the timings of the last chunk
     */
    private void updateProgress(double percent, int arrayTime, int udpTime, int totalTime){
        if (listener != null){
            listener.progress(percent, arrayTime, udpTime, totalTime);
        }
    }

	/**
	 * Sets a raw value on the controller, retrying until retryMax is reached
	 *
	 * @param name the name to set
	 * @param value the value to set
	 */
	private void setValueStringRaw(String name, byte[] value, int retryMax, int retryNumber) throws  IOException, ParseException {

			if (retryNumber >= retryMax){
                Logs.getInstance().createLog("Max number of retries reached. Throwing exception",ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
				throw new IOException("Reached max number of retries");
			}
			try{
					Thread.sleep(1);
					ControllerRequest cr = new ControllerRequestImpl();
					cr.setSetRequestRaw(password, name, value);
					/*
					 * We build the response from the controller
					 */
					ControllerResponse res2 = client.sendRequest(myAddress, controllerAddress, cr, appid, controllerSerial, "-", ControllerConnection.getInstance().connectedOnAppRelay());
					if (res2.getStatusCode() == 0){
                        Logs.getInstance().createLog("value set ok to " + Arrays.toString(value),ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
					}else{
                        Logs.getInstance().createLog("failed to set, error code " + res2.getStatusCode(),ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
						setValueStringRaw(name, value, retryMax, ++retryNumber);
					}
			}catch (Exception e){
                Logs.getInstance().createLog("An error happened transfering the the packet, retrying -- " + e.toString(),ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
				setValueStringRaw(name, value, retryMax, ++retryNumber);
			}
	}

	public int sendFile(InputStream file) throws IOException, ParseException{
		// Reads the whole stream into memory without closing it and returns the number of bytes
		// sent.
		byte [] bytes = IOUtils.toByteArray(file);
		return sendFile(bytes);
	}

	/**
	 * Returns the input length. For example, 1300 bytes go out as full frames at offsets "000000"
	 * and "000512", then a 283-byte tail frame at "001024". An empty array sends no frames but
	 * still reports 100.
	 */
	public int sendFile(byte[] bytes) throws IOException, ParseException {
		setIsPushing(true);
		int returnSize = bytes.length;
		int PACKET_SIZE = 512;
		int i = 0;
		int numChunks = bytes.length / PACKET_SIZE;
        Logs.getInstance().createLog("The number of chunks we are sendng is, " ,ControllerConnection.getInstance().getControllerClock().getControllerOrLocalTime());
			for(i = 0; i < numChunks; i++){
				long startArray = System.currentTimeMillis();
                //we send 512 bytes prepending the last 6 digits of the start byte number plus a trailing xor checksum
				byte [] raw = new byte[512];
				System.arraycopy(bytes, i * PACKET_SIZE, raw, 0, PACKET_SIZE);
				byte [] fullBuffer = new byte[512 + 6 + 1];
				String startSize = Integer.toString(1000000 + (i * PACKET_SIZE)).substring(1);
				byte [] startSizeArray = startSize.getBytes();
				//start position
				System.arraycopy(startSizeArray, 0, fullBuffer, 0, 6);
				//actual buffer
				System.arraycopy(raw, 0, fullBuffer, 6, PACKET_SIZE);
                byte trail = 0;
                for (int k = 0; k < PACKET_SIZE + 6; k++){
                    trail ^= fullBuffer[k];
                }
                fullBuffer[PACKET_SIZE + 6] = trail;
                long arrayDuration = System.currentTimeMillis() - startArray;
                long udpStart = System.currentTimeMillis();
				// If the retries run out, the IOException propagates to the caller and skips the
				// remaining frames and the final progress update.
				setValueStringRaw(pushName, fullBuffer, 5, 0);
                long udpStop = System.currentTimeMillis() - udpStart;
                long allStop = System.currentTimeMillis() - startArray;
                // The percent is the chunk's start offset as a share of the length, so it stays
                // below 100 inside the loop.
                updateProgress((((double)i * PACKET_SIZE) / bytes.length) * 100, (int) arrayDuration, (int) udpStop, (int) allStop);
			}
        int remainSize = bytes.length % 512;
        if (remainSize != 0){
            //we send the last part of the array
            byte [] raw = new byte[remainSize];
            System.arraycopy(bytes, i * 512, raw, 0, remainSize);
            byte [] fullBuffer = new byte[remainSize + 6 + 1];
            String startSize = Integer.toString(1000000 + (i * 512)).substring(1);
            byte [] startSizeArray = startSize.getBytes();
            //start position
            System.arraycopy(startSizeArray, 0, fullBuffer, 0, 6);
            //actual buffer
            System.arraycopy(raw, 0, fullBuffer, 6, remainSize);
            byte trail = 0;
            for (int k = 0; k < remainSize + 6; k++){
                trail ^= fullBuffer[k];
            }
            fullBuffer[remainSize + 6] = trail;
            setValueStringRaw(pushName, fullBuffer, 5, 0);
        }
        // Reached only after every frame, the tail included, has been accepted.
        updateProgress(100);
		setIsPushing(false);
		return returnSize;
	}

	public static interface PushListener{
		public void progress(double percent);
        void progress(double percent, int arrayTime, int udpTime, int totalTime);
    }
}
