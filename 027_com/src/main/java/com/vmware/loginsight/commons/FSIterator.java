/*
 * Walks a file or directory tree once, at construction, and collects the absolute path of each
 * readable non-directory entry it reaches into a list that iterator() returns. Directory entries
 * are visited in sorted name order, so paths come out depth-first in name order. A set of
 * canonical paths, shared across the recursion, lets each real file or directory be entered only
 * once, so a link back into a visited directory does not loop.
 */
package com.vmware.loginsight.commons;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FSIterator implements Iterable<String> {
    private List<String> paths = new LinkedList<String>();

    public FSIterator(String path) throws IOException {
        this(new File(path));
    }

    public FSIterator(File file) throws IOException {
        traverse(file, new HashSet<String>());
    }

    @Override
    public Iterator<String> iterator() {
        return paths.iterator();
    }

    protected void traverse(File file, Set<String> hasVisited) throws IOException {
        if (!file.canRead()) {
            System.out.println("Can't read file. Skipping " + file);
            return;
        }

        // The canonical path resolves links and relative parts, so two names for the same file map
        // to one key in the visited set.
        String realpath = file.getCanonicalPath();
        if (!hasVisited.contains(realpath)) {
            hasVisited.add(realpath);

            if (file.isDirectory()) {
                String[] files = file.list();
                if (files != null) {
                    Arrays.sort(files);

                    for (int i = 0; i < files.length; i++) {
                        traverse(new File(file, files[i]), hasVisited);
                    }
                }
            } else {
                paths.add(file.getAbsolutePath());
            }
        } else {
            System.out.println(file + " has already been visited, skipping.");
        }
    }
}
