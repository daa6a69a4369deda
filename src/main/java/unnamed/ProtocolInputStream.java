/*
 * Passes the raw input of a ProtocolStream through, but once the stream has a close error both
 * read methods throw it instead of reading.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The raw input of a ProtocolStream; fails with the stream's close error once it is released.
 */
public class ProtocolInputStream extends InputStream {
    public final ProtocolStream stream;

    public ProtocolInputStream(ProtocolStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        // The stored close error is rethrown as is, so callers see the reason the stream was
        // closed.
        if (stream.closeError != null) {
            throw stream.closeError;
        }
        return stream.rawInput.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (stream.closeError != null) {
            throw stream.closeError;
        }
        return stream.rawInput.read(buffer, offset, length);
    }

    @Override
    public int available() throws IOException {
        // available is not guarded and still asks the raw input.
        return stream.rawInput.available();
    }
}
