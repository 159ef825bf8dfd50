/*
 * Base type for decompressors exposed as InputStreams; it adds no members.
 */
package com.vmware.loginsight.repository.compression;

import java.io.InputStream;

public abstract class StreamDecompressor extends InputStream {

}
