/*
 * Holds the result of reading a font family resource. A FontConfig wraps an array of FontFileEntry
 * values, and each entry names a font resource id plus the style data used to match it. Both types
 * only store what their constructors receive and hand it back unchanged.
 */
package app.font.resources.parser;

public class FontResourceParser {
    // A font family read from resources: its font entries.
    public static class FontConfig {
        /**
         * The caller's array is kept by reference, not copied, so later changes to it show through
         * getEntries. An empty array is accepted, and the helper tests expect no typeface from it.
         */
        private final FontFileEntry[] entries;

        public FontConfig(FontFileEntry[] entries) {
            this.entries = entries;
        }

        public FontFileEntry[] getEntries() {
            return entries;
        }
    }

    // One font file resource of a family, with its style and variation settings.
    public static class FontFileEntry {
        /**
         * Resource id of the font file; the tests pass an XML resource id here to check that a
         * non-font resource yields null.
         */
        private final int resourceId;
        private final int weight;
        private final boolean italic;
        /**
         * Face index within a collection file, as for provider requests.
         */
        private final int ttcIndex;
        /**
         * Font variation settings text; it may be null, as the tests pass it.
         */
        private final String variationSettings;

        public FontFileEntry(int resourceId, int weight, boolean italic, int ttcIndex,
                             String variationSettings) {
            this.resourceId = resourceId;
            this.weight = weight;
            this.italic = italic;
            this.ttcIndex = ttcIndex;
            this.variationSettings = variationSettings;
        }

        public int getResourceId() {
            return resourceId;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isItalic() {
            return italic;
        }

        public int getTtcIndex() {
            return ttcIndex;
        }

        public String getVariationSettings() {
            return variationSettings;
        }
    }
}
