/*
 * Links a code point to a glyph index, tagged with cmap platform, encoding and format.
 */
package com.quameria.font.icon.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CharacterMapping {

	private int codePoint;
	private int glyphIndex;
	private int platform;
	private int encoding;
	private int format;
}
