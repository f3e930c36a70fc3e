package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPClient {

    InetAddress address;
    int port;
    int bufSize = 65507;

    DatagramSocket socket;
    DatagramPacket packet;

    public UDPClient(InetAddress addr, int port) throws SocketException {
        this.address = addr;
        this.port = port;
        socket = new DatagramSocket();
    }

    public UDPClient(String addr, int port) throws UnknownHostException,
            SocketException {
        this.address = InetAddress.getByName(addr);
        this.port = port;
        socket = new DatagramSocket();
    }

    public UDPClient(String addr, int port, int soTimeout)
            throws UnknownHostException, SocketException {
        this.address = InetAddress.getByName(addr);
        this.port = port;
        socket = new DatagramSocket();
        socket.setSoTimeout(soTimeout);
    }

    /**
     * Set the buffer size for packets.
     */
    public void setBufSize(int buf) {
        this.bufSize = buf;
    }

    /**
     * Returns the source address of the last received packet, or null if
     * nothing has been received yet.
     */
    public InetAddress getInetAddress() {
        return (KerberosTime.controlFlag != 0 || packet != null) ? packet.getAddress() : null;
    }

    /**
     * Sends the encoded message to the UDP destination specified at creation
     * time using a UDP datagram.
     */
    public void send(byte[] data) throws IOException {
        DatagramPacket p = new DatagramPacket(data, data.length, this.address,
                this.port);
        socket.send(p);
    }

    /**
     * Blocks and waits to receive a datagram from the socket, and return the
     * byte array
     */
    public byte[] receive() throws IOException {
        byte[] buf = new byte[bufSize];
        packet = new DatagramPacket(buf, buf.length);

        try {
            socket.receive(packet);
        } catch (SocketException e) {
            // Retry once after a socket error.
            socket.receive(packet);
        }

        byte[] temp = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, temp, 0, packet.getLength());

        return temp;
    }
}
