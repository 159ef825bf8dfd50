package com.vmware.loginsight.commons.filesystem;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSClient;

/**
 * API for manipulating HDFS files and folders.
 */
public class HdfsClient implements Closeable {

    private static final int DEFAULT_NAME_NODE_PORT = 8020;

    private final DFSClient client;

    /**
     * Should throw if Hdfs is down or cannot be connected to.
     */
    public HdfsClient(String nameNodeServer, int nameNodePort)
            throws IOException {
        int portNum = nameNodePort > 0 ? nameNodePort : DEFAULT_NAME_NODE_PORT;
        client = new DFSClient(
                new InetSocketAddress(nameNodeServer, portNum),
                new Configuration());
    }

    @Override
    public void close() {
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean mkdirs(String path) throws IOException {
        return client.mkdirs(path);
    }

    public OutputStream createOutputStream(String path, boolean overwrite)
            throws IOException {
        return client.create(path, overwrite);
    }

    public boolean delete(String path, boolean recursive) throws IOException {
        return client.delete(path, recursive);
    }

    /**
     * Get the total raw capacity of the file system, disregarding replication.
     *
     * @return the total raw storage capacity in bytes.
     * @throws IOException
     */
    public long totalCapacity() throws IOException {
        return client.totalRawCapacity();
    }

    /**
     * Get the remaining space of the file system.
     *
     * @return remaining space of the file system.
     * @throws IOException
     */
    public long remainingCapacity() throws IOException {
        return client.getDiskStatus().getRemaining();
    }
}
