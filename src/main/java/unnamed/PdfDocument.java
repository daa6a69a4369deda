/*
 * Builds a PDF document entirely in memory and writes it out in one go. Each page is a
 * StringBuilder of content-stream operators, and drawText and drawLine append to whichever page
 * `page` points at. setFont registers a font dictionary under a short resource name that drawText
 * refers to. save numbers the objects in a fixed order: catalog 1, page tree 2, info 3, fonts from
 * 4, then a page and its content stream for each page. It then writes the cross-reference table
 * from the byte offset recorded for each object.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A small PDF 1.4 writer: pages of the given size in points, text in the standard Type1 fonts
 * (cp1252, other characters become '?') and lines, drawn at absolute positions from the bottom
 * left. The first page exists from the start; any page can be selected again and drawn on.
 */
public class PdfDocument {
    public final int width;
    public final int height;
    public String title = "";
    public final ArrayList<StringBuilder> pages = new ArrayList<>();
    /**
     * Index into pages used by every draw call; it is not range-checked, so an index outside pages
     * makes the next draw throw IndexOutOfBoundsException.
     */
    public int page;
    /**
     * Maps a full font dictionary body to its resource name; insertion order makes the nth
     * distinct font both Fn and object 3+n in save, e.g. F1 is object 4.
     */
    public final LinkedHashMap<String, String> fonts = new LinkedHashMap<>();
    public String font;

    public PdfDocument(int width, int height) {
        this.width = width;
        this.height = height;
        pages.add(new StringBuilder());
    }

    public void setFont(String subtype, String baseFont, String encoding) {
        String key = "/Type /Font /Subtype /" + subtype + " /BaseFont /" + baseFont + " /Encoding /" + encoding;
        if (!fonts.containsKey(key)) {
            // Names come from the count before insertion: the first distinct font is F1, the
            // second F2; repeating the same three arguments reuses the existing name.
            fonts.put(key, "F" + (fonts.size() + 1));
        }
        font = fonts.get(key);
    }

    public void beginPage(String title) {
        this.title = title;
    }

    public void drawText(int x, int y, int size, String text) {
        if (text == null) {
            return;
        }
        // Without an earlier setFont the first text registers Helvetica with WinAnsiEncoding.
        if (font == null) {
            setFont("Type1", "Helvetica", "WinAnsiEncoding");
        }
        StringBuilder escaped = new StringBuilder();
        // Characters cp1252 cannot map become '?'; each byte is widened back to a char 0-255 so
        // save's ISO-8859-1 encoding writes exactly that byte.
        for (byte b : text.getBytes(Charset.forName("windows-1252"))) {
            char c = (char) (b & 0xff);
            // Parentheses and backslash delimit or escape PDF literal strings, so they are
            // prefixed with a backslash.
            if (c == '(' || c == ')' || c == '\\') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        // For font F1, size 12 at (50, 700) and "Hi" this appends "BT /F1 12 Tf 50 700 Td (Hi) Tj
        // ET".
        pages.get(page).append("BT /").append(font).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
                .append(" Td (").append(escaped).append(") Tj ET\n");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        // Moves to the first point, adds a line to the second and strokes it.
        pages.get(page).append(x1).append(' ').append(y1).append(" m ").append(x2).append(' ').append(y2).append(" l S\n");
    }

    public void newPage() {
        pages.add(new StringBuilder());
        // The new page becomes the current one, so later draws go to it.
        page = pages.size() - 1;
    }

    public int getPageCount() {
        return pages.size();
    }

    public void selectPage(int index) {
        page = index;
    }

    public boolean save(File file) throws IOException {
        Charset latin1 = Charset.forName("ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArrayList<Integer> offsets = new ArrayList<>();
        int pageCount = pages.size();
        int fontCount = fonts.size();
        int firstFont = 4;
        // With two fonts, pages start at object 6: page i is object 6+2i and its contents 7+2i,
        // matching the Kids and Contents references below.
        int firstPage = firstFont + fontCount;
        out.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(latin1));
        ArrayList<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            kids.append(firstPage + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        StringBuilder titleText = new StringBuilder();
        // The title is not cp1252-encoded; its characters above 255 become '?' when written as
        // ISO-8859-1.
        for (char c : title.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                titleText.append('\\');
            }
            titleText.append(c);
        }
        objects.add("<< /Title (" + titleText + ") /Producer (LBX) >>");
        StringBuilder fontRefs = new StringBuilder();
        int n = firstFont;
        for (String key : fonts.keySet()) {
            objects.add("<< " + key + " >>");
            // The same font resource list is given to every page.
            fontRefs.append('/').append(fonts.get(key)).append(' ').append(n++).append(" 0 R ");
        }
        for (int i = 0; i < pageCount; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Resources << /Font << " + fontRefs
                    + ">> >> /Contents " + (firstPage + 2 * i + 1) + " 0 R >>");
            String content = pages.get(i).toString();
            // Length counts ISO-8859-1 bytes, which equal the characters because page text holds
            // only chars 0-255.
            objects.add("<< /Length " + content.getBytes(latin1).length + " >>\nstream\n" + content + "endstream");
        }
        for (int i = 0; i < objects.size(); i++) {
            // The offset is taken before each object is written, so entry i is the start of object
            // i+1.
            offsets.add(out.size());
            out.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(latin1));
        }
        int xref = out.size();
        // Entry 0 is the required free head, hence a size of object count plus one.
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Offsets are zero-padded to ten digits; Locale.US keeps the digits ASCII.
            tail.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 3 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(latin1));
        // The file is opened only after the whole document is built; the method returns true or
        // throws IOException.
        FileOutputStream stream = new FileOutputStream(file);
        try {
            out.writeTo(stream);
        } finally {
            stream.close();
        }
        return true;
    }
}
