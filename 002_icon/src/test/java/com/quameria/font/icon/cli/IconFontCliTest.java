/*
 * End-to-end tests that run the icon-font command line through picocli. Each run builds a TrueType
 * font from an SVG folder or a JSON map, or exports a font's glyphs to a JSON file or an SVG
 * folder. Exit codes are asserted, and the built font is read back with AWT Font and IconFontIO.
 * Within one test, error output builds up in a single StringWriter across runs.
 */
package com.quameria.font.icon.cli;

import com.quameria.font.icon.format.IconFontIO;
import com.quameria.font.icon.model.SvgGlyph;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IconFontCliTest {

    @TempDir
    Path dir;

    private final StringWriter err = new StringWriter();

    /**
     * Each run discards standard output into a new writer, but stderr keeps adding to err, so
     * later assertions can find the messages of any earlier run.
     */
    private int run(String... args) {
        return new CommandLine(new IconFontCli()).setOut(new PrintWriter(new StringWriter())).setErr(new PrintWriter(err)).execute(args);
    }

    @Test
    void buildsFromSvgFolderAndExportsJson() throws Exception {
        Path svgs = Files.createDirectories(dir.resolve("svgs"));
        Files.writeString(svgs.resolve("a.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M4 4h8v8H4z\"/></svg>");
        // The arc flags run together: "0110 10" must read as flags 0 and 1 followed by the end
        // point 10 10.
        Files.writeString(svgs.resolve("b.svg"), "<svg><path d=\"M2 2a10 10 0 0110 10L2 12z\"/></svg>");
        Path ttf = dir.resolve("out/icons.ttf");
        // The two icons get consecutive code points from U+E100, and the export below expects them
        // as uniE100 and uniE101.
        assertEquals(0, run("build", "-i", svgs.toString(), "-o", ttf.toString(), "--start-unicode", "U+E100",
                "--family", "MyIcons", "--version", "Version 2.000", "--source-width", "24", "--source-height", "24"));

        Font font = Font.createFont(Font.TRUETYPE_FONT, ttf.toFile());
        assertEquals("MyIcons", font.getFamily());
        assertTrue(font.canDisplay(0xE100) && font.canDisplay(0xE101));
        assertEquals("Version 2.000", IconFontIO.readFontInfo(ttf).getMetadata().getVersion());

        Path json = dir.resolve("glyphs.json");
        assertEquals(0, run("export", "-i", ttf.toString(), "-o", json.toString()));
        // The JSON must hold exactly two keys, uniE100 then uniE101, and each must map to path
        // data that starts with M and ends with Z.
        assertTrue(Files.readString(json).matches("(?s)\\{\\s*\"uniE100\" : \"M.*Z\",\\s*\"uniE101\" : \"M.*Z\"\\s*}"));
    }

    @Test
    void buildsFromJsonAndExportsFolder() throws Exception {
        Path json = dir.resolve("icons.json");
        Files.writeString(json, "{\"block\": \"M0 0h16v16H0z\", \"dot\": \"<svg><path d='M6 6h4v4H6z'/></svg>\"}");
        Path ttf = dir.resolve("icons.ttf");
        // The 0x prefix form is accepted here. The second JSON entry is a whole SVG document
        // rather than bare path data, and both entries become glyphs uniE001 and uniE002.
        assertEquals(0, run("build", "-i", json.toString(), "-o", ttf.toString(), "--start-unicode", "0xe001"));
        List<SvgGlyph> glyphs = IconFontIO.readSvgGlyphs(ttf);
        assertEquals(List.of("uniE001", "uniE002"), glyphs.stream().map(SvgGlyph::getName).toList());

        Path out = dir.resolve("exported");
        assertEquals(0, run("export", "-i", ttf.toString(), "-o", out.toString()));
        // When the output is a folder, each glyph gets its own file named after it, holding
        // exactly the path data read back from the font.
        assertEquals(glyphs.getFirst().getPathData(), Files.readString(out.resolve("uniE001.svg")));
        assertTrue(Files.exists(out.resolve("uniE002.svg")));
    }

    @Test
    void helpAndErrors() throws Exception {
        assertEquals(0, run("build", "--help"));
        assertEquals(0, run("export", "--help"));

        Path svgs = Files.createDirectories(dir.resolve("svgs"));
        Files.writeString(svgs.resolve("a.svg"), "<svg><path d='M0 0h4v4H0z'/></svg>");
        // "zz" is not hex, so the build exits with 1 and the UnicodeParser message reaches stderr.
        assertEquals(1, run("build", "-i", svgs.toString(), "-o", dir.resolve("a.ttf").toString(), "--start-unicode", "zz"));
        assertTrue(err.toString().contains("invalid unicode: zz"));

        Files.writeString(svgs.resolve("b.svg"), "<svg><circle cx='12' cy='12' r='10'/></svg>");
        // A circle alone gives icon b nothing to draw, so the whole build exits with 1 even though
        // a.svg is valid.
        assertEquals(1, run("build", "-i", svgs.toString(), "-o", dir.resolve("b.ttf").toString()));
        assertTrue(err.toString().contains("icon b has no path to draw"));
    }
}
