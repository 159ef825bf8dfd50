/*
 * Compresses and decompresses data with zlib for byte arrays, and with a chosen algorithm for
 * pooled serialized segments. The byte-array path feeds one array to a pooled Deflater or
 * Inflater, drains its output into a pooled list of 64K chunks, then concatenates those chunks
 * into an exact-size result. The segment path streams into or out of pooled output segments. It
 * returns a single segment as is, or copies several into one new segment of the summed size. Every
 * pooled object, including the input segment, is handed back in finally blocks. Callers get null
 * on failure instead of an exception.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.parsedlog.SerializedSegment;
import com.vmware.loginsight.commons.parsedlog.SerializedSegment.SegmentType;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.compression.CompressionAlgorithm;
import com.vmware.loginsight.repository.compression.CompressionFactory;
import com.vmware.loginsight.repository.compression.StreamCompressor;
import com.vmware.loginsight.repository.compression.StreamDecompressor;
import com.vmware.loginsight.repository.compression.ZLibCompressor;
import com.vmware.loginsight.repository.compression.ZLibDecompressor;
import com.yammer.metrics.core.Meter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.apache.logging.log4j.Logger;

/**
 * Compress/decompress data
 */
public final class LogCompressor {

	private static final Logger logger = CustomLogger.getLogger(LogCompressor.class);

	/**
	 * Tags used when borrowing and returning pooled segments, so the same tag is passed to
	 * returnToPool as was used for borrowing.
	 */
	static final String SEGMENT_ID_DECOMPRESS = LogCompressor.class.getSimpleName() + ".decompressSegment";
	static final String SEGMENT_ID_COMPRESS = LogCompressor.class.getSimpleName() + ".compressSegment";

	/**
	 * Per-second rate meters; the "bytes" meters are marked with input sizes, so the compress
	 * meters count raw bytes and the decompress meters count compressed bytes.
	 */
	private static final Meter buffersCompressed = makeRateMeter("buffers-compressed");
	private static final Meter buffersBytesCompressed = makeRateMeter("buffers-bytes-compressed");
	private static final Meter buffersDecompressed = makeRateMeter("buffers-decompressed");
	private static final Meter buffersBytesDecompressed = makeRateMeter("buffers-bytes-decompressed");
	private static final Meter byteBuffersMerged = makeRateMeter("byte-buffers-merged");
	private static final Meter byteBuffersSize = makeRateMeter("byte-buffers-bytes");
	private static final Meter segmentsCompressed = makeRateMeter("segments-compressed");
	private static final Meter segmentsBytesCompressed = makeRateMeter("segments-bytes-compressed");
	private static final Meter segmentsDecompressed = makeRateMeter("segments-decompressed");
	private static final Meter segmentsBytesDecompressed = makeRateMeter("segments-bytes-decompressed");
	private static final Meter segmentBuffersMerged = makeRateMeter("segments-buffers-merged");
	private static final Meter segmentBuffersSize = makeRateMeter("segments-buffers-bytes");

	/**
	 * Chunk size for the byte-array path; a 150,000-byte output fills chunks of 65535, 65535 and
	 * 18930 bytes.
	 */
	private static final int BUFFER_SIZE = 64 * 1024 - 1;		// 64K less 1 byte
	private static final int COMPRESS_BUFFER_SIZE = 128 * 1024;	// 128K segment buffer for compression
	private static final int DECOMPRESS_BUFFER_SIZE = 512 * 1024;	// 512K segment buffer for decompression

	private static final Meter makeRateMeter(final String name) {
		return LogInsightMetrics.getInstance().createMeter(LogCompressor.class, name, "rate", TimeUnit.SECONDS);
	}

	/**
	 * One output chunk; size is the count of valid leading bytes in the array, and the bytes past
	 * it may hold data from an earlier use.
	 */
	public static class ByteBuffer {
		public byte[] bytes = new byte[BUFFER_SIZE];
		public int size = 0;
	}

