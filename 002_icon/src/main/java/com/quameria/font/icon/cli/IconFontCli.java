/*
 * Command-line tool with two subcommands built on picocli: build turns a directory of SVG files or
 * a name-to-path JSON file into a TTF icon font, and export reads the glyphs of a TTF back out as
 * SVG paths into a directory or JSON file. Run with no subcommand, the root command prints its
 * usage. Build gathers its flags into an IconFontOptions, with font metadata merged by
 * MetadataOptions from an optional JSON file and individual flags. Both subcommands resolve an
 * "auto" format from the path before reading or writing, and any exception thrown while a command
 * runs becomes a one-line message on stderr and exit code 1.
 */
package com.quameria.font.icon.cli;

import com.quameria.font.icon.format.IconFontFormats;
import com.quameria.font.icon.format.IconFontIO;
import com.quameria.font.icon.model.FontEmbeddingRestrictions;
import com.quameria.font.icon.model.FontMetadata;
import com.quameria.font.icon.model.GlyphAlignment;
import com.quameria.font.icon.model.IconFontOptions;
import com.quameria.font.icon.model.IconGlyph;
import com.quameria.font.icon.model.SvgGlyph;
import com.quameria.font.icon.util.UnicodeParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * 图标字体命令行入口
 *
 */
@Command(
        name = "timi-icon-font",
        mixinStandardHelpOptions = true,
        version = "timi-icon-font 0.0.1",
        description = "Build TTF icon fonts from SVG paths and export SVG paths from TTF fonts.",
        subcommands = {
                IconFontCli.BuildCommand.class,
                IconFontCli.ExportCommand.class
        }
)
public class IconFontCli implements Callable<Integer> {

    static void main(String[] args) {
        // The handler prints only the exception message, with no stack trace, and maps every
        // execution failure (unsupported format, bad alignment, unparseable fsType, I/O errors) to
        // exit code 1. Errors in the arguments themselves are handled by picocli before any
        // command runs.
        int exitCode = new CommandLine(new IconFontCli()).setExecutionExceptionHandler((ex, commandLine, parseResult) -> {
            commandLine.getErr().println(ex.getMessage());
            return 1;
        }).execute(args);
        // The code from execute, whether from a command's call, the handler above or picocli's own
        // argument handling, becomes the process exit status.
        System.exit(exitCode);
    }

    // Runs only when no subcommand is given; it prints usage to stdout and counts as success.
    @Override
    public Integer call() {
        CommandLine.usage(this, System.out);
        return 0;
    }

    @Command(
            name = "build",
            description = "Build a TTF icon font from a SVG directory or a name/path JSON object."
    )
    static class BuildCommand implements Callable<Integer> {

        // Not mixinStandardHelpOptions: its --version clashes with the font's --version below.
        @Option(names = {"-h", "--help"}, usageHelp = true, description = "Show this help message and exit.")
        private boolean help;

        @Option(names = {"-i", "--input"}, required = true, description = "Input SVG directory or JSON file.")
        private Path input;

        @Option(names = {"-o", "--output"}, required = true, description = "Output .ttf file.")
        private Path output;

        @Option(names = "--input-format", defaultValue = "auto", description = "Input format: auto, dir, json.")
        private String inputFormat;

        @Option(names = "--start-unicode", defaultValue = "e001", description = "First assigned Unicode code point, for example e001, 0xe001 or U+E001.")
        private String startUnicode;

        @Option(names = "--units-per-em", defaultValue = "1024", description = "Font units per em.")
        private int unitsPerEm;

        @Option(names = "--ascent", defaultValue = "896", description = "Font ascent.")
        private int ascent;

        @Option(names = "--descent", defaultValue = "-128", description = "Font descent.")
        private int descent;

        @Option(names = "--glyph-padding", defaultValue = "64", description = "Glyph padding in font units.")
        private int glyphPadding;

        @Option(names = "--horizontal-alignment", defaultValue = "source", description = "Horizontal alignment: source, glyph_center.")
        private String horizontalAlignment;

        @Option(names = "--vertical-alignment", defaultValue = "source", description = "Vertical alignment: source, glyph_center.")
        private String verticalAlignment;

        @Option(names = "--snap-offset-to-grid", defaultValue = "false", description = "Snap alignment offsets to the source grid, true for pixel-art icons.")
        private boolean snapOffsetToGrid;

        @Option(names = "--source-x", defaultValue = "0", description = "Source canvas origin X.")
        private int sourceX;

        @Option(names = "--source-y", defaultValue = "0", description = "Source canvas origin Y.")
        private int sourceY;

        @Option(names = "--source-width", defaultValue = "0", description = "Source canvas width, 0 to disable.")
        private int sourceWidth;

        @Option(names = "--source-height", defaultValue = "0", description = "Source canvas height, 0 to disable.")
        private int sourceHeight;

