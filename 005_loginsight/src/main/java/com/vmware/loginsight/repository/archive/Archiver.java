/*
 * Defines how a repository bucket is archived and picks the implementation from a destination
 * string: none, an NFS location or a local path. Subclasses implement archive and use
 * archiveDirName to place each bucket under a directory based on its creation time.
 */
package com.vmware.loginsight.repository.archive;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Main abstraction that provides archiving of a specific bucket.
 */
public abstract class Archiver {
    private static final DateFormat ARCHIVAL_DIR_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd/HH");

    static {
        ARCHIVAL_DIR_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Archive the specific {@link RepositoryDirectory} according to the bucket
     * identifier {@link BucketId}.
     *
     * @return True on success archival.
     */
    public abstract boolean archive(RepositoryDirectory dir, BucketId bucketId) throws IOException;

    /**
     * Formats the bucket's creation time, taken as epoch milliseconds, in GMT, then appends the
     * uuid. A creation time of 0 gives the components 1970, 01, 01 and 00, followed by the uuid.
     */
    public String archiveDirName(BucketId bucketId) {
        Date date = new Date(bucketId.getCreateTime());
        String formattedDate = ARCHIVAL_DIR_DATE_FORMAT.format(date);
        List<String> subs = FileUtils.splitPathComponents(formattedDate);
        subs.add(bucketId.getUuid());
        return FileUtils.join(subs.toArray(new String[0]));
    }

    public static Archiver create(String destination) {
        if (StringUtils.empty(destination)) {
            return new NopArchiver();
        }

        // A destination that parses as NFS supplies server, port and server path in that order.
        // Any other non-empty string is used as a local path.
        String[] nfs = FileUtils.parseNfsLocation(destination);
        if (nfs != null) {
            return new NfsArchiver(nfs[0], nfs[1], nfs[2]);
        } else {
            return new LocalArchiver(destination);
        }
    }
}
