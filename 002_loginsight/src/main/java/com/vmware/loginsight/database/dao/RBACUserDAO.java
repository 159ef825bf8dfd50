/*
 * Stores and reads RBAC users in Cassandra and turns their rows into RBACUserDO objects. Most
 * reads list ids from the bucketed user_index table, or find an id in user_auth by type, name,
 * domain and upn, and then load the full row through getUser. The creation paths write the user,
 * index and auth rows together, then add the new names to a static list guarded by lock, and a
 * one-shot timer sends one combined alert after a five-minute delay. Local login checks PBKDF2
 * hashes, upgrades legacy salted SHA-2 hashes when they match, and tracks failed logins to lock
 * accounts. A session lookup rebuilds a User from hex-encoded serialized bytes, accepting only the
 * classes that isUserDataClass allows.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.utils.Bytes;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.Pbkdf2Exception;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserAuthHistory;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.enums.UserUsageReportingStatus;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.rbac.DuplicateUserException;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Adds user queries, creation, lookup and login checks to RBACDAO, whose query helpers (select,
 * executeRead, bindStatement, execute) it uses throughout.
 */
public class RBACUserDAO extends RBACDAO {
    private static final Logger logger = CustomLogger.getLogger(RBACUserDAO.class);

    /**
     * Reads a single object from the bytes. Every class the stream resolves, including field and
     * array component classes, is checked by isUserDataClass, and a rejected class stops the read
     * with InvalidClassException.
     */
    private Object deserializeUser(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ObjectInputStream stream = new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The class is resolved first so that the check works on a real Class object and
                // can unwrap arrays and detect primitives.
                Class<?> cls = super.resolveClass(desc);
                if (!isUserDataClass(cls)) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in user data");
                }
                return cls;
            }
        };
        return stream.readObject();
    }

    /**
     * Reduces array types to their innermost element type and accepts primitives. Other classes
     * are accepted only if their package is exactly java.lang or java.util, or if the full name
     * starts with the application's own prefix. For example, String[][] reduces to String, whose
     * package is java.lang, so it is accepted. java.util.concurrent.ConcurrentHashMap has the
     * package java.util.concurrent, which fails the exact-equality test and is rejected.
     */
    private static boolean isUserDataClass(Class<?> cls) {
        while (cls.isArray()) {
            cls = cls.getComponentType();
        }
        if (cls.isPrimitive()) {
            return true;
        }
        String name = cls.getName();
        int lastDot = name.lastIndexOf('.');
        // A class with no dot in its name gets an empty package here, so it matches neither
        // package and is rejected unless it carries the prefix.
        String pkg = lastDot < 0 ? "" : name.substring(0, lastDot);
        return pkg.equals("java.lang") || pkg.equals("java.util") || name.startsWith("com.vmware.loginsight.");
    }
    public RBACUserDAO() {
    }

    /**
     * The non-default constructors only pass directory providers, or another DAO, to RBACDAO.
     */
    public RBACUserDAO(List<DirectoryProvider> dps) {
        super(dps);
    }

    public RBACUserDAO(DirectoryProvider dp) {
        super(dp);
    }

    public RBACUserDAO(RBACDAO dao) {
        super(dao);
    }

    /**
     * Reads user_data for the session, hex-decodes it and deserializes it to a User, then maps
     * that User through convertUser with notification on. If several rows come back, the last one
     * wins. Any decode, class-filter or cast failure is logged and gives null rather than an
     * exception.
     */
    public RBACUser getUserByUiSession(String sessionId) throws CassandraException, RBACException {
        User user = null;

        ResultSet results = select(USER_DATA).from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
        try {
            for (Row cols : results) {
                String userDataHex = cols.getString(0);
                // Bytes.fromHexString returns a ByteBuffer, and its backing array is what gets
                // deserialized.
                Object obj = deserializeUser(Bytes.fromHexString(userDataHex).array());
                user = (User) obj;
            }
        } catch (Exception e) {
            user = null;
            logger.warn("Error while getting user by ui session", e);
        }
        if(user == null){
            return null;
        }
        // If the User has no uuid, convertUsers assigns one and creates a record, so a session can
        // produce a new user row here.
        return convertUser(user, true);
    }
    /**
     * Collects the distinct non-empty domains among users of the given auth type. It goes through
     * getAllUsers(), so internal users are left out.
     */
    public Set<String> getAllDomains(AuthenticationMethod type) throws CassandraException {
        Set<String> domains = new HashSet<String>();
        for (RBACUser usr : getAllUsers()) {
            if (!StringUtils.empty(usr.getDomain()) && usr.getType().equals(type)) {
                domains.add(usr.getDomain());
            }
        }
        return domains;
    }

    public List<RBACUser> getAllUsers() throws CassandraException {
        return getAllUsers(false);
    }

    /**
     * Runs in two phases. It first reads every id from user_index, then issues one select per id
     * and runs them through executeParallelAsync. Internal users are dropped unless showInternal
     * is true. Each kept user also needs one usage-reporting read, so n users cost about 2n + 1
     * queries.
     */
    public List<RBACUser> getAllUsers(boolean showInternal) throws CassandraException {
        List<Statement> statements = new LinkedList<Statement>();
        ResultSet results = select(USER_ID).from(USER_INDEX).exec();
        for (Row cols : results) {
            statements.add(bindStatement("select id, api_id, user_name, type, groups, capabilities, data_sets, "
                    + "domain, upn, email, internal, status from user where id = ?", cols.getUUID(0)));
        }
        List<RBACUser> users = new ArrayList<RBACUser>();

        // getUninterruptibly waits for all the per-id selects. Column 10 is internal and column 11
        // is status, in the order of the select list.
        for (Row cols : executeParallelAsync(statements).getUninterruptibly()) {
            if (!showInternal && cols.getBool(10)) {
                continue;
            }

            // This is read separately for each user. A missing row or a failed read gives PENDING,
            // not an error.
            int userUsageReportingStatus = getUserUsageReportingStatusFromTable(cols.getUUID(0));
                users.add(
                    new RBACUserDO(
                            this,
                            cols.getUUID(0), // UUID id,
                            cols.getString(1), // Object apiId,
                            cols.getString(2), // String userName,
                            cols.getInt(3), // AuthenticationType type,
                            cols.getSet(4, UUID.class), // Set<UUID> groupIds
                            cols.getSet(5, String.class), // Set<String> capabilities
                            cols.getSet(6, UUID.class), // Set<UUID> dataSetIds
                            cols.getString(7), // Object domain,
                            cols.getString(8), // Object upn,
                            cols.getString(9), // Object email,
                            cols.getBool(10), // Boolean isInternal
                            cols.getInt(11), // UserAuthStatus
                            userUsageReportingStatus // UserUsageReportingStatus
                    )
                );
        }

        return users;
    }

    /**
     * Counts user_index rows, so the total includes internal users such as the alert system user
     * written by createAlertSystemUser.
     */
    public long getNumberOfUsers() throws CassandraException {
        return select(count).from(USER_INDEX).count();
    }

    /**
     * Returns null when no user row has this id. The usage-reporting status comes from a second
     * table and falls back to PENDING.
     */
    public RBACUser getUser(UUID id) throws CassandraException {
        Row cols = executeRead("select id, api_id, user_name, type, groups, capabilities, data_sets, domain, upn, "
                + "email, internal, status from user " + "where id = ?", id).one();

        if (cols == null)
            return null;

        int userUsageReportingStatus = getUserUsageReportingStatusFromTable(id);
        String username = cols.getString(2);
        return new RBACUserDO(this, cols.getUUID(0), // UUID id,
                cols.getString(1), // Object apiId,
                username, // String userName,
                cols.getInt(3), // AuthenticationType type,
                cols.getSet(4, UUID.class), // Set<UUID> groupIds
                cols.getSet(5, String.class), // Set<String> capabilities
                cols.getSet(6, UUID.class), // Set<UUID> dataSetIds
                cols.getString(7), // Object domain,
                cols.getString(8), // Object upn,
                cols.getString(9), // Object email,
                cols.getBool(10),  // Boolean isInternal
                cols.getInt(11), // UserAuthStatus
                userUsageReportingStatus // User usage reporting status
        );
    }

    public RBACUser getUser(User user) throws CassandraException {
        return getUser(user.getUuid());
    }

    /**
     * Resolves an API id through api_user. With onlyApiKey true, no user row is read: the result
     * is a skeleton with the stored user id, API id and key, DEFAULT type, empty sets,
     * PENDING_PASSWORD_CHANGE status and PENDING usage. Otherwise the full user row is loaded and
     * the key attached, with the usage status fixed at PENDING instead of read. Null comes back if
     * either row is missing.
     */
    public RBACUser getApiUser(String apiId, boolean onlyApiKey) throws CassandraException {
        Row cols = executeRead("select user_id, api_key from api_user where api_id = ?", apiId).one();

        if (cols == null)
            return null;

        UUID userId = cols.getUUID(0);
        String apiKey = cols.getString(1);
        if (onlyApiKey)  {
            return new RBACUserDO(this, userId, apiId, null, AuthenticationMethod.DEFAULT.getValue(),
                    new TinySet<UUID>(), new TinySet<String>(), new TinySet<UUID>(), null, null, null, false,
                    apiKey, UserAuthStatus.PENDING_PASSWORD_CHANGE.getValue(),UserUsageReportingStatus.PENDING.getValue());
        }
        // The second read uses the user_id stored in api_user. An orphaned api_user entry
        // therefore yields null here.
        cols = executeRead("select id, api_id, user_name, type, groups, capabilities, data_sets, domain, upn, "
                + "email, internal, status from user where id = ?", userId).one();

        if (cols == null)
            return null;

        String username = cols.getString(2);
        return new RBACUserDO(this, cols.getUUID(0), // UUID id,
                cols.getString(1), // Object apiId,
                username, // String userName,
                cols.getInt(3), // AuthenticationType type,
                cols.getSet(4, UUID.class), // Set<UUID> groupIds
                cols.getSet(5, String.class), // Set<String> capabilities
                cols.getSet(6, UUID.class), // Set<UUID> dataSetIds
                cols.getString(7), // Object domain,
                cols.getString(8), // Object upn,
                cols.getString(9), // Object email,
                cols.getBool(10),  // Boolean isInternal
                apiKey,
                cols.getInt(11), // User auth status
                UserUsageReportingStatus.PENDING.getValue()
        );
    }

    /**
     * Fetches all ids in one query by binding the whole list to "in ?". Ids with no row are simply
     * absent, so the result can be shorter than the input. An empty input returns early with an
     * empty list and makes no query.
     */
    public List<RBACUser> getUsers(Collection<UUID> ids) throws CassandraException {
        if (ids.isEmpty())
            return new ArrayList<RBACUser>();

        ResultSet results = executeRead("select id, api_id, user_name, type, groups, capabilities, data_sets, domain, "
                + "upn, email, internal, status from user where id in ?", new ArrayList<UUID>(ids));

        List<RBACUser> users = new ArrayList<RBACUser>(ids.size());
        for (Row cols : results) {
            String username = cols.getString(2);
            int userUsageReportingStatus = getUserUsageReportingStatusFromTable(cols.getUUID(0));
            users.add(new RBACUserDO(this, cols.getUUID(0), // UUID id,
                    cols.getString(1), // Object apiId,
                    username, // String userName,
                    cols.getInt(3), // AuthenticationType type,
                    cols.getSet(4, UUID.class), // Set<UUID> groupIds
                    cols.getSet(5, String.class), // Set<String> capabilities
                    cols.getSet(6, UUID.class), // Set<UUID> dataSetIds
                    cols.getString(7), // Object domain,
                    cols.getString(8), // Object upn,
                    cols.getString(9), // Object email,
                    cols.getBool(10), // Boolean isInternal
                    cols.getInt(11), // User auth status
                    userUsageReportingStatus)
            );
        }

        return users;
    }

    /**
     * Builds the statements for every user first and runs them in a single execute call at the
     * end. A hashing failure for any user therefore throws RBACException before anything is
     * written. Each user gets a random API id, a user row, an index row and one or two user_auth
     * rows. The returned objects carry fresh auth history, and notification happens only when
     * doNotify is set.
     */
    public List<RBACUser> createUsers(Collection<User> users, boolean doNotify) throws CassandraException, RBACException {
        int n = users.size();
        List<RBACUser> newUsers = new ArrayList<>(n);
        List<Statement> statements = new ArrayList<>(n);
        for (User user : users) {
            String apiId = UUID.randomUUID().toString();
            int type = user.getAuthMethod().getValue();
            // DEFAULT users keep their own auth status. Every other method is stored as ACTIVE, so
            // for example a DEFAULT user in PENDING_PASSWORD_CHANGE keeps that status, while an AD
            // user is stored ACTIVE.
            int authStatus = user.getAuthMethod() == AuthenticationMethod.DEFAULT ?
                    user.getAuthStatus().getValue() : UserAuthStatus.ACTIVE.getValue();

            statements.add(bindStatement("insert into user (id, api_id, user_name, type, domain, upn, email, status) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?)", user.getUuid(), apiId, user.getUserName(), type,
                    user.getDomain(), user.getUpn(), user.getEmail(), authStatus));

            statements.add(insert.into(USER_INDEX, USER_ID).values(user.getUuid()).bind());
            try {
                // A VIDM user gets one auth row keyed by both name and upn, with no password,
                // which is the row that lookupVidmUser queries.
                if (user.getIsVIDMUser()) {
                    statements.add(bindStatement("insert into user_auth (user_name, type, domain, upn, id, password) "
                                    + "values (?, ?, ?, ?, ?, ?)", user.getUserName(), type, user.getDomain(), user.getUpn(),
                            user.getUuid(), null));
                } else {
                    // Other users get a name row with an empty upn. A PBKDF2 hash is stored only
                    // for DEFAULT users; others have a null password.
                    statements.add(bindStatement("insert into user_auth (user_name, type, domain, upn, id, password) "
                                    + "values (?, ?, ?, ?, ?, ?)", user.getUserName(), type, user.getDomain(), "",
                            user.getUuid(), user.getAuthMethod() == AuthenticationMethod.DEFAULT
                                    ? SecurityUtil.createPbkdf2Hash(user.getPassword()) : null));

                    // A second row with an empty name and the upn lets lookupAdUser find the same
                    // id by upn alone.
                    if (!StringUtils.empty(user.getUpn())) {
                        statements.add(bindStatement("insert into user_auth (user_name, type, domain, upn, id, password) "
                                        + "values (?, ?, ?, ?, ?, ?)", "", type, user.getDomain(), user.getUpn(), user.getUuid(),
                                null));
                    }
                }
            } catch (Pbkdf2Exception e) {
                throw new RBACException("Failed to save password", e);
            }
            // The initial history has zero failed logins, with the password-change and last-login
            // timestamps both set to now.
            long timeStamp = System.currentTimeMillis();
            RBACUserDO newUser = new RBACUserDO(this, user.getUuid(), apiId, user.getUserName(), type,
                    new TinySet<UUID>(), new TinySet<String>(), new TinySet<UUID>(), user.getDomain(), user.getUpn(),
                    user.getEmail(), false, authStatus, UserUsageReportingStatus.PENDING.getValue());
            newUser.setAuthHistory(new UserAuthHistory(user.getUuid(), 0, 0L, timeStamp, timeStamp));
            newUsers.add(newUser);
        }
        // Notification comes after the write, so a failed write queues no alert.
        execute(statements);

        if (doNotify) {
            addUserCreationNotification(newUsers);
        }
        return newUsers;
    }

    /**
     * Returns without writing if a local user with this name is already found. Otherwise it writes
     * the fixed AlertDAO.SHARED_USER_UUID user, marked internal, with a null API id, plus its
     * index row. No user_auth row is written here.
     */
    public void createAlertSystemUser(String userName, Set<RBACGroup> groups) throws CassandraException {
        RBACUser user = findLocalUser(userName);
        if (user != null) {
            return;
        }

        int type = AuthenticationMethod.DEFAULT.getValue();
        String domain = "";
        String upn = "";
        String email = "";

        Set<UUID> groupIds = new HashSet<UUID>(groups.size());
        for (RBACGroup group : groups) {
            groupIds.add(group.getId());
        }

        List<Statement> statements = new ArrayList<Statement>();
        statements.add(bindStatement(
                "insert into user (id, api_id, user_name, type, groups, domain, upn, email, internal) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", AlertDAO.SHARED_USER_UUID, null, userName, type, groupIds,
                domain, upn, email, true));

        statements.add(insert.into(USER_INDEX, USER_ID).values(AlertDAO.SHARED_USER_UUID).bind());

        execute(statements);
    }

    /**
     * Creates the built-in admin from User.ADMIN_USER with the given groups. The password is
     * hashed before any read, so a hashing failure aborts early with RBACException. An existing
     * local admin whose user row is still present raises DuplicateUserException.
     */
    public void createDefaultUser(Set<RBACGroup> groups) throws CassandraException, RBACException {
        String userName = User.ADMIN_USER.getUserName();
        int type = AuthenticationMethod.DEFAULT.getValue();
        String domain = "";
        String upn = "";
        String email = User.ADMIN_USER.getEmail();
        String password;

        try {
            password = SecurityUtil.createPbkdf2Hash(User.ADMIN_USER.getPassword());
        } catch (Pbkdf2Exception e) {
            throw new RBACException("Failed to save password", e);
        }

        RBACUser existingUser = findLocalUser(User.ADMIN_USER.getUserName());
        if (existingUser != null) {
            // The id from the auth-row lookup is checked against the user table once more before
            // the duplicate is refused.
            if (executeRead("select id from user where id = ?", existingUser.getId()).one() != null) {
                throw new DuplicateUserException("A matching user already exists.");
            }
        }

        Set<UUID> groupIds = new HashSet<UUID>(groups.size());
        for (RBACGroup group : groups) {
            groupIds.add(group.getId());
        }


        // The new id and API id come from this RBACUserDO constructor, and both are written into
        // the rows below.
        RBACUserDO user = new RBACUserDO(this, userName, type, domain, upn, email);

        List<Statement> statements = new ArrayList<Statement>();
        statements.add(bindStatement(
                "insert into user (id, api_id, user_name, type, groups, domain, upn, email) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?)", user.getId(), user.getApiId(), userName, type, groupIds,
                domain, upn, email));
        statements.add(insert.into(USER_INDEX, USER_ID).values(user.getId()).bind());
        statements.add(bindStatement("insert into user_auth (user_name, type, domain, upn, id, password) "
                + "values (?, ?, ?, ?, ?, ?)", userName, type, domain, upn, user.getId(), password));
        execute(statements);

        // The API key is generated only after the rows have been written.
        user.generateApiKey();
    }

    /**
     * Follows the same two-phase read as getAllUsers but selects no status column and reads no
     * usage table. Internal users are always skipped, the status is fixed at ACTIVE and the usage
     * status at PENDING. This saves one query per user compared with getAllUsers.
     */
    public List<RBACUser> getAllUsersNoStatus() throws CassandraException {
        List<Statement> statements = new LinkedList<Statement>();
        ResultSet results = select(USER_ID).from(USER_INDEX).exec();
        for (Row cols : results) {
            statements.add(bindStatement("select id, api_id, user_name, type, groups, capabilities, data_sets, "
                    + "domain, upn, email, internal from user where id = ?", cols.getUUID(0)));
        }
        List<RBACUser> users = new ArrayList<RBACUser>();

        for (Row cols : executeParallelAsync(statements).getUninterruptibly()) {
            if (cols.getBool(10)) {
                continue;
            }

            users.add(new RBACUserDO(this, cols.getUUID(0), // UUID id,
                            cols.getString(1), // Object apiId,
                            cols.getString(2), // String userName,
                            cols.getInt(3), // AuthenticationType type,
                            cols.getSet(4, UUID.class), // Set<UUID> groupIds
                            cols.getSet(5, String.class), // Set<String> capabilities
                            cols.getSet(6, UUID.class), // Set<UUID> dataSetIds
                            cols.getString(7), // Object domain,
                            cols.getString(8), // Object upn,
                            cols.getString(9), // Object email,
                            cols.getBool(10), // Boolean isInternal
                            UserAuthStatus.ACTIVE.getValue(), // User's auth status
                            UserUsageReportingStatus.PENDING.getValue()
                    )
            );

        }

        return users;
    }

    /**
     * Single-row read without the status column. The result always reports ACTIVE and PENDING
     * whatever is stored, and it is null when the id is missing.
     */
    public RBACUser getUserNoStatus(UUID id) throws CassandraException {
        Row cols = executeRead("select id, api_id, user_name, type, groups, capabilities, data_sets, domain, upn, "
                + "email, internal from user " + "where id = ?", id).one();

        if (cols == null)
            return null;
        String username = cols.getString(2);
        return new RBACUserDO(this, cols.getUUID(0), // UUID id,
                cols.getString(1), // Object apiId,
                username, // String userName,
                cols.getInt(3), // AuthenticationType type,
                cols.getSet(4, UUID.class), // Set<UUID> groupIds
                cols.getSet(5, String.class), // Set<String> capabilities
                cols.getSet(6, UUID.class), // Set<UUID> dataSetIds
                cols.getString(7), // Object domain,
                cols.getString(8), // Object upn,
                cols.getString(9), // Object email,
                cols.getBool(10), // Boolean isInternal
                UserAuthStatus.ACTIVE.getValue(), // status
                UserUsageReportingStatus.PENDING.getValue()
        );
    }

    /**
     * Creates a DEFAULT user with an empty domain and upn, then attaches a fresh history (no
     * failures, both timestamps now) to the returned object.
     */
    public RBACUser createLocalUser(String userName, Set<RBACGroup> groups, String email, String password, UserAuthStatus authStatus)
            throws CassandraException, RBACException {
        RBACUser user = createUser(userName, groups, AuthenticationMethod.DEFAULT, "", "", email, password, authStatus);
        long timeStamp = System.currentTimeMillis();
        user.setAuthHistory(new UserAuthHistory(user.getId(), 0, 0, timeStamp, timeStamp));
        return user;
    }

    /**
     * AD users start with no groups and no password, and their status is ACTIVE.
     */
    public RBACUser createAdUser(String userName, String domain, String upn, String email) throws CassandraException,
            RBACException {
        return createUser(userName, new TinySet<RBACGroup>(), AuthenticationMethod.ACTIVE_DIRECTORY, domain, upn,
                email, null, UserAuthStatus.ACTIVE);
    }

    public RBACUser createVidmUser(String userName, String domain, String upn, String email) throws CassandraException,
            RBACException {
        return createUser(userName, new TinySet<RBACGroup>(), AuthenticationMethod.VIDM, domain, upn, email, null,
                UserAuthStatus.ACTIVE);
    }

    /**
     * VIDB users are created with a null upn, so createUser writes only the name auth row for
     * them.
     */
    public RBACUser createVidbUser(String userName, String email, String domain) throws CassandraException, RBACException {
        return createUser(userName, new TinySet<RBACGroup>(), AuthenticationMethod.VIDB, domain, null, email, null,
                UserAuthStatus.ACTIVE);
    }

    /**
     * First looks for an existing user in the way that suits the type. DuplicateUserException is
     * thrown only when that user's row still exists in the user table. The method then writes the
     * user, index and auth rows, generates the API key, and always queues a creation notification.
     * The auth-row layout is the same as in createUsers: VIDM gets one combined row, others get a
     * name row plus an optional upn row.
     */
    protected RBACUser createUser(String userName, Set<RBACGroup> groups, AuthenticationMethod type, String domain,
                                  String upn, String email, String password, UserAuthStatus authStatus) throws CassandraException, RBACException {
        RBACUser user = null;
        switch (type) {
            case ACTIVE_DIRECTORY:
                user = lookupAdUser(domain, userName, upn);
                // The lookup uses the name as given, but the stored AD name is lower-cased, so
                // "JDoe" is saved as "jdoe".
                userName = userName.toLowerCase();
                break;
            case VIDM:
                user = lookupVidmUser(domain, userName, upn);
                break;
            case VIDB:
                user = lookupVIDBUser(userName);
                break;
            case DEFAULT:
                // DEFAULT continues into the default branch, which only breaks.
                user = findLocalUser(userName);
            default:
                break;
        }

        if (user != null) {
            if (executeRead("select id from user where id = ?", user.getId()).one() != null) {
                throw new DuplicateUserException("A matching user already exists.");
            }
        }

        Set<UUID> groupIds = new HashSet<UUID>(groups.size());
        for (RBACGroup group : groups) {
            groupIds.add(group.getId());
        }

        // The id and API id are generated by this constructor. The group fields are then set
        // directly on the object so it matches the row written below.
        final RBACUserDO finalUser = new RBACUserDO(this, userName, type.getValue(), domain, upn, email);
        finalUser.groupIds = groupIds;
        finalUser.groups = groups;

        List<Statement> statements = new ArrayList<Statement>();
        statements.add(bindStatement(
                "insert into user (id, api_id, user_name, type, groups, domain, upn, email, status) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", finalUser.getId(), finalUser.getApiId(),
                finalUser.getUserName(), type.getValue(), groupIds, domain, upn,
                email, authStatus.getValue()));
        statements.add(insert.into(USER_INDEX, USER_ID).values(finalUser.getId()).bind());

        try {
            if (type == AuthenticationMethod.VIDM) {
                statements.add(bindStatement("insert into user_auth (user_name, type, domain, upn, id, password) "
                                + "values (?, ?, ?, ?, ?, ?)", finalUser.getUserName(), type.getValue(),
                        finalUser.getDomain(), finalUser.getUpn(), finalUser.getId(), null));
            } else {
                statements.add(bindStatement("insert into user_auth (user_name, type, domain, upn, id, password) "
                        + "values (?, ?, ?, ?, ?, ?)", finalUser.getUserName(), type.getValue(), finalUser.getDomain(),
                        "", finalUser.getId(), type == AuthenticationMethod.DEFAULT ?
                                SecurityUtil.createPbkdf2Hash(password) : null));

                if (!StringUtils.empty(finalUser.getUpn())) {
                    statements.add(bindStatement("insert into user_auth (user_name, type, domain, upn, id, password) "
                                    + "values (?, ?, ?, ?, ?, ?)", "", type.getValue(), finalUser.getDomain(), finalUser.getUpn(),
                            finalUser.getId(), null));
                }
            }
        } catch (Pbkdf2Exception e) {
            throw new RBACException("Failed to save password", e);
        }

        execute(statements);

        finalUser.generateApiKey();

        // An anonymous list subclass that holds only finalUser is passed on, since the notifier
        // takes a list.
        addUserCreationNotification(new ArrayList<RBACUser>() {
            {
                add(finalUser);
            }
        });

        return finalUser;
    }

    /**
     * Under lock, appends each new name to the static newUsers list and schedules a timer only if
     * none is pending. When the timer fires, it sends one alert for every name gathered so far,
     * clears the list, resets the flag and cancels its own Timer thread. For example, users
     * created at minute 0 and minute 2 share one alert at minute 5, while a user created at minute
     * 6 starts a new timer.
     */
    private void addUserCreationNotification(List<RBACUser> users) {
        synchronized (lock) {
            for (RBACUser user : users) {
                String simpleUser = user.getUserName();
                logger.info("Adding user '" + simpleUser + "' to the list of newly created users");
                RBACUserDAO.newUsers.add(user.getUserName());
            }

            if(!isUserCreationAlertScheduled) {
                isUserCreationAlertScheduled = true;
                // A new Timer, with its own thread, is created for each batch. The cancel call in
                // run ends that thread after the single task has run.
                final Timer timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Taking the same lock keeps names added during sending out of a
                                // half-cleared list.
                                synchronized (lock) {
                                    logger.info("Invoked task to send notification for the following new users: " + newUsers);
                                    sendUserCreationNotification();
                                    newUsers.clear();
                                    isUserCreationAlertScheduled = false;
                                }
                                timer.cancel();
                            }
                        },
                        USER_CREATION_ALERT_DELAY
                );
            }
        }
    }

    /**
     * Runs only from the timer task, inside lock. The description is formatted with the singular
     * or plural word depending on how many names there are, followed by the names joined with
     * newlines. The alert is built from the notifier's current configuration with a value of 300
     * seconds.
     */
    private void sendUserCreationNotification() {
        logger.info("Sending notification for the following new users: " + newUsers);
        String alertId = I18nUtil.getMessage("com.vmware.loginsight.database.dao.RBACUserDAO.newUserCreation");
        String alertDesc = "com.vmware.loginsight.database.dao.RBACUserDAO.newUserCreationDescription";
        String message = String.format(I18nUtil.getMessage(alertDesc), ((newUsers.size() == 1) ?
                I18nUtil.getMessage("com.vmware.loginsight.database.dao.RBACUserDAO.newUser") :
                I18nUtil.getMessage("com.vmware.loginsight.database.dao.RBACUserDAO.newUsers")),
                StringUtils.join(newUsers, "\n"));
        SystemAlert systemAlert = SystemAlert.createFromConfiguration(
                AlertNotifier.getSharedInstance().currentConfigurations(),
                alertId,
                message, false,
                (int) TimeUnit.MINUTES.toSeconds(5));
        AlertNotifier.getSharedInstance().sendAlertNotification(systemAlert);
    }

    /**
     * Wraps one User in a set and picks the result by uuid. A null uuid gets assigned during
     * convertUsers, so the lookup still finds the new user.
     */
    public RBACUser convertUser(User user, boolean doNotify) throws CassandraException, RBACException {
        return convertUsers(new TinySet<User>(user), doNotify).get(user.getUuid());
    }

    /**
     * Users that already have a uuid are fetched in one getUsers call. Users without one get a
     * random uuid and are created through createUsers. A user whose uuid is set but has no row is
     * neither created nor put in the map. For example, given A (uuid present, row present), B
     * (uuid present, no row) and C (no uuid), the map holds A and a newly created C.
     */
    public Map<UUID, RBACUser> convertUsers(Collection<User> users, boolean doNotify) throws CassandraException, RBACException {
        List<UUID> userUuids = new ArrayList<UUID>(users.size());
        List<User> missingUsers = new ArrayList<User>();
        for (User user : users) {
            if (user.getUuid() != null) {
                userUuids.add(user.getUuid());
            }
        }
        Map<UUID, RBACUser> userMap = new HashMap<UUID, RBACUser>(users.size());
        for (RBACUser user : getUsers(userUuids)) {
            userMap.put(user.getId(), user);
        }

        for (User user : users) {
            boolean isHttp = false;
            if (user.getUuid() == null) {
                // Assigning the uuid changes the caller's User object as well.
                user.setUuid(UUID.randomUUID());
                isHttp = true;
            }
            if (!userMap.containsKey(user.getUuid()) && isHttp) {
                missingUsers.add(user);
            }
        }
        if (!missingUsers.isEmpty()) {
            for (RBACUser user : createUsers(missingUsers, doNotify)) {
                userMap.put(user.getId(), user);
            }
        }
        return userMap;
    }

    /**
     * Queries AD name rows with an empty upn, matching either the name as given or its lower-case
     * form. With one row, that row is used. With two or more, the row whose stored name is already
     * lower-case wins, so "JDoe" matching both "JDoe" and "jdoe" picks "jdoe". If no candidate is
     * lower-case, nothing is chosen and the upn row is tried next.
     */
    public RBACUser lookupAdUser(String domain, String username, String upn) throws CassandraException {
        Row cols = null;
        List<Row> colRes = executeRead("select id, user_name from user_auth where type = ? and user_name in (?, ?) "
                + "and domain = ? and upn = ?", AuthenticationMethod.ACTIVE_DIRECTORY.getValue(), username,
                username.toLowerCase(), domain, "").all();

        if (colRes.size() == 1) {
            cols = colRes.get(0);
        } else if (colRes.size() >= 2) {
            for (Row cols2 : colRes) {
                String userName = cols2.getString(1);
                if (userName.toLowerCase().equals(userName)) {
                    cols = cols2;
                    break;
                }
            }
        }

        // The upn rows written at creation have an empty user_name, which is why "" is bound here.
        if (cols == null && !StringUtils.empty(upn)) {
            cols = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
                    AuthenticationMethod.ACTIVE_DIRECTORY.getValue(), "", domain, upn).one();
        }

        if (cols == null) {
            return null;
        }

        return getUser(cols.getUUID(0));
    }

    /**
     * VIDB users are matched on name and type only.
     */
    public RBACUser lookupVIDBUser(String username) throws CassandraException {
        // ALLOW FILTERING is needed because the query leaves domain and upn open. If several rows
        // match, only the first is used.
        Row cols = executeRead("select id from user_auth where user_name = ? and type = ? ALLOW FILTERING", username,
                AuthenticationMethod.VIDB.getValue()).one();
        if (cols == null) {
            return null;
        }
        return getUser(cols.getUUID(0));
    }

    /**
     * Tries the exact name first, then the lower-case name only when the two differ. Domain and
     * upn must match exactly in both queries.
     */
    public RBACUser lookupVidmUser(String domain, String username, String upn) throws CassandraException {
        Row cols = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
                AuthenticationMethod.VIDM.getValue(), username, domain, upn).one();

        if (cols == null && !username.equals(username.toLowerCase())) {
            cols = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
                    AuthenticationMethod.VIDM.getValue(), username.toLowerCase(), domain, upn).one();
        }

        if (cols == null) {
            return null;
        }

        return getUser(cols.getUUID(0));
    }

    /**
     * A reset token is accepted for one day after its token_timestamp. A token stored 25 hours
     * earlier gives null. Cassandra errors also give null instead of propagating.
     */
    public RBACUser findPasswordResetUser(String token) {
        try {
            Row cols = executeRead("select user_id, token_timestamp from user_auth_history where reset_token = ?", token)
                                                                                                                .one();
            if (cols == null) {
                return null;
            }

            if (System.currentTimeMillis() - cols.getLong(1) > TimeUnit.DAYS.toMillis(1)) {
                return null;
            }

            return getUser(cols.getUUID(0));
        } catch (CassandraException e) {
            return null;
        }
    }

    /**
     * Local users have an auth row with an empty domain and upn; the id found there is loaded
     * through getUser.
     */
    public RBACUser findLocalUser(String userName) throws CassandraException {
        Row cols = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
                AuthenticationMethod.DEFAULT.getValue(), userName, "", "").one();

        if (cols == null) {
            return null;
        }

        return getUser(cols.getUUID(0));
    }

    /**
     * Records the login result by default.
     */
    public RBACUser authenticateLocalUser(String userName, String password) throws CassandraException, RBACException {
        return authenticateLocalUser(userName, password, true);
    }

    /**
     * With updateStatus false the login result is not recorded in the user's history.
     */
    public RBACUser authenticateLocalUser(String userName, String password, boolean updateStatus) throws CassandraException, RBACException {
        // When no auth row exists, a hash and a comparison are still performed, matching the work
        // of a real check, before null is returned.
        Row cols = executeRead("select id, password, salt from user_auth where type = ? and user_name = ? and domain "
                + "= ? and upn = ?", AuthenticationMethod.DEFAULT.getValue(), userName, "", "").one();
        if (cols == null) {
            try {
                String hash = SecurityUtil.createPbkdf2Hash(password);
                SecurityUtil.slowEquals(hash.getBytes(), hash.getBytes());
            } catch (Pbkdf2Exception e) {
                logger.warn("Error while simulating password validation", e);
            }

            return null;
        }

        // If the auth row exists but the user row does not, null is returned and no history is
        // updated.
        RBACUser user = getUser(cols.getUUID(0));
        if (user == null) {
            return null;
        }

        try {
            // A Pbkdf2Exception from validation sends the flow to the legacy salted SHA-2
            // comparison below.
            if (!SecurityUtil.validatePasswordWithPbkdf2Hash(password, cols.getString(1))) {
                if (updateStatus) setUserLoginResult(user, false);
                return null;
            }
        } catch (Pbkdf2Exception e) {
            // legacy password hash
            if (!SecurityUtil.slowEquals(legacyHashPassword(password, cols.getString(2)).getBytes(),
                    cols.getString(1).getBytes())) {
                if (updateStatus) setUserLoginResult(user, false);
                return null;
            }
            // update password hash
            try {
                // The new PBKDF2 hash is written only if the stored value still equals the legacy
                // hash that was just read. If another writer changed it first, wasApplied is false
                // and the login ends with RBACException.
                ResultSet results = executeWrite(
                        "update user_auth set password = ? where type = ? and user_name = ? and domain = ? and upn = "
                                + "? if " + "password = ?", SecurityUtil.createPbkdf2Hash(password),
                        AuthenticationMethod.DEFAULT.getValue(), userName, "", "", cols.getString(1));
                if (!results.wasApplied()) {
                    throw new RBACException("Failed to update password hash due to conflict");
                }

            } catch (Pbkdf2Exception pbkException) {
                throw new RBACException("Failed to update password hash", pbkException);
            }
        }

        // A locked user who gives the correct password is still returned but gets no success
        // record, so the caller must check the auth status.
        if (!user.getAuthStatus().isLocked()) {
            if (updateStatus) setUserLoginResult(user, true);
        }

        return user;
    }

    /**
     * Updates only the in-memory history and status through the RBACUser setters. On success, the
     * failure count resets and the login time is recorded, while the password-change time is kept.
     * On failure within 15 minutes of the window start, the count rises, and the third such
     * failure sets LOCKED_LOGIN_FAIL. A failure after that starts a new window with a count of 1.
     * For example, failures at minutes 0, 5 and 10 lock the user, while failures at minutes 0, 5
     * and 16 reset the count to 1 at minute 16.
     */
    private void setUserLoginResult(RBACUser rbacUser, boolean success) throws RBACException {
        long timestamp = System.currentTimeMillis();
        UserAuthHistory history = rbacUser.getAuthHistory();
        if (success) {
            history =
                    new UserAuthHistory(history.getUserId(), 0, 0, history.getLastPasswordChangeTimestamp(), timestamp);
            rbacUser.setAuthHistory(history);
        } else {
            if (timestamp - history.getLastUnsuccessfulLoginTimestamp() < LOGIN_FAIL_DURATION_TO_LOCK) {
                history.setNumUnsuccessfulLogins((history.getNumUnsuccessfulLogins() + 1));
                if (history.getNumUnsuccessfulLogins() >= NUM_LOGIN_FAILS_TO_LOCK) {
                    rbacUser.setAuthStatus(UserAuthStatus.LOCKED_LOGIN_FAIL);
                    logger.info("User '" + rbacUser.getUserName() +
                            "' is locked after 3 unsuccessful authentications");
                }
            } else {
                // The window start moves only here, so it is measured from the first failure of a
                // window, not the latest one.
                history.setLastUnsuccessfulLoginTimestamp(timestamp);
                history.setNumUnsuccessfulLogins(1);
            }
            rbacUser.setAuthHistory(history);
        }
    }

    /**
     * Returns PENDING when the config row is missing or when any exception occurs during the read.
     */
    private int getUserUsageReportingStatusFromTable(final UUID id){
        int userUsageReportingStatus = UserUsageReportingStatus.PENDING.getValue();
        try{
            Row row = executeRead("select status from user_usage_reporting_config where user_id = ?", id).one();
            if (row != null){
                userUsageReportingStatus = row.getInt(0);
            }
        }catch(Exception ex){
            RBACUserDAO.logger.info("Failed to get user usage reporting status. Falling back to PENDING");
        }
        return userUsageReportingStatus;
    }

    /**
     * Hashes the password followed by the salt, which is the form of older stored hashes.
     */
    protected static String legacyHashPassword(String password, String salt) {
        return SecurityUtil.getSHA2(password + salt);
    }

    /**
     * Migrates the directory-group ids of every non-internal user to lower case. Each user's row
     * is read one at a time, and users without a row are skipped. The full new set is written even
     * when nothing changed, and all the updates run in a single execute call at the end.
     */
    public void toLowerUserDirectoryGroups() throws CassandraException {
        List<RBACUser> users = getAllUsersNoStatus();
        List<Statement> batch = new ArrayList<Statement>();
        for (RBACUser user : users) {
            Row row = select(ID, CACHED, DIRECTORY_GROUPS).from(USER_DIRECTORY_GROUP_TABLE).where(ID.eq(user.getId())).one();
            if(row == null){
                // USER_DIRECTORY_GROUP_TABLE has no row assigned to this user.
                continue;
            }
            Set<String> directoryGroups = row.getSet("directory_groups", String.class);
            if(directoryGroups == null) {
                directoryGroups = new TinySet<String>();
            }

            UUID id = row.getUUID("id");
            BoundStatement update = null;

            HashSet<String> toAdd = new HashSet<String>();
            HashSet<String> toRemove = new HashSet<String>();
            for(String dgId : directoryGroups) {
                // Only ids containing upper-case letters go into toRemove, so removing after
                // adding cannot drop a lower-cased form that was just added.
                if(RBACADGroupDAO.hasUpperId(dgId)) {
                    // directory group id has upper case characters, so it is replaced by its lower case form
                    toAdd.add(RBACADGroupDAO.toLower(dgId));
                    toRemove.add(dgId);
                }
            }
            // Adding a lower-cased id that is already present just merges into the set. For
            // example, {"AB", "ab"} becomes {"ab"}.
            Set<String> newDirectoryGroups = new TinySet<String>();
            newDirectoryGroups.addAll(directoryGroups);
            newDirectoryGroups.addAll(toAdd);
            newDirectoryGroups.removeAll(toRemove);

            logger.info(String.format("Migrating directory_group referencing table [ %s ] from set [ %s ], removing [ %s ], adding [ %s ]",
                    USER_DIRECTORY_GROUP_TABLE.getName(),
                    directoryGroups,
                    toRemove,
                    toAdd));

            update = update(USER_DIRECTORY_GROUP_TABLE)
                    .set(DIRECTORY_GROUPS.eq(newDirectoryGroups))
                    .where(ID.eq(id))
                    .bind();

            batch.add(update);
        }
        execute(batch);
    }
    /**
     * user_index spreads user ids over 20 bucket partitions, and every full user scan starts from
     * this table.
     */
    private static final int BUCKET_COUNT = 20;
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
    public static final CassandraDSL.Column USER_ID = new CassandraDSL.Column("user_id", DataType.uuid());
    public static final CassandraDSL.Table USER_INDEX = new CassandraDSL.Table("user_index", BUCKET, BUCKET_COUNT, USER_ID);

    public static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());
    public static final CassandraDSL.Column DIRECTORY_GROUPS = new CassandraDSL.Column("directory_groups");
    public static final CassandraDSL.Column CACHED = new CassandraDSL.Column("cached");
    /**
     * Maps a user id to a cached value and a set of directory-group ids, which are read by name in
     * toLowerUserDirectoryGroups.
     */
    public static final CassandraDSL.Table USER_DIRECTORY_GROUP_TABLE = new CassandraDSL.Table("user_directory_groups", ID, CACHED, DIRECTORY_GROUPS);
    public static final CassandraDSL.Column SESSION_ID = new CassandraDSL.Column("session_id");
    public static final CassandraDSL.Column USER_DATA = new CassandraDSL.Column("user_data");
    public static final CassandraDSL.Column SESSION_DATA = new CassandraDSL.Column("session_data");
    /**
     * The session table that getUserByUiSession reads hex-encoded user_data from, keyed by
     * session_id.
     */
    public static final CassandraDSL.Table TOMCAT_SESSION_TBL = new CassandraDSL.Table("tomcat_sessions", SESSION_ID, SESSION_DATA, USER_DATA);

    /**
     * A user is locked after three failed logins within a 15-minute window starting at the first
     * failure.
     */
    private static final int NUM_LOGIN_FAILS_TO_LOCK = 3;
    private static final long LOGIN_FAIL_DURATION_TO_LOCK = TimeUnit.MINUTES.toMillis(15);

    /**
     * 5 × 60 × 1000 = 300000 ms, the wait between the first queued name and the alert.
     */
    private static final int USER_CREATION_ALERT_DELAY = 5 * 60 * 1000;  // delay in ms @5 mins
    /**
     * These fields are static, so every RBACUserDAO instance in the JVM shares one pending list
     * and one scheduled flag. All of them are read and written only inside lock.
     */
    private static final List<String> newUsers = new ArrayList<>();
    private static boolean isUserCreationAlertScheduled = false;
    private static final Object lock = new Object();
}
