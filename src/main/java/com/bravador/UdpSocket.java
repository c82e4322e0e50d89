/*
 * Sends datagrams over UDP to a fixed device address and port. The constructor resolves the target
 * once, connect() opens a socket tied to that target, and sendData() sends only while that socket
 * is connected. close() discards the socket, so connect() must be called again before further
 * sends. Failures are logged and reported as false rather than thrown.
 */
package com.bravador;

import android.util.Log;
import com.dash.Const;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpSocket {

    private int UDP_SERVER_PORT = 30864;
    private String UDP_SERVER_ADDRESS = Const.DEVICE_IP;
    private DatagramSocket mSocket;
    private SocketAddress sockaddr;
    private InetAddress serverAddr;
    private byte[] mBytes;

    public UdpSocket() {
        try {
            // Both forms of the target are kept: connect() ties the socket to sockaddr, while each
            // outgoing packet is addressed to serverAddr and the port.
            sockaddr = new InetSocketAddress(UDP_SERVER_ADDRESS, UDP_SERVER_PORT);
            serverAddr = InetAddress.getByName(UDP_SERVER_ADDRESS);
            mBytes = new byte[1024];
            Log.d("Socket", "UdpSocket create");
        } catch (UnknownHostException e1) {
            Log.d("Socket", "UdpSocket() UnknownHostException: " + e1.toString());
        }

    }

    public boolean connect() {
        boolean res = false;
        try {
            mSocket = new DatagramSocket();
            // Receive calls on this socket block for at most 3000 ms; sends are not affected by
            // this timeout.
            mSocket.setSoTimeout(3000);
            mSocket.connect(sockaddr);
            res = true;
            Log.d("Socket", "UdpSocket connect");
        } catch (SocketException e2) {
            Log.d("Socket", "connect() SocketException: " + e2.toString());
        }
        return res;
    }

    public boolean sendData(byte[] data) {
        // Before connect() or after close(), mSocket is null, so this returns false without
        // sending.
        if (mSocket != null && mSocket.isConnected()) {
            try {
                DatagramPacket pack = new DatagramPacket(data, data.length, serverAddr, UDP_SERVER_PORT);
                mSocket.send(pack);
                return true;
            } catch (IOException e) {
                Log.d("Socket", "sendData() IOException: " + e.toString());
            }
        }
        return false;
    }

    public boolean isSocketConnected() {
        boolean res = false;
        try {
            // Before connect() or after close(), this throws because mSocket is null, and the
            // catch turns that into false.
            res = mSocket.isConnected();
        } catch (Exception e) {
            Log.d("Socket", "isSocketConnected() Exception: " + e.toString());
        }
        return res;
    }

    public void close() {
        try {
            mSocket.close();
        } catch (Exception e) {
            Log.d("Socket", "close() Exception: " + e.toString());
        } finally {
            mSocket = null;
        }
    }
}
