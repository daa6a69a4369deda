/*
 * Builds ESC/POS byte commands and sends them to a printer through a single output stream. Every
 * command, and each whole tagged text, goes out as one call to write. The first failed write is
 * stored, the listener is told once, and every later write rethrows that stored exception without
 * touching the stream. printTaggedTextEncoded turns brace tags into style and alignment bytes and
 * plain text into charset-encoded bytes, all in one buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ESC/POS commands for the Datecs printer, with its tagged text: {reset} {br} {b} {/b} {u} {/u}
 * {i} {/i} {h} {/h} {w} {/w} {s} {/s} {left} {center} {right}.
 */
public class EscPosStream {
    /**
     * Told through onDisconnect when the first write fails; null means nobody is told.
     */
    public PrinterListener listener;
    /**
     * Set by the first failed write and never cleared, so the stream stays failed from then on.
     */
    public IOException closeError;
    public InputStream input;
    public OutputStream output;

    public EscPosStream(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    /**
     * Synchronized so that command sequences from different threads never interleave; flush uses
     * the same lock but skips the closeError check.
     */
    public synchronized void write(byte[] bytes) throws IOException {
        if (closeError != null) {
            throw closeError;
        }
        try {
            output.write(bytes);
        } catch (IOException e) {
            closeError = e;
            if (listener != null) {
                listener.onDisconnect();
            }
            throw e;
        }
    }

    public void reset() throws IOException {
        write(new byte[]{27, 64});
    }

    public void setCodePage(int page) throws IOException {
        write(new byte[]{27, 116, (byte) page});
    }

    /**
     * The count is cut to its low 8 bits by the cast, so 300 dots sends 44.
     */
    public void feedPaper(int dots) throws IOException {
        write(new byte[]{27, 74, (byte) dots});
    }

    public synchronized void flush() throws IOException {
        output.flush();
    }

    public void printTaggedText(String text) throws IOException {
        printTaggedTextEncoded(text, null);
    }

    /**
     * A null charset encodes the plain text with the platform default.
     */
    public void printTaggedTextEncoded(String text, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bit values of the ESC ! mode byte; bold 8, high 16, wide 32 and small 1 are OR-ed
        // together, so {b}{h} sends 24.
        int bold = 0, underline = 0, italic = 0, high = 0, wide = 0, small = 0;
        int i = 0;
        while (i < text.length()) {
            // A '{' with no later '}' gives close -1 and no tag, so the rest is printed as plain
            // text.
            int close = text.charAt(i) == '{' ? text.indexOf('}', i) : -1;
            String tag = close > 0 ? text.substring(i + 1, close) : null;
            boolean on = tag != null && !tag.startsWith("/");
            String name = tag == null ? null : tag.startsWith("/") ? tag.substring(1) : tag;
            if ("reset".equals(name)) {
                bold = underline = italic = high = wide = small = 0;
                out.write(new byte[]{27, 33, 0, 27, 45, 0, 27, 97, 0});
            } else if ("br".equals(name)) {
                out.write(10);
            } else if ("b".equals(name)) {
                bold = on ? 8 : 0;
            } else if ("u".equals(name)) {
                underline = on ? 1 : 0;
                out.write(new byte[]{27, 45, (byte) underline});
            } else if ("i".equals(name)) {
                italic = on ? 1 : 0;
                out.write(new byte[]{27, 52, (byte) italic});
            } else if ("h".equals(name)) {
                high = on ? 16 : 0;
            } else if ("w".equals(name)) {
                wide = on ? 32 : 0;
            } else if ("s".equals(name)) {
                small = on ? 1 : 0;
            } else if ("left".equals(name)) {
                out.write(new byte[]{27, 97, 0});
            } else if ("center".equals(name)) {
                out.write(new byte[]{27, 97, 1});
            } else if ("right".equals(name)) {
                out.write(new byte[]{27, 97, 2});
            } else {
                // Unknown tags and plain text both end up here; for "{x}ab" the text "{x}ab" is
                // printed up to the next '{'.
                int next = text.indexOf('{', i + 1);
                String plain = text.substring(i, next < 0 ? text.length() : next);
                out.write(charset != null ? plain.getBytes(charset) : plain.getBytes());
                i += plain.length();
                continue;
            }
            // Only these four tags share the mode byte, so it is resent with the current
            // combination; underline and italic have their own commands.
            if ("b".equals(name) || "h".equals(name) || "w".equals(name) || "s".equals(name)) {
                out.write(new byte[]{27, 33, (byte) (small | bold | high | wide)});
            }
            i = close + 1;
        }
        // The whole text is sent in one write, so a failure drops all of it rather than only a
        // part.
        write(out.toByteArray());
    }
}
