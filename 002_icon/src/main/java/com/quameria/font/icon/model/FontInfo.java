/*
 * Groups the metadata, metrics, character mappings and SVG glyphs read from one font; the
 * constructor copies both lists into immutable ones and rejects null lists or elements.
 */
package com.quameria.font.icon.model;

import java.util.List;

import lombok.Data;

@Data
public class FontInfo {

	private FontMetadata metadata;
	private FontMetrics metrics;
	private List<CharacterMapping> characters;
	private List<SvgGlyph> svgGlyphs;

	public FontInfo(FontMetadata metadata, FontMetrics metrics, List<CharacterMapping> characters,
			List<SvgGlyph> svgGlyphs) {
		this.metadata = metadata;
		this.metrics = metrics;
		this.characters = List.copyOf(characters);
		this.svgGlyphs = List.copyOf(svgGlyphs);
	}
}
