/*
 * Runs PlatformFontHelper under Robolectric, with a test content provider standing in for the font
 * source. Request entries point at that provider's authority, so the helper opens real font files
 * through the content resolver. The tests check style selection, skipping of unreadable requests,
 * null results for resources that are not fonts, and two methods that must throw.
 */
package app.font.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.font.provider.FontProviderRequests.FontRequestEntry;
import app.font.resources.parser.FontResourceParser.FontConfig;
import app.font.resources.parser.FontResourceParser.FontFileEntry;
import com.brivilin.magnifier.R;
import com.brivilin.magnifier.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/** PlatformFontHelper building typefaces in the host, with NATIVE graphics. */
@RunWith(RobolectricTestRunner.class)
public class PlatformFontHelperTest {
    /**
     * Used both to register FontFiles and to build each request URI; the two must match or no file
     * can be opened.
     */
    private static final String AUTHORITY = "app.font.test";

    /** Stands in for a font-provider app: serves the machine's DejaVu fonts by file name. */
    public static class FontFiles extends Host.ServingProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File font = new File("/usr/share/fonts/truetype/dejavu", uri.getLastPathSegment());
            // A missing file gives a null descriptor rather than an exception; the helper then
            // leaves that request out, as the mixed-request assert shows.
            return font.exists() ? ParcelFileDescriptor.open(font, ParcelFileDescriptor.MODE_READ_ONLY) : null;
        }
    }

    private final PlatformFontHelper helper = new PlatformFontHelper();
    private final Context context = RuntimeEnvironment.getApplication();

    private static FontRequestEntry request(String file, int weight) {
        // Face index 0 and not italic; only the file name and the weight vary between requests.
        return new FontRequestEntry(Uri.parse("content://" + AUTHORITY + "/" + file), 0, weight, false);
    }

    @Test
    public void fontRequestsGiveATypefaceStyledByTheStyleBits() {
        // The provider must be registered before any request is opened, or the content resolver
        // finds no provider for the authority.
        Robolectric.setupContentProvider(FontFiles.class, AUTHORITY);
        FontRequestEntry[] fonts = {request("DejaVuSans.ttf", 400), request("DejaVuSans-Bold.ttf", 700)};

        // BOLD picks the weight-700 entry, so the result reports 700 and no italic.
        Typeface bold = helper.createFromFontRequests(context, null, fonts, Typeface.BOLD);
        assertEquals(700, bold.getWeight());
        assertFalse(bold.isItalic());
        // No italic file is offered, so ITALIC falls back to the weight-400 file, yet the returned
        // typeface still reports italic.
        Typeface italic = helper.createFromFontRequests(context, null, fonts, Typeface.ITALIC);
        assertEquals(400, italic.getWeight());
        assertTrue(italic.isItalic());

        FontRequestEntry missing = request("none.ttf", 400);
        // An unreadable entry next to a readable one still gives a typeface; only when every entry
        // fails is the result null.
        assertNotNull(helper.createFromFontRequests(context, null, new FontRequestEntry[]{missing, fonts[0]}, 0));
        assertNull(helper.createFromFontRequests(context, null, new FontRequestEntry[]{missing}, 0));
    }

    @Test
    public void resourcesWithoutAFontFileGiveNull() {
        // R.xml.setting is an XML resource, not a font file, so building from it gives null
        // instead of throwing.
        assertNull(helper.createFromResource(context, context.getResources(), R.xml.setting, null, 0));
        FontFileEntry notAFont = new FontFileEntry(R.xml.setting, 400, false, 0, null);
        assertNull(helper.createFromFontConfig(context, new FontConfig(new FontFileEntry[]{notAFont}), context.getResources(), 0));
        // A family with no entries also gives null.
        assertNull(helper.createFromFontConfig(context, new FontConfig(new FontFileEntry[0]), context.getResources(), 0));
    }

    @Test
    public void bestFontSelectionAndStreamsThrow() {
        // Both protected helpers throw RuntimeException on this helper, whatever the input, so
        // callers must go through the public builders.
        assertThrows(RuntimeException.class, () -> helper.selectBestFont(new FontRequestEntry[0], 0));
        assertThrows(RuntimeException.class, () -> helper.createFromStream(context, null));
    }
}
