/*
 * Builds log importers that share one set of bucket writers, mutators, observers and config
 * refresh period. The mutator and observer lists are copied once at construction, and every
 * importer returned by create() receives those same copies. A partitioner with more than one
 * partition selects a partitioning importer; otherwise a plain importer is built.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.indexing.MultiBucketWriters;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.ingestion.partitioning.LogPartitioner;

import java.util.ArrayList;
import java.util.List;

public class UnparsedLogImporterFactory implements IUnparsedLogImporterFactory {
    private final int configRefreshPeriodInSec;
    private final MultiBucketWriters bucketWriters;
    private final List<AbstractLogMessagesMutator> mutators;
    private final List<AbstractLogMessagesObserver> observers;
    private final LogPartitioner partitioner;

    public UnparsedLogImporterFactory(int configRefreshPeriodInSec,
                                      MultiBucketWriters bucketWriters,
                                      List<AbstractLogMessagesMutator> mutators,
                                      List<AbstractLogMessagesObserver> observers) {
        // Passing a null partitioner means create() always takes the plain LogImporter branch.
        this(configRefreshPeriodInSec, bucketWriters, mutators, observers, null);
    }

    public UnparsedLogImporterFactory(int configRefreshPeriodInSec,
                                      MultiBucketWriters bucketWriters,
                                      List<AbstractLogMessagesMutator> mutators,
                                      List<AbstractLogMessagesObserver> observers,
                                      LogPartitioner partitioner) {
        this.configRefreshPeriodInSec = configRefreshPeriodInSec;
        this.bucketWriters = bucketWriters;
        // Copying into new lists means later changes to the caller's lists do not reach importers;
        // a null list here throws NullPointerException.
        this.mutators = new ArrayList<>(mutators);
        this.observers = new ArrayList<>(observers);
        this.partitioner = partitioner;
    }

    @Override
    public IUnparsedLogImporter create() {
        // A partitioner reporting exactly one partition is treated like none, since splitting into
        // a single partition gains nothing; for example, getPartitions().size() == 1 falls through
        // to LogImporter.
        if (partitioner != null && partitioner.getPartitions().size() > 1) {
            return new PartitioningLogImporter(bucketWriters, configRefreshPeriodInSec, mutators, observers, partitioner);
        } else {
            return new LogImporter(bucketWriters, configRefreshPeriodInSec, mutators, observers);
        }
    }
}
