/*
 * Finds content pack records whose bucket was computed with the driver's default codecs instead of
 * the DriverV3 registry, rewrites them and deletes the old rows. runContentPackMigration loads
 * every record as a namespace, bucket and pack triplet and passes each one to checkContentPack.
 * That method recomputes both candidate buckets from the namespace and acts only when the stored
 * bucket matches the default one. main is a separate command-line helper that prints the two
 * bucket numbers for one string.
 */
package com.vmware.loginsight.cassandra.codecs;

import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.internal.core.type.PrimitiveType;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.collections.Triplet;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Moves content pack records stored in buckets computed with the default codecs
 * back to the buckets computed with the driver V3 codecs.
 *
 */
public class MigrateDuplicatedDataToOldFormat {
    /**
     * CQL type passed to every routing computation below, so namespaces are encoded with each
     * registry's text codec.
     */
    private static final DataType dataTypeString = new PrimitiveType(13);

    private static final String keyspace = "logdb";
    /**
     * Bucket count used to compute both candidate buckets; a stored bucket is recognised only if
     * it matches one computed with this count.
     */
    private static final int contentPackTablePartitionCount = 20;

    static final Logger logger = CustomLogger.getLogger(MigrateDuplicatedDataToOldFormat.class);

    /**
     * Prints the usage, or the partition numbers of a string with the V3 and the default codecs
     *
     * @param args list of args
     */
    public static void main(final String[] args) {
        // With no arguments only the usage is printed. Otherwise exactly four arguments starting
        // with --printCodec String are acted on, any other combination prints nothing, and a
        // non-numeric count throws NumberFormatException.
        if (args.length == 0) {
            System.out.println("--printCodec String <partitionCount> namespace");
            System.out.println("e.g. --printCodec String 20 com.vmware.loginsight.general");
            System.out.println("e.g. --printCodec UUID 20 00000000-0000-0000-0000-000000000001");
            System.out.println("e.g. --printCodec Int 20 5");
            System.out.println("e.g. --printCodec BigInt 20 5");
        } else {
            if (args.length == 4 && args[0].equals("--printCodec") && args[1].equals("String")) {
                int partitionCount = Integer.parseInt(args[2]);
                String name = args[3];
                printPartitionNumbersForString(partitionCount, name);
            }
        }
    }

    /**
     * Prints the partition numbers of a string computed with the V3 and the default codec registries.
     *
     * @param partitionCount number of partitions
     * @param name string to route
     */
    public static void printPartitionNumbersForString(int partitionCount, String name) {
        // The same string, type and count go through both registries; different numbers mean a row
        // keyed by this value lands in a different bucket depending on which codecs computed it.
        int valueV3 = CassandraDSL.Table.encodeRoutingValue(CodecRegistryFactory.DriverV3, name, dataTypeString, partitionCount);
        int valueDefault = CassandraDSL.Table.encodeRoutingValue(CodecRegistryFactory.DEFAULT, name, dataTypeString, partitionCount);
        System.out.println("partition value for String " + name + " with partitionCount " + partitionCount);
        System.out.println("driverV3 = " + valueV3);
        System.out.println("default  = " + valueDefault);
    }

    public static void runContentPackMigration() throws CassandraException {

        logger.info("Running runContentPackMigration");
        ContentPackDAO dao = new ContentPackDAO();

        List<Triplet<String, Integer, ContentPack>> cpList = dao.getAllContentPacksRecords();
        logger.info("Total CP count: " + cpList.size());

        // Records are handled one at a time. A CassandraException while loading ends the run, but
        // one raised inside checkContentPack is caught there, so later records are still checked.
        for (Triplet<String, Integer, ContentPack> item : cpList) {
            checkContentPack(dao, (String) item.first, (Integer) item.second, (ContentPack) item.third);
        }
    }

    /**
     * Checks a given content pack bucket and, if it is the bucket computed with the default codecs,
     * re-adds the content pack and deletes the record in that bucket.
     *
     * @param dao content pack DAO
     * @param namespace content pack namespace
     * @param bucket bucket number of content pack
     * @param cp content pack data
     */
    private static void checkContentPack(ContentPackDAO dao, String namespace, Integer bucket, ContentPack cp) {

        // The Integer bucket is unboxed when compared with these ints, so the comparisons below
        // are by value.
        int bucketV3 = CassandraDSL.Table.encodeRoutingValue(CodecRegistryFactory.DriverV3, namespace, dataTypeString, contentPackTablePartitionCount);
        int bucketV5 = CassandraDSL.Table.encodeRoutingValue(CodecRegistryFactory.DEFAULT, namespace, dataTypeString, contentPackTablePartitionCount);

        // When both registries give the same bucket this check matches first, and the record is
        // left as it is.
        if (bucket == bucketV3) {
            logger.info("Bucket id for namespace %s is correct.", namespace);
            return;
        }

        // A bucket that matches neither computation is only logged, and the record stays in place.
        if (bucket != bucketV5) {
            // ignore
            logger.error("Bucket number is set %d for ContentPack namespace %s.", bucket, namespace);
            return;
        }

        logger.info("Detected new bucket number for ContentPack namespace %s, so updating DB.", namespace);

        // The add runs before the delete, so if it throws, the delete is skipped and the record
        // remains in its current bucket.
        try {
            // re-add the content pack, then delete the record in the new bucket
            dao.forceAddContentPack(namespace, cp.toContentPackJsonString(true));

            // Single quotes in the namespace are doubled for the CQL literal, e.g. a'b becomes
            // 'a''b'; the bucket is an int inserted with %d.
            String query = String.format("DELETE FROM %s.content_packs_v2 where bucket=%d and namespace='%s'", keyspace, bucketV5, namespace.replace("'", "''"));
            logger.info(query);
            CassandraUtil.instance().getSession(keyspace).execute(query);
        } catch (CassandraException e) {
            // The failure is logged and the method returns normally, so the loop in
            // runContentPackMigration goes on to the next record.
            logger.error("Failed updating for ContentPack with namespace " + namespace, e);
        }
    }
}
