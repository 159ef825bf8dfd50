/*
 * Stores each user's bookmarked queries in the bookmarked_queries table, keyed by owner id and
 * query id. Every operation scopes its rows by the owner UUID from the inherited getOwnerUuid, so
 * users only reach their own entries. Reads go through instantiateBookmarkedQuery, which maps
 * columns by position and resolves the owner through RBACUserDAO. Saving always assigns a new id,
 * and updating first confirms that the row exists.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.db.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BookmarkedQueryDAO extends UserContentDAO<BookmarkedQueryDO>
{
    private static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id");
    private static final CassandraDSL.Column QUERY_ID = new CassandraDSL.Column("query_id");
    private static final CassandraDSL.Column NAME = new CassandraDSL.Column("name");
    private static final CassandraDSL.Column CHART_QUERY = new CassandraDSL.Column("chart_query");
    private static final CassandraDSL.Column MESSAGE_QUERY = new CassandraDSL.Column("message_query");
    private static final CassandraDSL.Column INFO = new CassandraDSL.Column("info");
    private static final CassandraDSL.Column OPTIONS = new CassandraDSL.Column("options");


    /**
     * The order here is relied on twice: insert passes its values in this order, and
     * instantiateBookmarkedQuery reads indexes 0 to 6 in this order. Reordering the array breaks
     * both.
     */
    private static final CassandraDSL.Column[] ALL = { OWNER_ID, QUERY_ID, NAME, CHART_QUERY, MESSAGE_QUERY, INFO, OPTIONS };

    private static final CassandraDSL.Table BOOKMARKED_QUERY_TBL = new CassandraDSL.Table("bookmarked_queries", ALL);


    public void deleteBookmarkedQuery(User user, UUID id) throws CassandraException
    {
        delete.from(BOOKMARKED_QUERY_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).and(QUERY_ID.eq(id)).exec();
    }


    public void deleteBookmarkedQueries(User user) throws CassandraException
    {
        // This filters on owner only, so it removes every bookmarked query that user owns.
        delete.from(BOOKMARKED_QUERY_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).exec();
    }


    public BookmarkedQuery getBookmarkedQuery(User user, UUID id) throws CassandraException
    {
        Row row = select(ALL).from(BOOKMARKED_QUERY_TBL).where(OWNER_ID.eq(getOwnerUuid(user))).and(QUERY_ID.eq(id))
                .one();

        // When no row matches, one() yields null and this returns null; updateBookmarkedQuery
        // relies on that null to detect a missing entry.
        return instantiateBookmarkedQuery(row);
    }


    public List<BookmarkedQuery> getBookmarkedQueries(User nullableUser) throws CassandraException
    {
        List<BookmarkedQuery> queries = new ArrayList<>();

        ResultSet resultSet = select(ALL).from(BOOKMARKED_QUERY_TBL).where(OWNER_ID.eq(getOwnerUuid(nullableUser)))
                .exec();

        for (Row row : resultSet)
        {
            queries.add(instantiateBookmarkedQuery(row));
        }

        return queries;
    }


    public UUID saveBookmarkedQuery(BookmarkedQuery item) throws CassandraException
    {
        // Any id already on the item is overwritten, so each save creates a new row. The caller's
        // object is also mutated to carry the new id.
        item.setUuid(UUID.randomUUID());

        insert
            .into(BOOKMARKED_QUERY_TBL, ALL)
            .values(getOwnerUuid(item.getOwner()), item.getUuid(), item.getName(), item.getChartQuery(),
                    item.getMessageQuery(), item.getInfo(), item.getOptions())
            .exec();

        return item.getUuid();
    }


    public void updateBookmarkedQuery(BookmarkedQuery item) throws CassandraException
    {
        // A CQL UPDATE would otherwise create the row if it were absent, so this lookup is what
        // turns updating a missing query into an error. The check and the write are separate
        // requests.
        if (getBookmarkedQuery(item.getOwner(), item.getUuid()) == null)
        {
            throw new CassandraException("Updating a none-existing bookmarked query.");
        }

        // The owner and id are only used in the WHERE clause; they cannot be changed by an update.
        update(BOOKMARKED_QUERY_TBL).set(NAME.eq(item.getName())).set(CHART_QUERY.eq(item.getChartQuery()))
                .set(MESSAGE_QUERY.eq(item.getMessageQuery())).set(INFO.eq(item.getInfo()))
                .set(OPTIONS.eq(item.getOptions())).where(OWNER_ID.eq(getOwnerUuid(item.getOwner())))
                .and(QUERY_ID.eq(item.getUuid())).exec();
    }


    private BookmarkedQuery instantiateBookmarkedQuery(Row row) throws CassandraException
    {
        BookmarkedQuery query = null;

        if (row != null)
        {
            // A new RBACUserDAO and a user lookup are made for every row, so listing N queries
            // costs N extra reads.
            RBACUserDAO userDAO = new RBACUserDAO();
            // Index 0 is owner_id, which is turned back into a User; indexes 1 to 6 follow the
            // order of ALL.
            User user = User.fromRBACUser(userDAO.getUser(row.getUuid(0)));
            UUID queryID = row.getUuid(1);
            String name = row.getString(2);
            String chartQuery = row.getString(3);
            String messageQuery = row.getString(4);
            String info = row.getString(5);
            String options = row.getString(6);

            query = new BookmarkedQuery(queryID, name, chartQuery, messageQuery, info, options, user);
        }

        return query;
    }

}
