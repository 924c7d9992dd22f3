// Stand-in for the maker's PakBus library: finds the PakBus nodes on a link by a hello broadcast every five
// seconds, on a thread of its own. The client hears of each node once, from that thread.
package com.calrivik.pakbus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class PakbusNetworkBrowser implements Runnable {
    private final PakbusNetworkBrowserClient client;
    private final InputStream input;
    private final OutputStream output;
    private final short my_address;
    private final Set<Integer> found = new HashSet<>();
    private volatile int generation;
    private volatile boolean running;

    public PakbusNetworkBrowser(PakbusNetworkBrowserClient client, InputStream input, OutputStream output, short my_address) {
        this.client = client;
        this.input = input;
        this.output = output;
        this.my_address = my_address;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        new Thread(this, "PakbusNetworkBrowser").start();
    }

    public synchronized void stop() {
        running = false;
        generation++;
    }

    @Override
    public void run() {
        int mine = generation;
        Protocol.FrameReader reader = new Protocol.FrameReader();
        PakbusTimer timer = new PakbusTimer();
        boolean first = true;
        try {
            while (mine == generation) {
                if (first || timer.elapsed() > 5000) {
                    byte[] hello = new Protocol.Message(Protocol.BROADCAST, my_address, Protocol.HELLO, 1, 0, 0,
                            new Packet()).to_frame();
                    output.write(hello);
                    output.flush();
                    timer.reset();
                    first = false;
                }
                while (mine == generation && input.available() > 0) {
                    Protocol.Message message = reader.add(input.read());
                    if (message != null && message.type == (Protocol.HELLO | Protocol.RESPONSE)) on_hello(message);
                }
                Thread.sleep(50);
            }
        } catch (IOException e) {
            if (mine == generation) {
                stop();
                client.on_error(this, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void on_hello(Protocol.Message message) throws IOException {
        short address = (short) message.src;
        String model = message.body.read_string();
        String station_name = message.body.read_string();
        boolean secured = message.body.read_bool();
        if (!found.add(message.src)) return;
        client.on_device_detected(this, address, address);
        client.on_device_model(this, address, model);
        client.on_device_station_name(this, address, station_name);
        if (secured) client.on_device_security_required(this, address);
    }
}
