/*
 * Wraps a multicast UDP socket that is bound to the address's port and joined to its group, and
 * runs a background daemon worker that receives datagrams and passes each payload to the handler.
 * open creates and joins the socket, starts the reader and then notifies the handler. close stops
 * the reader, leaves the group, closes the socket and then notifies the handler. Both methods are
 * synchronized and checked against isOpened, so a repeated call does nothing. The send methods use
 * the socket that open creates, so they only work after open.
 */
package com.alvitra.sef.network.udp;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.SingleTaskDaemonWorker;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.Address;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;

public class MulticastConnection {

    private Address address;
    private MulticastSocket socket;

    private MulticastConnectionHandler handler;
    private Reader reader;

    boolean isOpened = false;

    public MulticastConnection(Address address, MulticastConnectionHandler handler) throws FabricException {
        this.address = address;
        this.handler = handler;
        reader = new Reader();
    }

    public synchronized void open() throws FabricException {
        if (!isOpened) {
            try {
                socket = new MulticastSocket(address.getPort());
                // On MulticastSocket, passing false asks for loopback to be enabled, so datagrams
                // this host sends to the group can be delivered back to the reader.
                socket.setLoopbackMode(false);
                socket.joinGroup(address.getAddress());

            } catch (IOException exception) {
                throw new FabricException("Opening of multicast socket failed.", exception);
            }
            // The reader starts only after the socket exists and has joined the group, because
            // doExecute receives from that socket.
            reader.start();
            handler.onOpen(this);
            isOpened = true;
        }
    }

    public synchronized void close() {
        if (isOpened) {
            // The reader is stopped before the socket is closed; a receive that is still blocked
            // then fails with an IOException, which ends the reader's loop.
            reader.stop();

            try {
                socket.leaveGroup(address.getAddress());

            } catch (IOException exception) {
                Trace.logException(this, exception, true);
                Trace.logError(this, "Leaving of multicast group failed.");
            }

            socket.close();
            handler.onClose(this);
            isOpened = false;
        }
    }

    public void send(byte[] packet) throws FabricException {
        DatagramPacket datagram = new DatagramPacket(packet, packet.length, address.getAddress(), address.getPort());
        try {
            socket.send(datagram);
        } catch (IOException exception) {
            throw new FabricException("Sending to multicast socket failed.", exception);
        }
    }

    /**
     * Sends to the given address instead of the group, over the same socket, so open must still
     * have run.
     */
    public void send(byte[] packet, Address address) throws FabricException {
        DatagramPacket datagram = new DatagramPacket(packet, packet.length, address.getAddress(), address.getPort());
        try {
            socket.send(datagram);
        } catch (IOException exception) {
            throw new FabricException("Sending to multicast socket failed.", exception);
        }
    }

    protected class Reader extends SingleTaskDaemonWorker {

        /**
         * Datagrams longer than 1024 bytes are cut down to the buffer size, because the receiving
         * packet only keeps what fits.
         */
        private ByteBuffer readBuffer = ByteBuffer.allocate(1024);

        Reader() {
            super("EXCH:Multicast.Connection:Reader", "Reads incoming data at '" + address + "'.");
        }

        @Override
        protected void doExecute() throws FabricException {
            while (canWork()) {
                readBuffer.clear();
                DatagramPacket datagram;
                try {
                    // Receives straight into the buffer's backing array; receive sets the packet's
                    // length to the number of bytes that arrived.
                    datagram = new DatagramPacket(readBuffer.array(), readBuffer.capacity());
                    socket.receive(datagram);
                } catch (IOException exception) {
                    // The multicast socket failed or was closed; stop reading
                    break;
                }

                // Copies exactly the received bytes into a new array for the handler, so a
                // 200-byte datagram gives a 200-byte array, while the 1024-byte buffer is reused
                // on the next pass.
                ByteBuffer readBuffer = ByteBuffer.allocate(datagram.getLength());
                readBuffer.put(datagram.getData(), 0, datagram.getLength()).flip();

                handler.onPacket(readBuffer.array());
            }
        }
    }
}
