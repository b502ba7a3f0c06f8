/*
 * Stand-in for the packet forwarding: the native proxy that would carry the TUN device's packets
 * to the node (host:port) needs the device and the proxy binary. This class only holds the
 * interface's descriptor and closes it on stop; no packet is read or forwarded.
 */
package com.talvovan.kiki.bg;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

final class Tunnel {
    private final ParcelFileDescriptor fd;

    Tunnel(ParcelFileDescriptor fd, String host, int port) {
        this.fd = fd;
    }

    void close() {
        if (fd == null) return;
        try {
            fd.close();
        } catch (IOException ignored) {
        }
    }
}
