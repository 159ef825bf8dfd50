/*
 * Stores bookmarked queries in the bookmarked_queries table using the delete, insert, select and
 * update builders from UserContentDAO. Every statement is scoped by the owner UUID from
 * getOwnerUuid, so bookmarks are read, changed or deleted either all together for one owner or by
 * query id within that owner. Rows map back to BookmarkedQuery by column position in ALL, and each
 * mapped row also loads its owner through RBACUserDAO.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.db.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BookmarkedQueryDAO extends UserContentDAO<BookmarkedQueryDO> {
    private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id");

    private static final CassandraDSL.Column QUERY_ID = new CassandraDSL.Column("query_id");

    private static final CassandraDSL.Column NAME = new CassandraDSL.Column("name");

    private static final CassandraDSL.Column CHART_QUERY = new CassandraDSL.Column("chart_query");

    private static final CassandraDSL.Column MESSAGE_QUERY = new CassandraDSL.Column("message_query");

    private static final CassandraDSL.Column INFO = new CassandraDSL.Column("info");

    private static final CassandraDSL.Column OPTIONS = new CassandraDSL.Column("options");

    /**
     * This order fixes both the value order in saveBookmarkedQuery and the indexes
     * instantiateBookmarkedQuery reads, so reordering it means updating both.
     */
    private static final CassandraDSL.Column[] ALL = {OWNER_ID, QUERY_ID, NAME, CHART_QUERY, MESSAGE_QUERY, INFO, OPTIONS};

    private static final CassandraDSL.Table BOOKMARKED_QUERY_TBL = new CassandraDSL.Table("bookmarked_queries", ALL);

    public BookmarkedQueryDAO() {}

    public void deleteBookmarkedQuery(User user, UUID id) throws CassandraException {
        delete
            .from(BOOKMARKED_QUERY_TBL)
            .where(OWNER_ID.eq(getOwnerUuid(user)))
            .and(QUERY_ID.eq(id))
            .exec();
    }

    public void deleteBookmarkedQueries(User user) throws CassandraException {
        delete
            .from(BOOKMARKED_QUERY_TBL)
            .where(OWNER_ID.eq(getOwnerUuid(user)))
            .exec();
    }

    public BookmarkedQuery getBookmarkedQuery(User user, UUID id) throws CassandraException {
        Row row = select(ALL).from(BOOKMARKED_QUERY_TBL)
                .where(OWNER_ID.eq(getOwnerUuid(user)))
                .and(QUERY_ID.eq(id))
                .one();
        return instantiateBookmarkedQuery(row);
    }

    public List<BookmarkedQuery> getBookmarkedQueries(User nullableUser) throws CassandraException {
        List<BookmarkedQuery> queries = new ArrayList<BookmarkedQuery>();

        ResultSet resultSet = select(ALL)
            .from(BOOKMARKED_QUERY_TBL)
            .where(OWNER_ID.eq(getOwnerUuid(nullableUser)))
            .exec();

        for (Row row : resultSet) {
            queries.add(instantiateBookmarkedQuery(row));
        }
        return queries;
    }

    public UUID saveBookmarkedQuery(BookmarkedQuery item) throws CassandraException {
        // A new random UUID is assigned on every save, replacing any id the item held, so saving
        // the same item twice stores it under two ids. The id is written back to the item as well
        // as returned.
        item.setUuid(UUID.randomUUID());
        insert
            .into(BOOKMARKED_QUERY_TBL, ALL)
            .values(getOwnerUuid(item.getOwner()),
                    item.getUuid(),
                    item.getName(),
                    item.getChartQuery(),
                    item.getMessageQuery(),
                    item.getInfo(),
                    item.getOptions())
            .exec();
        return item.getUuid();
    }

    public void updateBookmarkedQuery(BookmarkedQuery item) throws CassandraException {
        // Reads first so that an owner and id pair with no stored row raises CassandraException
        // instead of going on to the update.
        BookmarkedQuery existing = getBookmarkedQuery(item.getOwner(), item.getUuid());
        if (existing == null) {
            throw new CassandraException("Updating a none-existing bookmarked query.");
        }
        update(BOOKMARKED_QUERY_TBL)
            .set(NAME.eq(item.getName()))
            .set(CHART_QUERY.eq(item.getChartQuery()))
            .set(MESSAGE_QUERY.eq(item.getMessageQuery()))
            .set(INFO.eq(item.getInfo()))
            .set(OPTIONS.eq(item.getOptions()))
            .where(OWNER_ID.eq(getOwnerUuid(item.getOwner())))
            .and(QUERY_ID.eq(item.getUuid()))
            .exec();
    }

    /**
     * A null row yields null, which updateBookmarkedQuery treats as not found. Each call creates
     * an RBACUserDAO and makes one user lookup, so listing n bookmarks costs n extra user reads.
     */
    private BookmarkedQuery instantiateBookmarkedQuery(Row row) throws CassandraException {
        BookmarkedQuery bookmarkedQuery = null;
        if (row != null) {
            RBACUserDAO userDAO = new RBACUserDAO();
            User user = User.fromRBACUser(userDAO.getUser(row.getUUID(0)));
            UUID queryID = row.getUUID(1);
            String name = row.getString(2);
            String chartQuery = row.getString(3);
            String messageQuery = row.getString(4);
            String info = row.getString(5);
            String options = row.getString(6);
            bookmarkedQuery = new BookmarkedQuery(queryID, name, chartQuery, messageQuery, info, options, user);
        }
        return bookmarkedQuery;
    }
}
