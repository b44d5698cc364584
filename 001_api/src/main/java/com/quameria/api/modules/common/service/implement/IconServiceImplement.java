/*
 * Lists, maps and exports icons as a TrueType font. Every public method starts from allValid(),
 * which reads the whole icon table, drops rows missing a name, unicode or SVG, and sorts the rest
 * by name. Nothing is cached, so each call queries the database again. The font options are built
 * once and shared by every export.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Icon;
import com.quameria.api.modules.common.mapper.IconMapper;
import com.quameria.api.modules.common.service.IconService;
import com.quameria.font.icon.IconFontBuilder;
import com.quameria.font.icon.model.GlyphAlignment;
import com.quameria.font.icon.model.IconFontOptions;
import com.quameria.font.icon.model.IconGlyph;
import com.quameria.java.TimiJava;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * {@link IconService}
 *
 * @see com.quameria.api
 */
@Service
@AllArgsConstructor
public class IconServiceImplement extends AbstractEntityService<Icon, String> implements IconService {

    /**
     * Built once when the class loads, and the same instance is passed to every font build.
     */
    private static final IconFontOptions TTF_OPTIONS = createTtfOptions();

    private final IconMapper mapper;

    @Override
    protected BaseMapper<Icon, String> mapper() {
        return mapper;
    }

    @Override
    public List<String> listName() {
        // Names come back in ascending order because allValid() sorts them.
        return allValid()
            .map(Icon::getName)
            .toList();
    }

    @Override
    public Map<String, String> mapSvg() {
        // Collectors.toMap throws IllegalStateException if two icons share a name, and the
        // resulting HashMap does not keep the sort order.
        return allValid()
            .collect(Collectors.toMap(Icon::getName, Icon::getSvg));
    }

    @Override
    public Map<String, String> mapUnicode() {
        // The same duplicate-name and ordering rules apply as in mapSvg.
        return allValid()
            .collect(Collectors.toMap(Icon::getName, Icon::getUnicode));
    }

    @Override
    public byte[] exportTtf() {
        // Glyphs are passed to the builder in name order.
        List<IconGlyph> icons = allValid()
            .map(icon -> IconGlyph.of(icon.getName(), icon.getUnicode(), icon.getSvg()))
            .toList();
        return com.quameria.font.icon.IconFontBuilder.build(TTF_OPTIONS, icons);
    }

    private static IconFontOptions createTtfOptions() {
        // Glyph SVGs are read as a 16-by-16 box starting at 0,0, centred on both axes, with
        // offsets snapped to the grid.
        IconFontOptions options = IconFontOptions.defaults("timi-icon")
            .withSourceBounds(0, 0, 16, 16)
            .withAlignment(GlyphAlignment.GLYPH_CENTER, GlyphAlignment.GLYPH_CENTER)
            .withSnapOffsetToGrid(true);
        options.setGlyphPadding(0);
        // An ascent of 960 and a descent of -64 give a total vertical extent of 1024 units.
        options.setAscent(960);
        options.setDescent(-64);
        return options;
    }

    private Stream<Icon> allValid() {
        // Empty values are filtered out so the maps and glyphs never receive a missing name, code
        // point or outline.
        return mapper.selectAll().stream()
            .filter(icon -> TimiJava.isNotEmpty(icon.getName()))
            .filter(icon -> TimiJava.isNotEmpty(icon.getUnicode()))
            .filter(icon -> TimiJava.isNotEmpty(icon.getSvg()))
            .sorted(Comparator.comparing(Icon::getName));
    }
}
