/*
 * Connects font building and format conversion to files on disk. The TTF writers build the font
 * with IconFontBuilder, create any missing parent directory, then write the bytes; the SVG-source
 * variants first collect glyphs through IconFontFormats. The reverse conversions read the whole
 * TTF into memory, extract SvgGlyph entries with TtfIconFontReader, write them as a directory or
 * JSON, and return the extracted list.
 */
package com.quameria.font.icon.format;

import com.quameria.font.icon.IconFontBuilder;
import com.quameria.font.icon.model.FontInfo;
import com.quameria.font.icon.model.IconFont;
import com.quameria.font.icon.model.IconFontOptions;
import com.quameria.font.icon.model.IconGlyph;
import com.quameria.font.icon.model.SvgGlyph;
import com.quameria.font.icon.ttf.TtfIconFontReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public final class IconFontIO {

	private IconFontIO() {
	}

	public static IconFont writeTtf(Path path, IconFontOptions options, Collection<IconGlyph> icons) throws IOException {
		var font = IconFontBuilder.buildFont(options, icons);
		// The font is built before any directory is created, so a build failure leaves the file
		// system untouched.
		var parent = path.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		// Replaces any existing file at the path.
		Files.write(path, font.getBytes());
		return font;
	}

	public static IconFont writeTtfFromSvgDirectory(Path output, IconFontOptions options, Path directory,
			int startCodePoint) throws IOException {
		return writeTtf(output, options, IconFontFormats.readSvgDirectory(directory, startCodePoint));
	}

	public static IconFont writeTtfFromSvgJson(Path output, IconFontOptions options, Path jsonFile, int startCodePoint)
			throws IOException {
		return writeTtf(output, options, IconFontFormats.readSvgJson(jsonFile, startCodePoint));
	}

	public static List<SvgGlyph> readSvgGlyphs(Path path) throws IOException {
		return TtfIconFontReader.readSvgGlyphs(Files.readAllBytes(path));
	}

	public static List<SvgGlyph> writeSvgDirectory(Path ttf, Path directory) throws IOException {
		var glyphs = readSvgGlyphs(ttf);
		IconFontFormats.writeSvgDirectory(directory, glyphs);
		return glyphs;
	}

	public static List<SvgGlyph> writeSvgJson(Path ttf, Path jsonFile) throws IOException {
		var glyphs = readSvgGlyphs(ttf);
		IconFontFormats.writeSvgJson(jsonFile, glyphs);
		return glyphs;
	}

	public static FontInfo readFontInfo(Path path) throws IOException {
		return TtfIconFontReader.readFontInfo(Files.readAllBytes(path));
	}
}
