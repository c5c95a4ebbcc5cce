package io.github.pellevo.mistel.mncf;

import java.util.Map;

/** Result of a conversion: the document, its text and the report. */
public final class Conversion {

    private final Map<String, Object> doc;
    private final String text;
    private final ConversionReport report;

    /**
     * Package-private, so only this package builds results; the document map is stored as passed,
     * with no copy.
     */
    Conversion(Map<String, Object> doc, String text, ConversionReport report) {
        this.doc = doc;
        this.text = text;
        this.report = report;
    }

    /** The converted document. */
    public Map<String, Object> doc() {
        return doc;
    }

    /** The serialized MNcf text. */
    public String text() {
        return text;
    }

    public ConversionReport report() {
        return report;
    }
}
