package com.lorsalor.exo.extractor;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.avi.AviExtractor;

/**
 * Extractors factory that tries the AVI extractor first, then the default set.
 */
public class AviExtractorsFactory implements ExtractorsFactory {

    private final DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();

    @Override
    public Extractor[] createExtractors() {
        Extractor[] defaults = defaultExtractorsFactory.createExtractors();
        Extractor[] out = new Extractor[defaults.length + 1];
        out[0] = new AviExtractor();
        System.arraycopy(defaults, 0, out, 1, defaults.length);
        return out;
    }
}
