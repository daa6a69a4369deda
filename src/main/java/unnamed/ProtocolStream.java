package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams of a Datecs printer connection. Datecs printers can speak a framed, multi-channel
 * protocol (channel 1 is the printer); its framing is not known here, so no printer is detected
 * as using it: protocolMode stays false and the raw streams carry plain ESC/POS.
 */
public class ProtocolStream {
    public boolean protocolMode;
    public ProtocolListener listener;
    public InputStream rawInput;
    public OutputStream rawOutput;
    public InputStream protocolInput;
    public OutputStream protocolOutput;
    public IOException closeError;

    public ProtocolStream(InputStream input, OutputStream output) {
        this.rawInput = input;
        this.rawOutput = output;
        this.protocolMode = false;
    }

    public interface ProtocolListener {
    }

    /**
     * One channel of the framed protocol; without the framing it passes the raw streams through.
     */
    public class ProtocolOutput {
        public final int channel;
        public final ProtocolListener listener;

        public ProtocolOutput(int channel, ProtocolListener listener) {
            this.channel = channel;
            this.listener = listener;
        }

        public InputStream getInput() {
            return rawInput;
        }

        public OutputStream getOutput() {
            return rawOutput;
        }
    }
}