	/**
	 * Makes the chunk lists held in bufferPool; activate and passivate do nothing, so a returned
	 * list keeps its ByteBuffers and their arrays for the next borrower.
	 */
	public static class BufferFactory implements PoolableObjectFactory{

		@Override
		public Object makeObject() throws Exception {
			return new ArrayList<ByteBuffer>();
		}

		@Override
		public void destroyObject(Object o) throws Exception {
			@SuppressWarnings("unchecked")
			List<ByteBuffer> l = (List<ByteBuffer>)o;
			l.clear();
		}

		@Override
		public boolean validateObject(Object o) {
			return true;
		}

		@Override
		public void activateObject(Object o) throws Exception {
			// no op
		}

		@Override
		public void passivateObject(Object o) throws Exception {
			// no op
		}
	}



	/**
	 * Borrows segments
	 *
	 */
	public interface ISegmentBorrower{
		/**
		 * Supplies the empty destination segment that mergeSegments fills.
		 */
		SerializedSegment borrowSegment();
	}

	/**
	 * Shared stack pool of chunk lists, reused across compress and decompress calls.
	 */
	private static final StackObjectPool bufferPool = new StackObjectPool(new BufferFactory());

	/**
	 * Encodes with the platform default charset before compressing.
	 */
	public static byte [] compress(final String text){
		return compress(text.getBytes());
	}

	/**
	 * A null array throws NullPointerException here, before the try in the three-argument
	 * overload.
	 */
	public static byte [] compress(final byte [] bytes){
		return compress(bytes,bytes.length);
	}
	public static byte [] compress(final byte [] bytes, final int byteLength){
		try {
			@SuppressWarnings("unchecked")
			List<ByteBuffer> buffers = (List<ByteBuffer>)bufferPool.borrowObject();
			// The Deflater is pooled too, so setCompressorInput resets it before use.
			Deflater compressor = ZLibCompressor.borrowDeflater();

			int totalSize = 0;
			int bufferOffset = 0;
			buffersCompressed.mark();
			buffersBytesCompressed.mark(byteLength);

			try {
				setCompressorInput(bytes, byteLength, compressor);

				// Each deflate call fills at most one chunk, so the loop continues until the
				// compressor reports that all of its input was consumed and flushed.
				while (!compressor.finished()) {

					ByteBuffer bb;

					// Reuses chunks left in the pooled list and only allocates when this call
					// needs more chunks than any earlier borrower left behind.
					if (buffers.size() <= bufferOffset) {
						bb = new ByteBuffer();
						buffers.add(bb);
					} else {
						bb = buffers.get(bufferOffset);
					}
					bufferOffset++;

					bb.size = compressor.deflate(bb.bytes);
					totalSize += bb.size;
				}

				// Passes bufferOffset so that only the chunks written by this call are copied,
				// even when the pooled list holds more.
				return getBytesFromBuffer(buffers, totalSize, bufferOffset);

			}finally{
				ZLibCompressor.returnDeflater(compressor);
				bufferPool.returnObject(buffers);
			}
		} catch (Exception e) {
			logger.error("Error occured when compressing data: ", e);
		}
		// Reached only when an exception was logged above.
		return null;
	}

	public static byte [] decompress (final byte [] data){
		try{
			@SuppressWarnings("unchecked")
			List<ByteBuffer> buffers = (List<ByteBuffer>)bufferPool.borrowObject();
			Inflater decompressor = ZLibDecompressor.borrowInflater();

			int totalSize = 0;
			int bufferOffset = 0;
			buffersDecompressed.mark();
			// Counts compressed input bytes, not the inflated size.
			buffersBytesDecompressed.mark(data.length);
			try{
				setDecompressInput(data, data.length, decompressor);

				while (!decompressor.finished()) {
					ByteBuffer bb;

					if (buffers.size() <= bufferOffset) {
						bb = new ByteBuffer();
						buffers.add(bb);
					} else {
						bb = buffers.get(bufferOffset);
					}
					bufferOffset++;

					try {
						// A malformed stream aborts with null; the finally block still returns the
						// Inflater and the chunk list to their pools.
						bb.size = decompressor.inflate(bb.bytes);
						totalSize += bb.size;
						if (bb.size == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
							logger.error("Incomplete compressed data while uncompressing");
							return null;
						}
					} catch (DataFormatException e) {
						logger.error("Data format error while uncompressing: " + e);
						return null;
					}
				}

				return getBytesFromBuffer(buffers, totalSize, bufferOffset);

			}finally{
				ZLibDecompressor.returnInflater(decompressor);
				bufferPool.returnObject(buffers);
			}
		}catch (Exception e) {
			logger.error("Error occured when decompressing data: ", e);
		}
		return null;
	}


