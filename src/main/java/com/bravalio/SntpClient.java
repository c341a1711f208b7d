/*
 * Sends one SNTP request over UDP and reports only whether a plausible answer came back; the time
 * itself is not returned. requestTime builds a 48-byte client packet, stamps the local time into
 * its transmit field with writeTimeStamp, and sends it. It then receives one packet and checks it
 * field by field, decoding timestamps with readTimeStamp. The socket is closed in every case, and
 * every exception, including a bad port or an unknown host, becomes false.
 */
package com.bravalio;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time with one SNTP (RFC 4330) request over UDP. The host may carry
 * a port as "host:port"; otherwise port 123 is used.
 */
public class SntpClient {
    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    /**
     * NTP counts seconds from 1900, Java from 1970: 70 years of 365 days plus 17 leap days, times
     * 86400, gives 2208988800 seconds.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * True when the server answered a valid time within the timeout.
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            int port = NTP_PORT;
            int colon = host.indexOf(':');
            // Only a single colon splits off a port, so "host:1123" uses port 1123, while a host
            // with several colons, as in an IPv6 literal, keeps port 123; a non-numeric port
            // throws and the request returns false.
            if (colon >= 0 && colon == host.lastIndexOf(':')) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // Mode sits in the low three bits and version in the next three: 3 | (3 << 3) = 27.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
            long requestTime = System.currentTimeMillis();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port));

            byte[] response = new byte[NTP_PACKET_SIZE];
            DatagramPacket responsePacket = new DatagramPacket(response, response.length);
            socket.receive(responsePacket);

            int mode = response[0] & 0x7;
            int stratum = response[1] & 0xff;
            long transmitTime = readTimeStamp(response, TRANSMIT_TIME_OFFSET);
            // The server must copy the request's transmit stamp into its originate field, so
            // comparing the two ties the answer to this request; stratum must lie in 1..15, and a
            // zero transmit stamp means the server sent no time.
            if (responsePacket.getLength() < NTP_PACKET_SIZE
                    || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum == 0 || stratum > 15
                    || readTimeStamp(response, ORIGINATE_TIME_OFFSET) != readTimeStamp(buffer, TRANSMIT_TIME_OFFSET)
                    || transmitTime == 0) {
                Log.w(TAG, "requestTime: invalid answer from " + host + ":" + port);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "requestTime: request to " + host + " failed", e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
        }
        // Both halves are 32-bit big-endian; the fraction is in units of 2^-32 s, so 0x80000000
        // gives 500 ms; an all-zero stamp maps to 0 so callers can test for unset.
        return seconds == 0 && fraction == 0 ? 0 : ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        // Example: time 1500 ms gives 1 + offset seconds and fraction 500 * 2^32 / 1000 =
        // 0x80000000; bytes are written from index 3 down, low byte last, so the result is
        // big-endian.
        long fraction = ((time % 1000L) * 0x100000000L) / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
