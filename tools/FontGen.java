/*
 * Reads FontRenderer's source as text, pulls out its character and width arrays, then draws each
 * glyph with Java2D into its own cell of one byte sheet and writes the sheet out. Cells sit 9 to a
 * row, so each pixel row of the sheet is 153 bytes wide. Each cell is filled in two passes: the
 * body pass sets body pixels, and only then does the outline pass, through touches, mark empty
 * pixels next to them.
 */
import java.awt.*;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.regex.*;

/**
 * Generates src/main/resources/main/PipoFonts.pipo, the glyph sheet FontRenderer reads, from a
 * system font (DejaVu Sans): 9 cells of 17x17 per row, one byte per pixel, 2 = glyph body,
 * 1 = outline around it, 0 = transparent. Glyph order and advance widths come from FontRenderer's
 * charTable and charWidths; a glyph of width 0 (the padding entries) stays blank.
 * Run from the project root: java tools/FontGen.java
 */
public class FontGen {
    public static void main(String[] args) throws Exception {
        String src = new String(Files.readAllBytes(Paths.get("src/main/java/main/FontRenderer.java")), StandardCharsets.UTF_8);
        String table = section(src, "charTable[] =");
        // Line comments are removed first, so that digits inside them are not read as widths.
        String widths = section(src.replaceAll("//[^\n]*", ""), "charWidths[] =");
        StringBuilder chars = new StringBuilder();
        Matcher m = Pattern.compile("'(\\\\.|[^'])'").matcher(table);
        while (m.find()) chars.append(m.group(1).length() == 2 ? m.group(1).charAt(1) : m.group(1).charAt(0));
        String[] w = widths.replaceAll("[^0-9,]", "").split(",");
        int n = chars.length(), rows = (n + 8) / 9;
        // Each row of cells takes 17 pixel rows of 153 bytes.
        byte[] sheet = new byte[rows * 17 * 153];
        Font font = new Font("DejaVu Sans", Font.PLAIN, 12);
        for (int g = 0; g < n; g++) {
            int width = Integer.parseInt(w[g].trim());
            if (width == 0) continue;
            BufferedImage img = new BufferedImage(17, 17, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            String s = String.valueOf(chars.charAt(g));
            FontMetrics fm = g2.getFontMetrics(font);
            // The glyph is squeezed to fit width minus 1 pixels but never stretched. Math.max
            // avoids a division by zero for an empty rendering.
            double sx = Math.min(1.0, (width - 1) / (double) Math.max(1, fm.stringWidth(s)));
            g2.setFont(font.deriveFont(AffineTransform.getScaleInstance(sx, 1)));
            g2.setColor(Color.WHITE);
            g2.drawString(s, 1, 13);
            // For example, g = 10 lies in cell row 1, column 1: base = 2601 + 17 = 2618.
            int base = (g / 9) * 9 * 289 + (g % 9) * 17;
            for (int r = 0; r < 17; r++)
                for (int c = 0; c < 17; c++)
                    if ((img.getRGB(c, r) >>> 24) >= 80) sheet[base + r * 153 + c] = 2;
            // This pass runs after the body pass, and touches counts only value 2, so outline
            // pixels never spread further.
            for (int r = 0; r < 17; r++)
                for (int c = 0; c < 17; c++)
                    if (sheet[base + r * 153 + c] == 0 && touches(sheet, base, r, c)) sheet[base + r * 153 + c] = 1;
        }
        Files.write(Paths.get("src/main/resources/main/PipoFonts.pipo"), sheet);
        System.out.println(n + " glyphs, " + sheet.length + " bytes");
    }

    static boolean touches(byte[] sheet, int base, int r, int c) {
        for (int dr = -1; dr <= 1; dr++)
            for (int dc = -1; dc <= 1; dc++) {
                int rr = r + dr, cc = c + dc;
                // The bounds check keeps neighbours inside this glyph's own cell.
                if (rr >= 0 && rr < 17 && cc >= 0 && cc < 17 && sheet[base + rr * 153 + cc] == 2) return true;
            }
        return false;
    }

    static String section(String src, String start) {
        // The section runs from the first '{' after the marker to the next "};".
        int i = src.indexOf('{', src.indexOf(start));
        return src.substring(i + 1, src.indexOf("};", i));
    }
}