        @Option(names = "--curve-samples", defaultValue = "16", description = "Curve sampling count.")
        private int curveSamples;

        @Mixin
        private MetadataOptions metadataOptions;

        @Override
        public Integer call() throws Exception {
            // The start code point and the merged metadata are resolved before the input is read,
            // so a bad flag or metadata file fails before any SVG is touched.
            int startCodePoint = UnicodeParser.parseRequired(startUnicode);
            FontMetadata metadata = metadataOptions.toMetadata();
            // The family comes from the merged metadata rather than a separate field, so --family
            // or the metadata JSON names the font, and the same metadata object is also handed to
            // the options.
            IconFontOptions options = new IconFontOptions(
                    metadata.getFamily(),
                    unitsPerEm,
                    ascent,
                    descent,
                    glyphPadding,
                    parseAlignment(horizontalAlignment),
                    parseAlignment(verticalAlignment),
                    snapOffsetToGrid,
                    sourceX,
                    sourceY,
                    sourceWidth,
                    sourceHeight,
                    curveSamples,
                    metadata
            );
            // After auto resolution only "dir" and "json" pass; any other explicit value reaches
            // default, and the message quotes the option as typed, not its normalized form.
            List<IconGlyph> icons = switch (normalizedInputFormat()) {
                case "dir" -> IconFontFormats.readSvgDirectory(input, startCodePoint);
                case "json" -> IconFontFormats.readSvgJson(input, startCodePoint);
                default -> throw new IllegalArgumentException("unsupported input format: " + inputFormat);
            };
            IconFontIO.writeTtf(output, options, icons);
            // The count printed is the size of the list read from the input.
            System.out.printf("Built %s with %d glyphs.%n", output, icons.size());
            return 0;
        }

        /**
         * Auto resolution order matters: an existing directory wins even if its name ends in
         * .json, then a .json suffix in any case (e.g. "Icons.JSON") means JSON, and anything else
         * is rejected instead of guessed.
         */
        private String normalizedInputFormat() {
            String format = normalizeFormat(inputFormat);
            if (!"auto".equals(format)) {
                return format;
            }
            if (Files.isDirectory(input)) {
                return "dir";
            }
            if (input.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
                return "json";
            }
            throw new IllegalArgumentException("cannot infer input format, pass --input-format dir or --input-format json");
        }

    }

    @Command(
            name = "export",
            mixinStandardHelpOptions = true,
            description = "Export SVG paths from a TTF font to a directory or a name/path JSON object."
    )
    static class ExportCommand implements Callable<Integer> {

        @Option(names = {"-i", "--input"}, required = true, description = "Input .ttf file.")
        private Path input;

        @Option(names = {"-o", "--output"}, required = true, description = "Output directory or JSON file.")
        private Path output;

        @Option(names = "--output-format", defaultValue = "auto", description = "Output format: auto, dir, json.")
        private String outputFormat;

        @Override
        public Integer call() throws Exception {
            // The whole font is read before the output format is checked, so an unsupported
            // --output-format still requires a readable input font.
            List<SvgGlyph> glyphs = IconFontIO.readSvgGlyphs(input);
            switch (normalizedOutputFormat()) {
                case "dir" -> IconFontFormats.writeSvgDirectory(output, glyphs);
                case "json" -> IconFontFormats.writeSvgJson(output, glyphs);
                default -> throw new IllegalArgumentException("unsupported output format: " + outputFormat);
            }
            System.out.printf("Exported %d glyphs to %s.%n", glyphs.size(), output);
            return 0;
        }

        /**
         * Unlike build, auto never fails and never checks the file system, because the output may
         * not exist yet: "out/icons.json" resolves to json, while "out/icons" or any other name
         * resolves to dir.
         */
        private String normalizedOutputFormat() {
            String format = normalizeFormat(outputFormat);
            if (!"auto".equals(format)) {
                return format;
            }
            if (output.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
                return "json";
            }
            return "dir";
        }

    }

    // Every field stays null unless its flag is passed, which is how toMetadata tells an override
    // from an absent option; only BuildCommand mixes these options in.
    static class MetadataOptions {

        @Option(names = "--metadata-json", description = "FontMetadata JSON file. CLI metadata options override this file.")
        private Path metadataJson;

        @Option(names = "--family", description = "Font family.")
        private String family;

        @Option(names = "--subfamily", description = "Font subfamily.")
        private String subfamily;

        @Option(names = "--full-name", description = "Full font name.")
        private String fullName;

        @Option(names = "--post-script-name", description = "PostScript font name.")
        private String postScriptName;

        @Option(names = "--unique-identifier", description = "Unique font identifier.")
        private String uniqueIdentifier;

        @Option(names = "--version", description = "Version string.")
        private String version;

