/*
 * Abstract contract with three public entry points and two protected helpers, all left to
 * subclasses. The style argument taken by the selection method and two of the builders is an int
 * of Typeface style bits, which the tests pass as Typeface.BOLD, Typeface.ITALIC or 0.
 */
package app.font.platform;

import app.font.provider.FontProviderRequests.FontRequestEntry;
import app.font.resources.parser.FontResourceParser.FontConfig;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.InputStream;

// The ways a font helper builds a Typeface: from a font config, one font resource, or font-provider requests.
public abstract class FontProviderBase {
    /**
     * Picks one entry from fonts that are already available to match the given style; what happens
     * on an empty array is up to the subclass.
     */
    protected abstract FontRequestEntry selectBestFont(FontRequestEntry[] readyFonts, int style);

    protected abstract Typeface createFromStream(Context context, InputStream is);

    public abstract Typeface createFromFontConfig(Context context, FontConfig fontConfig,
                                                  Resources resources, int style);

    public abstract Typeface createFromResource(Context context, Resources resources, int id,
                                                String path, int cookie);

    public abstract Typeface createFromFontRequests(Context context, CancellationSignal signal,
                                                    FontRequestEntry[] required, int style);
}
