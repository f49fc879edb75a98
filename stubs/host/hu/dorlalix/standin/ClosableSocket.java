/*
 * Stand-in for a device's Bluetooth socket: Robolectric's socket shadow, but close() also ends
 * both pipes, so a blocked read ends and the stream throws once closed, as on a device.
 */
package hu.dorlalix.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BluetoothSocket.class)
public class ClosableSocket extends ShadowBluetoothSocket {
    volatile boolean closed;

    @Implementation
    @Override protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                if (closed) throw new IOException("socket closed");
                int read = super.read(buffer, offset, length);
                if (closed) throw new IOException("socket closed");
                return read;
            }
        };
    }

    @Implementation
    @Override protected void close() throws IOException {
        closed = true;
        super.close();
        getInputStreamFeeder().close();
        getOutputStream().close();
    }
}
