/*
 * Builds ordered name/value lists of router form fields and sends them to a router's web interface
 * with HTTP Basic authentication. sendSettings writes the form body as name=value pairs joined by
 * "&", and only when a list is passed. Every response line is printed to standard output.
 * programAsAccessPoint issues GET requests for the root, index.htm and wizard.htm in that order,
 * then POSTs getAccessPointSettings to boafrm/formWizard. getTestSettings offers another list with
 * the same field layout, and main runs programAsAccessPoint directly from a JVM.
 */
package com.peldavia.pelletburner;

import com.peldavia.common.Constants;

import com.peldavia.common.utils.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class WnetSettings {

    /**
     * Prints to standard output rather than through Logs, so nothing in this class depends on the
     * app's logging.
     */
    private void log(String text) {
        System.out.println(text);
    }

    /**
     * Entries are sent in insertion order. Unlike the access point list, this one sets wlanAuto to
     * "1" with cb_wlan_auto "on", uses channel "9" on both radios and names W-NET-C8EC. It carries
     * no lan_ip, lan_mask or DHCP range fields.
     */
    public ArrayList<Property> getTestSettings() {
        ArrayList<Property> list = new ArrayList<Property>();
        list.add(new Property("opmode", "0"));
        list.add(new Property("jopMode", "0"));
        list.add(new Property("lanDhcp", "0"));

        list.add(new Property("wispWanId", "0"));
        list.add(new Property("wlanAuto", "1"));

        list.add(new Property("cb_wlan_auto", "on"));
        list.add(new Property("channel0", "9"));
        list.add(new Property("sideband0", "0"));
        list.add(new Property("pskFormat0", "0"));
        list.add(new Property("channel1", "9"));
        list.add(new Property("sideband1", "0"));
        list.add(new Property("pskFormat1", "0"));

        list.add(new Property("ssid1", "W-NET-C8EC"));
        list.add(new Property("pskValue1", "12345678"));
        list.add(new Property("wanType", "autoIp"));

        list.add(new Property("wan_ip", "172.1.1.1"));
        list.add(new Property("wan_mask", "255.255.255.0"));
        list.add(new Property("wan_mask", "255.255.255.0"));
        list.add(new Property("wan_gateway", "172.1.1.254"));
        list.add(new Property("wan_dns", ""));
        list.add(new Property("hostName", "W-NET-C8EB"));
        list.add(new Property("pppUserName", ""));
        list.add(new Property("pppPassword", ""));
        list.add(new Property("wan_macAddr_new", "00:00:00:00:00:00"));
        list.add(new Property("wan_macAddr", "000000000000"));

        list.add(new Property("rptSsid0", "remoteap2"));
        list.add(new Property("rptMethod0", "0"));
        list.add(new Property("rptAuthType0", "0"));
        list.add(new Property("rptWepKeyLength0", "1"));
        list.add(new Property("rptWepKeyFormat0", "1")); //ascii
        list.add(new Property("rptWepKey0", "*****"));
        list.add(new Property("rptWpaCipherSuite0", "aes"));
        list.add(new Property("rptWpa2CipherSuite0", "aes"));
        list.add(new Property("rptPskFormat0", "0"));
        list.add(new Property("rptPskValue0", "0"));

        list.add(new Property("rptSsid1", "remoteap"));
        list.add(new Property("rptMethod1", "0")); //apclient
        list.add(new Property("rptAuthType1", "2")); //WPA2 Mixed
        list.add(new Property("rptWepKeyLength1", "2"));
        list.add(new Property("rptWepKey1", ""));
        list.add(new Property("rptWpaCipherSuite1", "tkip"));
        list.add(new Property("rptWpa2CipherSuite1", "aes"));
        list.add(new Property("rptPskFormat1", "0"));
        list.add(new Property("rptPskValue1", ""));

        list.add(new Property("cliSsid0", "W-NET-C8EC"));
        list.add(new Property("cliMethod0", "0"));
        list.add(new Property("cliAuthType0", "2"));
        list.add(new Property("cliWepKeyLength0", "1"));
        list.add(new Property("cliWepKeyFormat0", "2"));
        list.add(new Property("cliWepKey0", "**********"));
        list.add(new Property("cliWpaCipherSuite0", "aes"));
        list.add(new Property("cliWpa2CipherSuite0", "aes"));
        list.add(new Property("cliPskFormat0", "0"));
        list.add(new Property("cliPskValue0", "12345678"));

        list.add(new Property("cliSsid1", "W-NET-C8EC"));
        list.add(new Property("cliMethod1", "0"));
        list.add(new Property("cliAuthType1", "2"));
        list.add(new Property("cliWepKeyLength1", "2"));
        list.add(new Property("cliWepKeyFormat1", "2"));
        list.add(new Property("cliWepKey1", ""));
        list.add(new Property("cliWpaCipherSuite1", "tkip"));
        list.add(new Property("cliWpa2CipherSuite1", "aes"));
        list.add(new Property("cliPskFormat1", "0"));
        list.add(new Property("cliPskValue1", "12345678"));

        list.add(new Property("apply", "Save/Apply"));

        return list;
    }

    public ArrayList<Property> getAccessPointSettings() {
        ArrayList<Property> list = new ArrayList<Property>();
        list.add(new Property("opmode", "0"));
        list.add(new Property("jopMode", "0"));
        list.add(new Property("lanDhcp", "0"));

        list.add(new Property("dhcpRangeStart", "192.168.10.100"));
        list.add(new Property("dhcpRangeEnd", "192.168.10.200"));
        list.add(new Property("lan_ip", "192.168.10.1"));
        list.add(new Property("lan_mask", "255.255.255.0"));
        list.add(new Property("wispWanId", "0"));
        list.add(new Property("channel0", "0"));
        list.add(new Property("sideband0", "0"));
        list.add(new Property("pskFormat0", "0"));
        list.add(new Property("ssid0", "RTB"));
        list.add(new Property("pskValue0", "12345678"));
        list.add(new Property("wlanAuto", "0"));
        list.add(new Property("channel1", "0"));
        list.add(new Property("sideband1", "0"));
        list.add(new Property("pskFormat1", "0"));
        list.add(new Property("ssid1", "RTB"));
        list.add(new Property("pskValue1", "12345678"));
        list.add(new Property("wanType", "autoIp"));
        list.add(new Property("wan_ip", "172.1.1.1"));
        list.add(new Property("wan_mask", "255.255.255.0"));
        list.add(new Property("wan_gateway", "172.1.1.254"));
        list.add(new Property("wan_dns", ""));
        list.add(new Property("hostName", "RTB_router"));
        list.add(new Property("pppUserName", ""));
        list.add(new Property("pppPassword", ""));
        list.add(new Property("wan_macAddr_new", "00:00:00:00:00:00"));
        list.add(new Property("wan_macAddr", "000000000000"));
        list.add(new Property("rptSsid0", "remoteap2"));
        list.add(new Property("rptMethod0", "0"));
        list.add(new Property("rptAuthType0", "0"));
        list.add(new Property("rptWepKeyLength0", "1"));
        list.add(new Property("rptWepKeyFormat0", "1")); //ascii
        list.add(new Property("rptWepKey0", "*****"));
        list.add(new Property("rptWpaCipherSuite0", "aes"));
        list.add(new Property("rptWpa2CipherSuite0", "aes"));
        list.add(new Property("rptPskFormat0", "0"));
        list.add(new Property("rptPskValue0", "0"));
        list.add(new Property("rptSsid1", "remoteap"));
        list.add(new Property("rptMethod1", "0")); //apclient
        list.add(new Property("rptAuthType1", "2")); //WPA2 Mixed
        list.add(new Property("rptWepKeyLength1", "2"));
        list.add(new Property("rptWepKey1", ""));
        list.add(new Property("rptWpaCipherSuite1", "tkip"));
        list.add(new Property("rptWpa2CipherSuite1", "aes"));
        list.add(new Property("rptPskFormat1", "0"));
        list.add(new Property("rptPskValue1", ""));
        list.add(new Property("cliSsid0", "RTB"));
        list.add(new Property("cliMethod0", "0"));
        list.add(new Property("cliAuthType0", "2"));
        list.add(new Property("cliWepKeyLength0", "1"));
        list.add(new Property("cliWepKeyFormat0", "2"));
        list.add(new Property("cliWepKey0", "**********"));
        list.add(new Property("cliWpaCipherSuite0", "aes"));
        list.add(new Property("cliWpa2CipherSuite0", "aes"));
        list.add(new Property("cliPskFormat0", "0"));
        list.add(new Property("cliPskValue0", "12345678"));
        list.add(new Property("cliSsid1", "RTB"));
        list.add(new Property("cliMethod1", "0"));
        list.add(new Property("cliAuthType1", "2"));
        list.add(new Property("cliWepKeyLength1", "2"));
        list.add(new Property("cliWepKeyFormat1", "2"));
        list.add(new Property("cliWepKey1", ""));
        list.add(new Property("cliWpaCipherSuite1", "tkip"));
        list.add(new Property("cliWpa2CipherSuite1", "aes"));
        list.add(new Property("cliPskFormat1", "0"));
        list.add(new Property("cliPskValue1", "12345678"));
        list.add(new Property("apply", "Save/Apply"));

        return list;
    }

    /**
     * Joins each Property's toString with "&" and puts no separator after the last one. For
     * example, [opmode=0, jopMode=0] gives "opmode=0&jopMode=0", and an empty list gives "". Names
     * and values are not URL-encoded, so a value must not itself contain "&", "=" or spaces, or
     * the body splits differently.
     */
    protected String getStringList(ArrayList<Property> list) {
        String result = "";
        for (int i = 0; i < list.size(); i++) {
            result += list.get(i);
            if (i < list.size() - 1) {
                result += "&";
            }
        }
        return result;
    }

    /**
     * Inner rather than static, so each Property needs an enclosing WnetSettings instance.
     * toString is exactly the wire form name=value.
     */
    class Property {
        private String name;
        private String value;

        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String toString() {
            return name + "=" + value;
        }
    }


    /**
     * Performs one request. With a null list no body is written, which is how the plain GET steps
     * are sent. Any exception is printed and then rethrown, so a failing step stops the caller's
     * sequence.
     */
    public void sendSettings(String username, String password, String connectUrl, ArrayList<Property> list, String method) throws Exception {
        try {
            URL url = new URL(connectUrl);

            String theString = username + ":" + password;
            // The credential "admin:admin" becomes the header "Basic " followed by its Base64
            // form. getBytes uses the platform default charset.
            String authEncoded = Base64.encodeBytes(theString.getBytes());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            connection.setRequestProperty("Authorization", "Basic " + authEncoded);

            if (list != null) {
                connection.setDoOutput(true);

                String urlParameters = getStringList(list);
                log(urlParameters);

                // writeBytes sends only the low byte of each char, so the body is exact only for
                // characters up to U+00FF.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();
            }

            // Reading the whole response completes the exchange. HttpURLConnection throws an
            // IOException here when the status is 400 or above.
            InputStream content = (InputStream) connection.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = in.readLine()) != null) {
                log(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void programAsAccessPoint() {
        // The list is built before any request, and the four requests run strictly in order. The
        // first failure skips the remaining steps, including the POST. The exception is printed
        // but not rethrown, so the caller cannot tell success from failure.
        ArrayList<Property> properties = getAccessPointSettings();
        try {
            // All four calls use the same Basic credentials. Only the last one carries a body,
            // sent with POST.
            sendSettings("admin", "admin", Constants.url("http://192.168.10.1"), null, "GET");
            sendSettings("admin", "admin", Constants.url("http://192.168.10.1/index.htm"), null, "GET");
            sendSettings("admin", "admin", Constants.url("http://192.168.10.1/wizard.htm"), null, "GET");
            sendSettings("admin", "admin", Constants.url("http://192.168.10.1/boafrm/formWizard"), properties, "POST");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // Lets the router be programmed from a plain JVM, with no Android context.
        WnetSettings settings = new WnetSettings();
        settings.programAsAccessPoint();

    }

}
