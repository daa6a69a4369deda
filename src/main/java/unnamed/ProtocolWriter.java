/*
 * Presents a ProtocolStream channel as an OutputStream by forwarding writes and flushes to the
 * stream the channel currently returns.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the printer channel of a ProtocolStream.
 */
public class ProtocolWriter extends OutputStream {
    public final ProtocolStream.ProtocolOutput channel;

    public ProtocolWriter(ProtocolStream.ProtocolOutput channel) {
        this.channel = channel;
    }

    @Override
    public void write(int b) throws IOException {
        channel.getOutput().write(b);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Forwarding the array form keeps bulk writes in one call to the underlying stream.
        channel.getOutput().write(buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        channel.getOutput().flush();
    }
}
