/*
 * Represents one entry in an in-memory file tree. A directory node owns an ordered child list, a
 * file node has none, and each node links to its parent and its owning FileTree. Paths are rebuilt
 * on demand by walking parent links up to the root, whose name is left out, and prefixing the
 * tree's base path. The id and child range start at zero and are set later by the tree's numbering
 * pass.
 */
package com.vmware.loginsight.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileNode implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name; // name of the node (file or directory)
    private boolean isDirectory; // is directory?
    private List<FileNode> fileList; // has a list of files (only if node is a
    // folder) for file it's null
    private int matchNum; // search meta data
    private FileNode parent; // link to parent node
    private int id; // DFS id (assigned with FileTree.numberNodes)
    private Range childRange; // sub tree interval (assigned with FileTree.numberNodes)
    private FileTree tree; // corresponding file tree for the node

    public FileNode(String name, FileNode parent, boolean isDirectory, FileTree tree) {
        this.name = name;
        this.isDirectory = isDirectory;
        this.parent = parent;
        this.matchNum = 0;
        this.id = 0;
        this.childRange = new Range(0, 0);
        this.tree = tree;
        if (isDirectory) {
            this.fileList = new ArrayList<FileNode>();
        } else {
            this.fileList = null;
        }
    }

    /**
     * Returns null for a file node instead of adding. Names are not checked for duplicates, so the
     * same name can be added twice.
     */
    public FileNode addFile(String name, boolean isDirectory, FileTree tree) {
        if (!this.isDirectory) {
            return null;
        }

        FileNode node = new FileNode(name, this, isDirectory, tree);
        fileList.add(node);

        return node;
    }

    /**
     * Scans direct children only and returns the first exact, case-sensitive name match, or null.
     */
    public FileNode searchNode(String name) {
        if (!isDirectory) {
            return null;
        }

        for (FileNode node : fileList) {
            if (name.equals(node.getName())) {
                return node;
            }
        }

        return null;
    }

    public void setMatchNum(int matchNum) {
        this.matchNum = matchNum;
    }

    public int getMatchNum() {
        return this.matchNum;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public List<FileNode> getFileList() {
        if (isDirectory) {
            return this.fileList;
        }

        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the path from the node upward. For a/b.txt with separator "/", str becomes "/b.txt"
     * and then "/a/b.txt". The root adds nothing, and the leading separator is cut to give
     * "a/b.txt".
     */
    public String getRelativePath() {
        String str = "";
        FileNode node = this;
        while (node.parent != null) {
            str = System.getProperties().getProperty("file.separator") + node.getName() + str;
            node = node.parent;
        }

        return str.substring(1);
    }

    public String getAbsolutePath() {
        return tree.getBasePath() + getRelativePath();
    }

    /**
     * Takes the text after the last dot: "x.tar.gz" gives "gz", while "README" and any directory
     * give an empty string.
     */
    public String getExtension() {
        if (!isDirectory) {
            String[] term = name.split("\\.");

            if (term.length > 1) {
                return term[term.length - 1];
            }
        }

        return "";
    }

    public Range getChildRange() {
        return childRange;
    }

    public boolean hasChildren() {
        if (isDirectory && fileList.size() != 0) {
            return true;
        } else {
            return false;
        }
    }
}
