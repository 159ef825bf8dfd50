/*
 * Codec that hands every format to a Lucene41 codec except stored fields, which use the Lucene40
 * stored fields format.
 */
package com.vmware.loginsight.indexing;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.lucene40.Lucene40StoredFieldsFormat;
import org.apache.lucene.codecs.lucene41.Lucene41Codec;

/**
 * Custom codec wrapping the Lucene41 codec with the Lucene40 stored fields format.
 */

public class CustomCodec extends FilterCodec {

    public CustomCodec() {
        // Lucene records this name in written segments and uses it to look the codec up again when
        // reading them.
        super(CustomCodec.class.getSimpleName(), new Lucene41Codec());
    }

    private final StoredFieldsFormat fieldsFormat = new Lucene40StoredFieldsFormat();

    @Override
    public StoredFieldsFormat storedFieldsFormat() {
        return fieldsFormat;
    }

}
