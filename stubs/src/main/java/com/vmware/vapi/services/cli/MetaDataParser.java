// Stand-in for com.vmware.vapi.services.cli.MetaDataParser, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.services.cli;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Builds the CLI command tree from the metadata files (*.json) of a directory. Each file holds
 * "namespaces" (path, description) and "commands" (path of the namespace, name, description,
 * interface, method, formatter, fieldMap, formatParameters, and "inputs" of name, shortName,
 * field, description, type). Namespaces a command names but no file declares are created as
 * automatic nodes.
 */
public class MetaDataParser {
    private static final Logger logger = Logger.getLogger(MetaDataParser.class);

    private final File metadataDir;

    public MetaDataParser(File metadataDir) {
        this.metadataDir = metadataDir;
    }

    public CliNode buildTree() {
        CliNode root = CliNode.createNewRoot();
        File[] files = metadataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            logger.warn("CLI metadata directory " + metadataDir + " cannot be read");
            return root;
        }
        Arrays.sort(files);
        ObjectMapper mapper = new ObjectMapper();
        for (File file : files) {
            try {
                parse(root, mapper.readTree(file), file.getName());
            } catch (IOException | RuntimeException e) {
                logger.error("Unable to read CLI metadata file " + file, e);
            }
        }
        return root;
    }

    private void parse(CliNode root, JsonNode doc, String source) {
        for (JsonNode ns : doc.path("namespaces")) {
            CliNode node = namespace(root, ns.path("path").getTextValue(), source);
            if (node.getSource().startsWith(CliNode.AUTO_NODE)) {
                node.setSource(source);
            }
            if (ns.has("description")) {
                node.setDescription(ns.path("description").getTextValue());
            }
        }
        for (JsonNode cmd : doc.path("commands")) {
            CliNode parent = namespace(root, cmd.path("path").getTextValue(), CliNode.AUTO_NODE + source);
            CommandNode command = new CommandNode(cmd.path("name").getTextValue(),
                    cmd.path("description").getTextValue(), cmd.path("interface").getTextValue(),
                    cmd.path("method").getTextValue(), source);
            if (cmd.has("formatter")) {
                command.setFormatter(cmd.path("formatter").getTextValue());
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = cmd.path("fieldMap").getFields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                command.addFieldMapping(e.getKey(), e.getValue().getTextValue());
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = cmd.path("formatParameters").getFields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                command.addFormattingParam(e.getKey(), e.getValue().getTextValue());
            }
            for (JsonNode in : cmd.path("inputs")) {
                String shortName = in.path("shortName").getTextValue();
                command.addInputParameter(in.path("name").getTextValue(),
                        shortName == null || shortName.isEmpty() ? '\0' : shortName.charAt(0),
                        in.path("field").getTextValue(), in.path("description").getTextValue(),
                        in.has("type") ? in.path("type").getTextValue() : "basic");
            }
            if (parent.hasChild(command.getName())) {
                logger.error("Duplicate CLI node " + command.getPathString('.') + " in " + source);
            }
            parent.addChild(command);
        }
    }

    private static CliNode namespace(CliNode root, String path, String source) {
        CliNode curr = root;
        if (path == null || path.isEmpty()) {
            return curr;
        }
        for (String name : path.split("\\.")) {
            if (!curr.hasChild(name)) {
                curr.addChild(new CliNode(name, CliNode.CliNodeType.NAMESPACE, null, source));
            }
            curr = curr.getChild(name);
        }
        return curr;
    }
}
