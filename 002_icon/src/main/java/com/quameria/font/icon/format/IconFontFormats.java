/*
 * Turns SVG icon sources into glyphs with assigned code points, and writes extracted glyphs back
 * out as SVG files or a JSON map of names to paths. The directory reader and the JSON reader each
 * build an ordered map of names to paths and pass it to fromSvgPaths, which checks every entry and
 * numbers them one after another from the start code point. The writers create target directories
 * first, and all JSON work shares one indenting ObjectMapper.
 */
package com.quameria.font.icon.format;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.quameria.font.icon.model.FontMetadata;
import com.quameria.font.icon.model.IconGlyph;
import com.quameria.font.icon.model.SvgGlyph;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class IconFontFormats {

	/**
	 * INDENT_OUTPUT makes every JSON file written here pretty-printed.
	 */
	private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
	/**
	 * A LinkedHashMap target keeps the key order of the JSON object, and that order decides which
	 * code point each icon gets.
	 */
	private static final TypeReference<LinkedHashMap<String, String>> STRING_MAP = new TypeReference<>() {
	};

	private IconFontFormats() {
	}

	public static List<IconGlyph> readSvgDirectory(Path directory, int startCodePoint) throws IOException {
		if (!Files.isDirectory(directory)) {
			throw new IllegalArgumentException("input directory does not exist: " + directory);
		}
		try (Stream<Path> stream = Files.list(directory)) {
			var paths = new LinkedHashMap<String, String>();
			// Sorting by file name makes code point order independent of listing order, so a.svg
			// and b.svg with start 0xE000 get 0xE000 and 0xE001. If x.SVG and x.svg both exist,
			// they strip to the same key and the later file in sort order replaces the earlier
			// content.
			stream.filter(Files::isRegularFile)
				.filter(path -> path.getFileName().toString().toLowerCase().endsWith(".svg"))
				.sorted(Comparator.comparing(path -> path.getFileName().toString()))
				.forEach(path -> paths.put(stripExtension(path.getFileName().toString()), readStringUnchecked(path)));
			return fromSvgPaths(paths, startCodePoint);
		}
	}

	public static List<IconGlyph> readSvgJson(Path jsonFile, int startCodePoint) throws IOException {
		var paths = JSON.readValue(jsonFile.toFile(), STRING_MAP);
		return fromSvgPaths(paths, startCodePoint);
	}

	public static List<IconGlyph> fromSvgPaths(Map<String, String> paths, int startCodePoint) {
		if (paths == null || paths.isEmpty()) {
			throw new IllegalArgumentException("svg paths must not be empty");
		}
		// Zero is rejected even though it is a valid code point; running past U+10FFFF is caught
		// per entry below.
		if (!Character.isValidCodePoint(startCodePoint) || startCodePoint == 0) {
			throw new IllegalArgumentException("startCodePoint must be a valid non-zero Unicode code point");
		}
		int codePoint = startCodePoint;
		var glyphs = new LinkedHashMap<String, IconGlyph>();
		for (var entry : paths.entrySet()) {
			if (entry.getKey() == null || entry.getKey().isBlank()) {
				throw new IllegalArgumentException("icon name must not be blank");
			}
			if (entry.getValue() == null || entry.getValue().isBlank()) {
				throw new IllegalArgumentException("svg path must not be blank: " + entry.getKey());
			}
			// For example, start 0x10FFFF with two icons gives the first icon 0x10FFFF and fails
			// on the second at 0x110000.
			if (!Character.isValidCodePoint(codePoint)) {
				throw new IllegalArgumentException("assigned Unicode code point is out of range: " + codePoint);
			}
			glyphs.put(entry.getKey(), new IconGlyph(entry.getKey(), codePoint, entry.getValue()));
			codePoint++;
		}
		return List.copyOf(glyphs.values());
	}

	public static void writeSvgDirectory(Path directory, List<SvgGlyph> glyphs) throws IOException {
		if (glyphs == null || glyphs.isEmpty()) {
			throw new IllegalArgumentException("glyphs must not be empty");
		}
		Files.createDirectories(directory);
		for (var glyph : glyphs) {
			// Names that sanitise alike, such as a/b and a:b, map to one file, so the last of
			// those glyphs wins.
			var file = directory.resolve(safeFileName(glyph.getName()) + ".svg");
			Files.writeString(file, glyph.getPathData(), StandardCharsets.UTF_8);
		}
	}

	public static void writeSvgJson(Path jsonFile, List<SvgGlyph> glyphs) throws IOException {
		if (glyphs == null || glyphs.isEmpty()) {
			throw new IllegalArgumentException("glyphs must not be empty");
		}
		// Making the path absolute gives even a bare file name its working-directory parent.
		var parent = jsonFile.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		JSON.writeValue(jsonFile.toFile(), toSvgPathMap(glyphs));
	}

	public static Map<String, String> toSvgPathMap(List<SvgGlyph> glyphs) {
		var paths = new LinkedHashMap<String, String>();
		for (var glyph : glyphs) {
			paths.put(glyph.getName(), glyph.getPathData());
		}
		return paths;
	}

	public static FontMetadata readMetadataJson(Path jsonFile) throws IOException {
		return JSON.readValue(jsonFile.toFile(), FontMetadata.class);
	}

	private static String readStringUnchecked(Path path) {
		try {
			return Files.readString(path, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new IllegalArgumentException("failed to read svg file: " + path, ex);
		}
	}

	private static String stripExtension(String fileName) {
		var dot = fileName.lastIndexOf('.');
		// With dot <= 0, names without a dot or starting with one stay unchanged; a.b.svg becomes
		// a.b.
		return dot <= 0 ? fileName : fileName.substring(0, dot);
	}

	private static String safeFileName(String name) {
		// Replaces path separators, Windows-reserved characters and control characters with
		// underscores; a name that ends up blank becomes glyph.
		var safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		return safe.isBlank() ? "glyph" : safe;
	}
}
