/*
 * Builds an in-memory directory tree from paths relative to a base path, creating missing parent
 * directories as paths are added. Other passes over the same root flatten it to a pre-order list,
 * sort each child list by name, assign depth-first ids with subtree ranges, or print it. Ids
 * follow the child order at the time numberNodes runs and are not updated when the tree later
 * changes.
 */
package com.vmware.loginsight.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FileTree implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String FILESEPARATOR = System.getProperties().getProperty("file.separator");
    private FileNode root;
    private String basePath;

    public FileTree(String basePath) {
        this.basePath = basePath;
        this.root = new FileNode("", null, true, this);
    }

    /**
     * For an absolute path, the base path's length is cut off the front without checking that the
     * prefix matches. One leading separator is then dropped, and the rest is split on the platform
     * separator.
     */
    public FileNode addFile(String path, boolean isDirectory, boolean isAbsolute) {
        if (isAbsolute) {
            path = path.substring(basePath.length());
        }

        if (path.startsWith(System.getProperties().getProperty("file.separator"))) {
            path = path.substring(1);
        }

        String[] term = path.split(Pattern.quote(System.getProperties().getProperty("file.separator")));

        FileNode currentNode = root;
        // Every segment but the last is treated as a directory: an existing directory child is
        // reused, and a missing one is created. For "a/b/c.log" on an empty tree, a and b are
        // created and c.log is added under b.
        for (int i = 0; i < term.length - 1; i++) {

            FileNode node = currentNode.searchNode(term[i]);
            if (node != null) {
                if (node.isDirectory()) {
                    currentNode = node;
                }
            } else {
                currentNode = currentNode.addFile(term[i], true, this);

            }
        }

        if (isDirectory) {
            return currentNode.addFile(term[term.length - 1], true, this);
        } else {
            return currentNode.addFile(term[term.length - 1], false, this);
        }
    }

    public List<FileNode> toList() {
        return toList(true, true);
    }

    public List<FileNode> toList(boolean withDirectory, boolean withFile) {
        List<FileNode> fileList = new ArrayList<FileNode>();
        toListTraverse(root, fileList, withDirectory, withFile);

        return fileList;
    }

    /**
     * Pre-order walk: each directory is listed before its children, so the root, with its empty
     * name, comes first when directories are included.
     */
    private void toListTraverse(FileNode node, List<FileNode> list, boolean withDirectory, boolean withFile) {
        if (node.isDirectory()) {
            if (withDirectory) {
                list.add(node);
            }

            for (FileNode child : node.getFileList()) {
                toListTraverse(child, list, withDirectory, withFile);
            }
        } else {
            if (withFile) {
                list.add(node);
            }
        }
    }

    public void sortByName() {
        sortByNameTraverse(root);
    }

    private void sortByNameTraverse(FileNode node) {
        if (node.isDirectory()) {
            List<FileNode> fileList = node.getFileList();

            // Sorts each child list in place, so later listing, printing and numbering follow name
            // order.
            Collections.sort(fileList, new FileNameComparator());
            for (FileNode child : fileList) {
                sortByNameTraverse(child);
            }
        }
    }

    // Use DFS, each sub-tree will be assigned a range (the id of the node will be within
    // the range of the node).
    public void numberNodes() {
        currentId = 1;
        numberNodesTraverse(root);
    }

    /**
     * Next id to hand out. It is shared across the recursion and reset to 1 by numberNodes, so the
     * root gets id 1.
     */
    private int currentId = 0;

    private void numberNodesTraverse(FileNode node) {

        node.setId(currentId++);
        if (node.isDirectory()) {
            for (FileNode child : node.getFileList()) {
                numberNodesTraverse(child);
            }

            // Once the children are numbered, currentId is one past the last id in this subtree.
            // For a root holding file a and directory b, with b holding c, the ids are root 1, a
            // 2, b 3, c 4. The range of b is [3,5] and the root's is [1,5], while each file keeps
            // [id,id].
            node.getChildRange().start = node.getId();
            node.getChildRange().end = currentId;
        } else {
            node.getChildRange().start = node.getId();
            node.getChildRange().end = node.getId();
        }
    }

    public String toString() {
        StringBuffer str = new StringBuffer();
        List<String> fileList = new ArrayList<String>();
        toStringTraverse(root, fileList, "");
        for (String fileStr : fileList) {
            str.append(fileStr).append(System.getProperties().getProperty("line.separator"));
        }

        return str.toString();
    }

    private void toStringTraverse(FileNode node, List<String> list, String parent) {
        StringBuffer str = new StringBuffer();

        if (parent == null) {
            parent = "";
        }

        StringBuffer path = new StringBuffer();

        // The root adds no name, so its line shows only its id and range, and each child path
        // begins with the separator.
        if (node != root) {
            path.append(parent).append(FILESEPARATOR).append(node.getName());
        }

        str = str.append(path).append(" (no: ").append(node.getId())
                .append("  [").append(node.getChildRange().start)
                .append(",").append(node.getChildRange().end).append("))");

        list.add(str.toString());

        if (node.isDirectory()) {
            for (FileNode child : node.getFileList()) {
                toStringTraverse(child, list, path.toString());
            }
        }
    }

    public String getBasePath() {
        return basePath;
    }

    public FileNode getRoot() {
        return this.root;
    }
}