        @Option(names = "--copyright", description = "Copyright text.")
        private String copyright;

        @Option(names = "--trademark", description = "Trademark text.")
        private String trademark;

        @Option(names = "--manufacturer", description = "Manufacturer.")
        private String manufacturer;

        @Option(names = "--designer", description = "Designer.")
        private String designer;

        @Option(names = "--description", description = "Description.")
        private String description;

        @Option(names = "--vendor-url", description = "Vendor URL.")
        private String vendorUrl;

        @Option(names = "--designer-url", description = "Designer URL.")
        private String designerUrl;

        @Option(names = "--license", description = "License text.")
        private String license;

        @Option(names = "--license-url", description = "License URL.")
        private String licenseUrl;

        @Option(names = "--vendor-id", description = "Four-character OS/2 vendor ID.")
        private String vendorId;

        @Option(names = "--weight-class", description = "OS/2 weight class, 1..1000.")
        private Integer weightClass;

        @Option(names = "--width-class", description = "OS/2 width class, 1..9.")
        private Integer widthClass;

        @Option(names = "--fs-type", description = "OS/2 fsType embedding restrictions, for example 0, 0x104.")
        private String fsType;

        /**
         * Precedence is flag over metadata JSON over defaults: the base is the JSON file when
         * given, otherwise defaults built from --family or "TimiIcon", and each non-null flag then
         * overwrites its field. Without a JSON file the family is set twice to the same value.
         */
        FontMetadata toMetadata() throws Exception {
            FontMetadata metadata = metadataJson == null
                    ? FontMetadata.defaults(family == null ? "TimiIcon" : family)
                    : IconFontFormats.readMetadataJson(metadataJson);
            // Order among these setters does not matter, since each writes a distinct field from a
            // distinct flag.
            setIfPresent(metadata::setFamily, family);
            setIfPresent(metadata::setSubfamily, subfamily);
            setIfPresent(metadata::setFullName, fullName);
            setIfPresent(metadata::setPostScriptName, postScriptName);
            setIfPresent(metadata::setUniqueIdentifier, uniqueIdentifier);
            setIfPresent(metadata::setVersion, version);
            setIfPresent(metadata::setCopyright, copyright);
            setIfPresent(metadata::setTrademark, trademark);
            setIfPresent(metadata::setManufacturer, manufacturer);
            setIfPresent(metadata::setDesigner, designer);
            setIfPresent(metadata::setDescription, description);
            setIfPresent(metadata::setVendorUrl, vendorUrl);
            setIfPresent(metadata::setDesignerUrl, designerUrl);
            setIfPresent(metadata::setLicense, license);
            setIfPresent(metadata::setLicenseUrl, licenseUrl);
            setIfPresent(metadata::setVendorId, vendorId);
            // Weight and width are boxed Integers so that null can mean "not passed"; a primitive
            // would always override the JSON with zero.
            if (weightClass != null) {
                metadata.setWeightClass(weightClass);
            }
            if (widthClass != null) {
                metadata.setWidthClass(widthClass);
            }
            // fsType goes through parseInteger so hex bit masks work: "0x104" becomes 260 before
            // FontEmbeddingRestrictions.of sees it.
            if (fsType != null) {
                metadata.setEmbeddingRestrictions(FontEmbeddingRestrictions.of(parseInteger(fsType)));
            }
            return metadata;
        }

        /**
         * Null means the flag was not given; an empty string is still passed to the setter.
         */
        private void setIfPresent(Consumer<String> setter, String value) {
            if (value != null) {
                setter.accept(value);
            }
        }

    }

    // Null falls back to "auto", and trimming plus lowercasing lets " JSON " match "json".
    private static String normalizeFormat(String format) {
        return format == null ? "auto" : format.trim().toLowerCase(Locale.ROOT);
    }

    // Only a leading 0x or 0X switches to base 16: "0x104" parses "104" as hex to 260, while "260"
    // parses as decimal; any other text throws NumberFormatException, which the execution handler
    // reports.
    private static int parseInteger(String value) {
        String normalized = value.trim();
        if (normalized.startsWith("0x") || normalized.startsWith("0X")) {
            return Integer.parseInt(normalized.substring(2), 16);
        }
        return Integer.parseInt(normalized);
    }

    // Null means SOURCE; "glyph_center", "glyph-center" and "glyphcenter" are equal spellings
    // after trimming and lowercasing, and the error message keeps the value as typed.
    private static GlyphAlignment parseAlignment(String value) {
        String normalized = value == null ? "source" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "source" -> GlyphAlignment.SOURCE;
            case "glyph_center", "glyph-center", "glyphcenter" -> GlyphAlignment.GLYPH_CENTER;
            default -> throw new IllegalArgumentException("unsupported alignment: " + value);
        };
    }

}
