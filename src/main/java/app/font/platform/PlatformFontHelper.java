/*
 * Builds Typeface objects with the android.graphics.fonts builders. createFromFontConfig reads
 * fonts from resource IDs, and createFromFontRequests reads them from content URIs. Each font that
 * builds either starts one FontFamily.Builder or is added to it, and fonts that fail are skipped.
 * The finished family is wrapped by a CustomFallbackBuilder with a style taken from the Typeface
 * style bits. createFromResource wraps a single resource font. The best-font selection and stream
 * overrides throw instead of returning.
 */
package app.font.platform;

import app.font.provider.FontProviderRequests.FontRequestEntry;
import app.font.resources.parser.FontResourceParser.FontConfig;
import app.font.resources.parser.FontResourceParser.FontFileEntry;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

// Builds typefaces through the android.graphics.fonts API.
public class PlatformFontHelper extends FontProviderBase {
    @Override
    protected FontRequestEntry selectBestFont(FontRequestEntry[] readyFonts, int style) {
        // Always throws, so callers must use the builder-based methods of this class instead.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    protected Typeface createFromStream(Context context, InputStream is) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public Typeface createFromFontConfig(Context context, FontConfig fontConfig,
                                         Resources resources, int style) {
        final FontFileEntry[] fonts = fontConfig.getEntries();
        // Stays null until the first font builds, because FontFamily.Builder needs a font in its
        // constructor. If it is still null after the loop, no entry could be loaded.
        FontFamily.Builder builder = null;
        for (FontFileEntry font : fonts) {
            final Font f;
            try {
                f = new Font
                        .Builder(resources, font.getResourceId())
                        .setWeight(font.getWeight())
                        .setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(font.getTtcIndex())
                        .setFontVariationSettings(font.getVariationSettings())
                        .build();
            } catch (IOException e) {
                // An entry whose resource cannot be read is dropped, and the remaining entries
                // still form the family.
                continue;
            }
            if (builder == null) {
                builder = new FontFamily.Builder(f);
            } else {
                // Entries must differ in weight or slant. addFont rejects a repeated style with an
                // exception that the IOException catch does not cover.
                builder.addFont(f);
            }
        }
        if (builder == null) {
            return null;
        }

        // Maps the Typeface bit flags to a requested style. For example, style 3 (BOLD and ITALIC)
        // gives weight 700 with italic slant, and style 0 gives weight 400 upright.
        final int weight = (style & Typeface.BOLD) != 0
                ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
        final int italic = (style & Typeface.ITALIC) != 0
                ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT;
        final FontStyle fontStyle = new FontStyle(weight, italic);
        return new Typeface.CustomFallbackBuilder(builder.build())
                .setStyle(fontStyle)
                .build();
    }

    @Override
    public Typeface createFromResource(Context context, Resources resources, int id,
                                       String path, int cookie) {
        final Font font;
        final FontFamily family;
        try {
            // Weight and slant are not set, so the builder reads them from the font file. The
            // typeface style is then copied from that font.
            font = new Font.Builder(resources, id).build();
            family = new FontFamily.Builder(font).build();
        } catch (IOException e) {
            return null;
        }
        return new Typeface.CustomFallbackBuilder(family)
                .setStyle(font.getStyle()).build();
    }

    @Override
    public Typeface createFromFontRequests(Context context, CancellationSignal signal,
                                           FontRequestEntry[] required, int style) {
        final ContentResolver resolver = context.getContentResolver();
        FontFamily.Builder builder = null;
        for (FontRequestEntry request : required) {
            // Try-with-resources closes each descriptor when its iteration ends, even when the
            // entry is skipped or fails. The cancellation signal lets the caller cancel the open.
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(
                    request.getUri(), "r", signal)) {
                // A provider may return no descriptor for a URI, and that request is skipped like
                // a failed one.
                if (pfd == null) {
                    continue;
                }
                final Font font = new Font
                        .Builder(pfd)
                        .setWeight(request.getWeight())
                        .setSlant(request.isItalic() ? FontStyle.FONT_SLANT_ITALIC
                                : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(request.getTtcIndex())
                        .build();

                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            } catch (IOException e) {
                continue;
            }
        }
        if (builder == null) {
            return null;
        }

        final int weight = (style & Typeface.BOLD) != 0
                ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
        final int italic = (style & Typeface.ITALIC) != 0
                ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT;
        final FontStyle fontStyle = new FontStyle(weight, italic);
        return new Typeface.CustomFallbackBuilder(builder.build())
                .setStyle(fontStyle)
                .build();
    }
}
