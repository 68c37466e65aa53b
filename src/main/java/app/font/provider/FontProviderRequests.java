/*
 * Immutable value for one provider font: its content URI, the face index inside a font collection
 * file, its weight and its italic flag, all fixed at construction and only read back through
 * getters.
 */
package app.font.provider;

import android.net.Uri;

public class FontProviderRequests {
    // One font file that a font provider serves under a content URI.
    public static class FontRequestEntry {
        private final Uri uri;
        /**
         * Index of the face within a TrueType collection file; the tests always pass 0.
         */
        private final int ttcIndex;
        /**
         * Numeric weight; the tests use 400 for the regular file and 700 for the bold one and
         * compare it with Typeface.getWeight().
         */
        private final int weight;
        private final boolean italic;

        public FontRequestEntry(Uri uri, int ttcIndex, int weight, boolean italic) {
            this.uri = uri;
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
        }

        public Uri getUri() {
            return uri;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }
    }
}
