/*
 * Presents a ProtocolStream channel as an InputStream by forwarding each read to the stream the
 * channel currently returns.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the printer channel of a ProtocolStream.
 */
public class ProtocolReader extends InputStream {
    public final ProtocolStream.ProtocolOutput channel;

    public ProtocolReader(ProtocolStream.ProtocolOutput channel) {
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        // The channel's input is fetched on every call, not stored.
        return channel.getInput().read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return channel.getInput().read(buffer, offset, length);
    }
}