	/**
	 * Decompress the stream for a segment. Return null on error.
	 * @param comp Compressed segment. Will be returned to pool.
	 * @param compressAlg Compression algorithm.
	 * @return Decompressed segment allocated from pool. Must be returned using returnToPool after consumed. If error will return null.
	 */
	public static SerializedSegment decompressSegment(SerializedSegment comp, final CompressionAlgorithm compressAlg) {
		// The input segment is always returned to the pool in finally, whether decompression
		// succeeds or fails, so the caller must not use comp afterwards.
		try {
			segmentsDecompressed.mark();
			segmentsBytesDecompressed.mark(comp.getSize());
			return inflateSegment(comp, compressAlg);
		} catch (Exception e) {
			logger.error("Error occured when decompressing data: ", e);
		}finally{
			comp.returnToPool(SEGMENT_ID_DECOMPRESS);
		}
		return null;
	}

	/**
	 * Compress the stream for a segment. Return null on error.
	 * @param decomp Decompressed segment. Will be returned to pool.
	 * @param compressAlg Compression algorithm.
	 * @return Compressed segment allocated from pool. Must be returned using returnToPool after consumed. If error will return null.
	 */
	public static SerializedSegment compressSegment(SerializedSegment decomp, final CompressionAlgorithm compressAlg) {
		try{
			segmentsCompressed.mark();
			// Records the uncompressed size before the input segment is released in finally.
			segmentsBytesCompressed.mark(decomp.getSize());
			return deflateSegment(decomp, compressAlg);
		} catch (Exception e) {
			logger.error("Error occured when compressing data " + decomp.toString(), e);
		}finally{
			decomp.returnToPool(SEGMENT_ID_COMPRESS);
		}

		return null;
	}

	/**
	 * Reads the decompressor into a chain of pooled segments, then lets mergeSegmentsIfNeeded
	 * produce a single result.
	 */
	private static SerializedSegment inflateSegment(SerializedSegment comp, final CompressionAlgorithm compressAlg) {
		List<SerializedSegment> buffers = null;
		SerializedSegment current = null;
		int totalSize = 0;

		try (StreamDecompressor decompressor = CompressionFactory.getDecompressor(compressAlg,comp)) {

			// On each pass, the segment filled on the previous pass is moved into the list, so the
			// most recent one is always held in current and not yet in buffers.
			while (decompressor.available()!=0) {
				buffers = addToBuffers(buffers, current);

				current = borrowSegmentForDecompression(comp);
				// A fresh segment gets 512K; a pooled one keeps its existing array length.
				current.allocate(current.get() == null ? DECOMPRESS_BUFFER_SIZE : current.get().length);
				current.setSize(decompressor.read(current.get()));

				totalSize += current.getSize();
			}
		}catch (Exception e) {
			logger.error("Error while uncompressing ({}) using alg {}: {}", comp, compressAlg, e.getMessage(), e);
			returnBuffersToPool(buffers,current, SEGMENT_ID_DECOMPRESS);
			return null;
		}

		return mergeSegmentsIfNeeded("decompressor", comp, totalSize, current, buffers, () -> {
			return borrowSegmentForDecompression(comp);
		}, SEGMENT_ID_DECOMPRESS);
	}

