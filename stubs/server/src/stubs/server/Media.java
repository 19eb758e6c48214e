/*
 * Builds generated binary content in memory. placeholderPng turns the key's hash into an RGB
 * colour and writes 96 unfiltered rows with a lighter diagonal band. It deflates them and wraps
 * them in IHDR, IDAT and IEND chunks, each framed with a length and a CRC32 by chunk and int32.
 * pdf wraps lines at 95 characters, splits them into pages of 40, and builds a page and content
 * object pair per page. It then writes every object in windows-1252, recording its byte offset for
 * the cross-reference table.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Generated files: placeholder PNG pictures and simple text PDFs. */
final class Media {
    private Media() {}

    /**
     * A plain placeholder picture for any path: a 96\u00d796 PNG in a colour taken from the path, with a
     * lighter diagonal band so that different pictures look different.
     */
    static byte[] placeholderPng(String key) {
        int h = key.hashCode();
        int r = 120 + (h & 0x7f), g = 120 + ((h >> 7) & 0x7f), b = 120 + ((h >> 14) & 0x7f);
        int size = 96;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);   // filter: none
            for (int x = 0; x < size; x++) {
                boolean band = Math.abs(x - y) < 12;
                raw.write(band ? Math.min(255, r + 60) : r);
                raw.write(band ? Math.min(255, g + 60) : g);
                raw.write(band ? Math.min(255, b + 60) : b);
            }
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, size);
            int32(ihdr, size);
            ihdr.write(8);   // bit depth
            ihdr.write(2);   // colour type: RGB
            ihdr.write(0);
            ihdr.write(0);
            ihdr.write(0);
            chunk(png, "IHDR", ihdr.toByteArray());
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            d.end();
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    // ------------------------------------------------------------------ PDF

    private static final Charset WIN = Charset.forName("windows-1252");

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') b.append('\\');
            b.append(WIN.newEncoder().canEncode(ch) ? ch : '?');
        }
        return b.toString();
    }

    /** A real PDF (Helvetica, A4, as many pages as needed) with a title, a subtitle and lines. */
    static byte[] pdf(String title, String subtitle, List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        int perPage = 40;
        for (String l : lines) {
            for (String part : wrap(l, 95)) {
                if (cur.size() == perPage) {
                    pages.add(cur);
                    cur = new ArrayList<>();
                }
                cur.add(part);
            }
        }
        if (!cur.isEmpty() || pages.isEmpty()) pages.add(cur);

        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        int n = pages.size();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            StringBuilder content = new StringBuilder("BT\n");
            int y = 800;
            if (i == 0) {
                content.append("/F1 18 Tf 50 ").append(y).append(" Td (").append(pdfText(title)).append(") Tj\n");
                content.append("/F1 11 Tf 0 -22 Td (").append(pdfText(subtitle == null ? "" : subtitle)).append(") Tj\n");
                content.append("0 -28 Td\n");
            } else {
                content.append("/F1 11 Tf 50 ").append(y).append(" Td\n");
            }
            content.append("/F1 10 Tf\n");
            for (String l : pages.get(i)) content.append("(").append(pdfText(l)).append(") Tj 0 -17 Td\n");
            content.append("/F1 8 Tf (Pagina ").append(i + 1).append(" de ").append(n).append(") Tj\nET\n");
            int contentLen = content.toString().getBytes(WIN).length;
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + contentLen + " >>\nstream\n" + content + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(WIN);
        out.write(b, 0, b.length);
    }

    private static List<String> wrap(String s, int width) {
        List<String> out = new ArrayList<>();
        String rest = s;
        while (rest.length() > width) {
            int cut = rest.lastIndexOf(' ', width);
            if (cut <= 0) cut = width;
            out.add(rest.substring(0, cut));
            rest = "    " + rest.substring(cut).trim();
        }
        out.add(rest);
        return out;
    }
}
