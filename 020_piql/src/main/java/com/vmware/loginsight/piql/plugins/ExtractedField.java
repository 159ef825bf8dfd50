/*
 * Plugin that finds an extracted field by internal name among every user's definitions plus those
 * fetched with no user. It turns the definition into a query FROM clause and parses a one-item
 * query to return that clause's message item.
 */
package com.vmware.loginsight.piql.plugins;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.piql.PiqlBuilderCommon;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.piql.MessageItemExpr;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin that expands the internal name of an extracted field into a PIQL message item.
 */
public class ExtractedField {

    /**
     * @param internalName internal field name of extracted field to be expanded in PIQL.
     * @return MessageItemExpr for PIQL.
     */
    public MessageItemExpr expand(String internalName) throws Exception {
        List<com.vmware.loginsight.commons.contentpack.ExtractedField> extractedFields = getExtractedFields();
        // If several collected definitions share the internal name, findAny may return any one of
        // them.
        com.vmware.loginsight.commons.contentpack.ExtractedField extractedField = extractedFields.stream()
                .filter(x -> x.getInternalName().equals(internalName))
                .findAny()
                .orElse(null);
        if (extractedField == null) {
            throw new IllegalArgumentException(String.format("There is no extracted field named '%s' to expand", internalName));
        }
        PiqlBuilderCommon builder = new PiqlBuilderCommon();
        String fromClause = builder.extractedFieldToPiql(extractedField, true);
        if (fromClause.isEmpty()) {
            throw new IllegalArgumentException("No expansion. There is no definition under the field.");
        }
        // The item is parsed inside a minimal query so the query parser builds the message item;
        // the item0 alias serves only that query.
        String piql = "Select item0 from " + fromClause + " as item0";
        MessageItemExpr messageItem = PIQLParser.parse(piql).fromClause.messages.get(0);
        // Clearing the name drops the item0 alias the wrapping query gave the item.
        messageItem.setName(null);
        return messageItem;
    }

    /**
     * Runs the lookup once per user and once with a null user, appending every result, so the list
     * may hold the same field more than once.
     */
    private List<com.vmware.loginsight.commons.contentpack.ExtractedField> getExtractedFields() throws CassandraException {
        List<com.vmware.loginsight.commons.contentpack.ExtractedField> regexFieldConstraints = new ArrayList<>();
        ExtractedFieldDAO dao = new ExtractedFieldDAO();
        List<RBACUser> users = new RBACUserDAO().getAllUsers();
        for (RBACUser rbacUser : users) {
            User user = User.fromRBACUser(rbacUser);
            regexFieldConstraints.addAll(dao.getExtractedFieldsWithoutRefresh(user, true));
        }
        regexFieldConstraints.addAll(dao.getExtractedFieldsWithoutRefresh(null, true));
        return regexFieldConstraints;
    }
}