	private static SerializedSegment deflateSegment(SerializedSegment decomp, final CompressionAlgorithm compressAlg) {

		// The compressor calls the supplier lambda whenever it needs another output segment.
		// Locals cannot be reassigned from a lambda, so the pair holds the finished segments on
		// the left and the current segment on the right.
		MutablePair<List<SerializedSegment> , SerializedSegment> pairs = MutablePair.of(null, null);

		int totalSize = 0;

		try (StreamCompressor compressor = CompressionFactory.getCompressor(compressAlg, () -> {
			// Moves the previously filled segment into the list before borrowing the next one,
			// keeping the same list-plus-current layout that inflateSegment uses.
			pairs.setLeft(addToBuffers(pairs.getLeft(), pairs.getRight()));

			SerializedSegment cur = borrowSegmentForCompression(decomp);
			cur.allocate(cur.get() == null ? COMPRESS_BUFFER_SIZE : cur.get().length);

			pairs.setRight(cur);

			return cur;
		})) {
			// Closing the compressor via try-with-resources happens after getTotalCompressedSize
			// is read.
			compressor.write(decomp.get(),0,decomp.getSize());
			compressor.flush();
			totalSize = compressor.getTotalCompressedSize();
		}catch (Exception e) {
			logger.error("Error while compressing ({}) using alg {}: {} ", decomp, compressAlg, e.getMessage(), e);
			returnBuffersToPool(pairs.getLeft(),pairs.getRight(),SEGMENT_ID_COMPRESS);
			return null;
		}

		// Merged destinations come from the same pool type as the chunks, partialCompressed or
		// compressed.
		return mergeSegmentsIfNeeded("compressor", decomp, totalSize, pairs.getRight(), pairs.getLeft(), () -> {
			return borrowSegmentForCompression(decomp);
		},SEGMENT_ID_COMPRESS);
	}

	/**
	 * Chooses the result from how many segments were produced: none gives null, one is returned
	 * directly, and several are copied into one new segment. The finally block releases whatever
	 * is still owned here.
	 */
	private static SerializedSegment mergeSegmentsIfNeeded(String label, SerializedSegment orig, int totalSize, SerializedSegment current,
			List<SerializedSegment> buffers, ISegmentBorrower borrower, String segmentId) {

		try {
			// Zero total bytes counts as failure even when segments were borrowed; the finally
			// block then returns them all.
			if (totalSize == 0 || (current == null && buffers == null)) {
				logger.error(label + " returned no data for segment " + orig.toString());
				return null;
			} else if (current != null && buffers == null) {
				// A single output segment becomes the result itself after taking the original's
				// offsets, so no copy is made.
				current.swapOffsets(orig);
				SerializedSegment returnSegment = current;
				current = null; // Prevent the returned segment from being returned to the pool.
				return returnSegment;
			}

			// Moves the last segment into the list so the merge copies it after all earlier ones,
			// in stream order.
			if (current != null && buffers != null) {
				buffers.add(current);
				current = null; // Prevent it from being returned to the pool.
				                // It'll be included in the buffer list and
				                // returned in finally block.
			}

			return mergeSegments(orig, buffers, totalSize, borrower);
		} finally  {
			// Runs after mergeSegments has copied the data, so every chunk goes back to the pool
			// and only the merged segment stays with the caller.
			returnBuffersToPool(buffers, current, segmentId);
		}
	}

	/**
	 * Adds a segment to all buffer segments
	 * @param buffers - List of segments. May be null
	 * @param current - Segment to add.
	 * @return List of buffers, may be different from buffers if buffers is null.
	 */
	private static List<SerializedSegment> addToBuffers(List<SerializedSegment> buffers, SerializedSegment current) {
		// A null current is ignored, so the first call in each loop, when no segment exists yet,
		// leaves buffers null.
		if (current != null) {
			if (buffers == null) {
				buffers = new ArrayList<>();
			}
			buffers.add(current);
		}
		return buffers;
	}

