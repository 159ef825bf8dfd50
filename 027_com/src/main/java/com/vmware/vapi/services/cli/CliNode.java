/*
 * Models one node of the CLI command tree: a namespace or command with a name, a description, a
 * source label, a parent link and children keyed by name. Nodes are linked through addChild, which
 * also sets the parent. Paths are derived by walking parent links up to the root, whose own name
 * is left out of the path. findNode resolves a path from the shared root held by CliCommon. After
 * description and source have been set, later attempts to change them are refused and logged as
 * errors.
 */
package com.vmware.vapi.services.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CliNode {

    public static final String AUTO_NODE = "auto:";
    /**
     * A name must start with a lowercase letter followed by at least one letter, digit or
     * underscore, so "ls" and "vm_list" pass while "a", "Ls" and "1x" fail.
     */
    private static final Pattern NAME_TEST = Pattern.compile("[a-z]+[a-zA-Z0-9_]+");
    private static final String ROOT_NODE = "root_";
    private static final String BUILTIN_SOURCE = "BUILTIN";
    private static final String DESCRIPTION_UNSET = "<NO DESCRIPTION>";
    private static Logger logger = Logger.getLogger(CliNode.class);
    private String              name;
    private CliNodeType        type;
    private String              description;
    private String              source;
    private Map<String, CliNode> children;
    private CliNode             parent;
    public enum CliNodeType {
        NAMESPACE, COMMAND;
    };

    protected CliNode(String name, CliNodeType type, String description,
            String source) {
        // A name that fails NAME_TEST is logged and the constructor throws NullPointerException,
        // so no node is created.
        Matcher m = NAME_TEST.matcher(name);
        if (!m.matches()) {
            logger.error("Illegal name for node '" + name + "', unable to register");
            throw new NullPointerException("Bad monkey");
        }
        this.name = name;
        this.type = type;
        this.description = description;
        this.source = source;
        this.children = new HashMap<String, CliNode>();
    }

    public static CliNode createNewRoot() {
        return new CliNode(ROOT_NODE, CliNodeType.NAMESPACE, "", BUILTIN_SOURCE);
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        // Only a source beginning with "auto:" may be replaced; "auto:x" can become "cmds.json",
        // but a source of "cmds.json" stays and an error is logged.
        if (this.source.startsWith(AUTO_NODE)) {
            this.source = source;
        } else {
            logger
                    .error("Attempt to change the source of a CLI node. Previously was "
                            + this.source + " and requested to change to " + source);
        }
    }

    public CliNodeType getType() {
        return type;
    }

    public String getTypeString() {
        if (type == CliNodeType.NAMESPACE) {
            return "namespace";
        } else if (type == CliNodeType.COMMAND) {
            return "command";
        } else {
            return "Unknown";
        }
    }

    public String getDisplayDescription() {
        // Supplies a placeholder for display when no description was ever set.
        if (description == null) {
            return DESCRIPTION_UNSET;
        } else {
            return description;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Only an assignment made while the description is still null takes effect; later calls
        // only log an error.
        if (this.description == null) {
            this.description = description;
        } else {
            logger
                    .error("Attempt to change the change of a CLINode "
                            + this.getPathString('.')
                            + " after it has already been set once");
        }
    }

    public List<String> getPath() {
        // Each level appends its own name to its parent's path, so root -> vm -> list yields [vm,
        // list]. The root contributes nothing, and every call returns a new list.
        if (parent == null) {
            return new ArrayList<String>();
        } else {
            List<String> parentPath = parent.getPath();
            parentPath.add(name);
            return parentPath;
        }
    }
    public String getPathString(char sep) {
        StringBuffer path = new StringBuffer();
        // Joins the path with sep between elements, so [vm, list] with '.' gives "vm.list"; the
        // root gives an empty string.
        for (Iterator<String> itr = getPath().iterator(); itr.hasNext();) {
            path.append(itr.next());
            if (itr.hasNext()) {
                path.append(sep);
            }
        }
        return path.toString();
    }

    public CliNode getParent() {
        return parent;
    }

    public CliNode getRoot() {
        if (parent == null) {
            return this;
        } else {
            return parent.getRoot();
        }
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }
    
    public CliNode getChild(String name) {
        return children.get(name);
    }

    public List<String> getChildNames() {
        List<String> names = new ArrayList<String>(children.size());
        names.addAll(children.keySet());
        return names;
    }

    public List<CliNode> getChildren() {
        List<CliNode> nodes = new ArrayList<CliNode>(children.size());
        nodes.addAll(children.values());
        return nodes;
    }

    /**
     * Add the specified node to the list of children at this node.
     * If this node already has a child by the same name, the call is
     * ignored.
     *
     * @param node
     *      CliNode to add to the list of children
     */
    public void addChild(CliNode node) {
        // The first child registered under a name is kept; a later node with that name is not
        // added and its parent is left unchanged.
        if (!children.containsKey(node.getName())) {
            children.put(node.getName(), node);
            node.parent = this;
        }
    }

    public void clear() {
        // Removes only this node's child links; the removed children keep their parent reference.
        children.clear();
    }

    public static CliNode findNode(List<String> path) {
        CliNode curr = CliCommon.getInstance().getRoot();
        for (String comp : path) {
            // An empty path returns the root; the first missing component makes the method return
            // null.
            if (curr.children.containsKey(comp)) {
                curr = curr.children.get(comp);
            } else {
                return null;
            }
        }
        return curr;
    }

    @Override
    public String toString() {
        String tmp = "";

        // Appends each child's own toString recursively, so the result covers the whole subtree.
        tmp += "CliNode=> path: '" + getPathString('/') + "' type: "
                + getTypeString() + " description: " + getDisplayDescription() + "\n";
        for (String name : children.keySet()) {
            tmp += " - " + children.get(name).toString();
        }

        return tmp;
    }
}