	/**
	 * Returns all buffers to the segment pool.
	 * @param buffers - Buffers to return.
	 * @param current - If not part of buffers return this buffer as well.
	 */
	private static void returnBuffersToPool(List<SerializedSegment> buffers, SerializedSegment current, String segmentIdDecompress) {
		if (buffers != null) {
			for (int i = 0; i < buffers.size(); i++) {
				SerializedSegment s = buffers.get(i);
				// Skips current when it is already in the list, so it is returned only once by the
				// step below.
				if (s != null && s != current) {
					buffers.get(i).returnToPool(segmentIdDecompress);
				}
			}
		}
		if (current != null) {
			current.returnToPool(segmentIdDecompress);
		}
	}

	/**
	 * Partial segments compress to partialCompressed; every other type compresses to compressed.
	 */
	private static SerializedSegment borrowSegmentForCompression(SerializedSegment decomp) {
		return SerializedSegment.borrowFromPool(
				decomp.getType().equals(SegmentType.partial) ? SegmentType.partialCompressed : SegmentType.compressed,
				SEGMENT_ID_COMPRESS);
	}

	/**
	 * The inverse of borrowSegmentForCompression: partialCompressed becomes partial, and every
	 * other type becomes decompressed.
	 */
	private static SerializedSegment borrowSegmentForDecompression(SerializedSegment comp) {
		SerializedSegment currentBuffer = SerializedSegment.borrowFromPool(
				comp.getType().equals(SegmentType.partialCompressed) ? SegmentType.partial : SegmentType.decompressed,
				SEGMENT_ID_DECOMPRESS);
		return currentBuffer;
	}


	/**
	 * Merge the results
	 * @param orig Original segment.
	 * @param buffers Buffers to merge in.
	 * @param totalSize Total size of all buffers.
	 * @param borrower Gets a segment from pool.
	 * @return A new segment with all buffers merged.
	 */
	private static SerializedSegment mergeSegments(SerializedSegment orig, List<SerializedSegment> buffers, int totalSize, ISegmentBorrower borrower) {
		// The destination is allocated to the exact summed size and takes the original's offsets
		// before any data is appended.
		SerializedSegment dest = borrower.borrowSegment();
		dest.allocate(totalSize);
		dest.swapOffsets(orig);
		// Appends each chunk in list order, which is the order in which it was produced.
		for(int i=0;i<buffers.size();i++){
			SerializedSegment buf = buffers.get(i);
			dest.append(buf.get(),buf.getSize());
			segmentBuffersMerged.mark();
			segmentBuffersSize.mark(buf.getSize());
		}
		return dest;
	}

	// Setup for compressor
	private static void setCompressorInput(final byte [] bytes, final int byteLength , Deflater compressor){
		// Give the compressor the data to compress
		compressor.reset();
		// Reset first, because a pooled Deflater may carry state and input from its previous user.
		compressor.setInput(bytes,0,byteLength);
		// Marks the end of input so that finished() can become true and the compress loop can end.
		compressor.finish();
	}

	// Setup for decompressor.
	private static void setDecompressInput(final byte [] data, final int size, final Inflater decompressor){
		// Clears any state left from the Inflater's previous user before the new input is set.
		decompressor.reset();
		decompressor.setInput(data, 0, size);
	}

	/**
	 * Builds an array of exactly totalSize bytes and copies the first bufferCount chunks end to
	 * end; for the 65535, 65535 and 18930 example, the copies land at positions 0, 65535 and
	 * 131070.
	 */
	private static byte [] getBytesFromBuffer(final List<ByteBuffer> buffers, final int totalSize, final int bufferCount){
		byte [] outBytes = new byte[totalSize];
		int pos = 0;
		ByteBuffer bb;

		for (int i = 0; i < bufferCount; i++) {
			bb = buffers.get(i);
			System.arraycopy(bb.bytes, 0, outBytes, pos, bb.size);
			pos += bb.size;
			byteBuffersMerged.mark();
			byteBuffersSize.mark(bb.size);
		}

		return outBytes;
	}

}
