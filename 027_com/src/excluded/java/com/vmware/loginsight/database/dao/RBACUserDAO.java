/*
 * Stores, looks up and authenticates RBAC users in Cassandra. Each user is a row in the user
 * table, an id in the bucketed USER_INDEX that full listings and counts read from, and one or more
 * user_auth rows, keyed by type, name, domain and UPN, that the lookup and login methods search.
 * The create methods check for a matching user, write all rows in one execute call and add new
 * names to a shared, lock-guarded list that a timer sends as one combined alert. Login checks
 * PBKDF2 hashes, upgrades legacy hashes and counts failures toward a lock. Other methods resolve
 * web-session users and lowercase stored directory group ids.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.data.ByteUtils;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.internal.core.cql.ResultSets;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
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
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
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

public class RBACUserDAO extends RBACDAO {

	private final static Logger logger = CustomLogger.getLogger(RBACUserDAO.class);
	private final static int BUCKET_COUNT = 20;

	private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataTypes.INT);
	public static final CassandraDSL.Column USER_ID = new CassandraDSL.Column("user_id", DataTypes.UUID);
	/**
	 * USER_INDEX is built with BUCKET_COUNT buckets. getAllUsers, getAllUsersNoStatus and
	 * getNumberOfUsers get every user id through this index instead of scanning the user table.
	 */
	public static final CassandraDSL.Table USER_INDEX = new CassandraDSL.Table("user_index", BUCKET, BUCKET_COUNT, USER_ID);
	public static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataTypes.UUID);
	public static final CassandraDSL.Column DIRECTORY_GROUPS = new CassandraDSL.Column("directory_groups");
	public static final CassandraDSL.Column CACHED = new CassandraDSL.Column("cached");
	/**
	 * Keyed by user id. Here only toLowerUserDirectoryGroups uses this table: it reads the
	 * directory_groups set and writes it back.
	 */
	public final static CassandraDSL.Table USER_DIRECTORY_GROUP_TABLE = new CassandraDSL.Table("user_directory_groups", ID, CACHED, DIRECTORY_GROUPS);

	public static final CassandraDSL.Column SESSION_ID = new CassandraDSL.Column("session_id");
	public static final CassandraDSL.Column USER_DATA = new CassandraDSL.Column("user_data");
	public static final CassandraDSL.Column SESSION_DATA = new CassandraDSL.Column("session_data");
	/**
	 * getUserByUiSession reads only the user_data column, which holds a Java-serialized User as
	 * hex text.
	 */
	public static final CassandraDSL.Table TOMCAT_SESSION_TBL = new CassandraDSL.Table("tomcat_sessions", SESSION_ID, SESSION_DATA, USER_DATA);

	/**
	 * Works with LOGIN_FAIL_DURATION_TO_LOCK (15 minutes, 900,000 ms): three failed logins within
	 * the window that starts at the first failure lock the account. See setUserLoginResult.
	 */
	private static final int NUM_LOGIN_FAILS_TO_LOCK = 3;
	private static final long LOGIN_FAIL_DURATION_TO_LOCK = TimeUnit.MINUTES.toMillis(15);

	private static final int USER_CREATION_ALERT_DELAY = 300000; // 5 minutes in milliseconds
	/**
	 * Names of users created since the pending alert was scheduled. The list is static, so all
	 * instances of this DAO feed one shared alert, and every read or change of it happens under
	 * lock.
	 */
	private static final List<String> newUsers = new ArrayList<String>();
	/**
	 * Set to true when a creation alert is scheduled and cleared after its timer task has sent it.
	 * Creations in between only append to newUsers.
	 */
	private static boolean isUserCreationAlertScheduled = false;
	private static final Object lock = new Object();

	/**
	 * Deserialization filter that accepts classes from the java packages and from this program's
	 * own package tree. The trailing !* pattern rejects every other class.
	 */
	private static final ObjectInputFilter USER_DATA_FILTER =
			ObjectInputFilter.Config.createFilter("java.**;com.vmware.loginsight.**;!*");

	/**
	 * The filter has to be set before readObject so that it covers every class in the stream.
	 * Stream errors and rejected classes propagate to the caller.
	 */
	private Object deserializeUser(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		ObjectInputStream objectStream = new ObjectInputStream(byteStream);
		objectStream.setObjectInputFilter(USER_DATA_FILTER);
		return objectStream.readObject();
	}

	public RBACUserDAO() {
	}

	public RBACUserDAO(List<DirectoryProvider> directoryProviders) {
		super(directoryProviders);
	}

	public RBACUserDAO(DirectoryProvider directoryProvider) {
		super(directoryProvider);
	}

	public RBACUserDAO(RBACDAO rbacDAO) {
		super(rbacDAO);
	}

	public RBACUser getUserByUiSession(String sessionId) throws CassandraException, RBACException {

		User user = null;
		// Session rows store user_data as hex text, which is turned back into bytes, deserialized
		// and cast to User. If several rows come back, the last one wins.
		ResultSet resultSet = select(USER_DATA).from(TOMCAT_SESSION_TBL).where(SESSION_ID.eq(sessionId)).exec();
		try {
			for (Row row : resultSet) {
				Object deserialized = deserializeUser(ByteUtils.fromHexString(row.getString(0)).array());
				user = (User) deserialized;
			}
		} catch (Exception e) {
			user = null;
			logger.warn("Error while getting user by ui session", e);
		}

		if (user == null) {
			return null;
		}
		// convertUser with addToDb true creates a database user when the session's User has no
		// UUID yet. A UUID that matches no stored user yields null.
		return convertUser(user, true);
	}

	public Set<String> getAllDomains(AuthenticationMethod authenticationMethod) throws CassandraException {
		// Goes through getAllUsers(), so internal users never count. Blank domains are skipped,
		// and the set removes duplicates.
		Set<String> domains = new HashSet<>();
		for (RBACUser user : getAllUsers()) {
			if (!StringUtils.empty(user.getDomain()) && user.getType().equals(authenticationMethod)) {
				domains.add(user.getDomain());
			}
		}
		return domains;
	}

	public List<RBACUser> getAllUsers() throws CassandraException {
		return getAllUsers(false);
	}

	public List<RBACUser> getAllUsers(boolean includeInternal) throws CassandraException {
		// Runs in two passes. The index yields every user id, then one select per id is bound and
		// all of them run in parallel. The combined rows are read back through a single result
		// set.
		List<Statement> statements = new LinkedList<>();
		for (Row row : select(USER_ID).from(USER_INDEX).exec()) {
			statements.add(
					bindStatement("select " + "id, " + "api_id, " + "user_name, " + "type, " + "groups, " + "capabilities, "
							+ "data_sets, " + "domain, " + "upn, " + "email, " + "internal, " + "status " + "from user "
							+ "where id = ?", row.getUuid(0)));
		}
		List<RBACUser> users = new ArrayList<>();

		AsyncResultSet resultSet = (AsyncResultSet) CompletableFutures.getUninterruptibly(executeParallelAsync(statements));
		for (Row row : ResultSets.newInstance(resultSet)) {
			// Column 10 is internal, so with includeInternal false internal rows such as the
			// shared alert user are dropped. Column positions follow the select list, so adding a
			// column means shifting these indexes.
			if (!includeInternal && row.getBoolean(10)) {
				continue;
			}
			users.add(new RBACUserDO(this, row.getUuid(0), row.getString(1), row.getString(2), row.getInt(3), row
					.getSet(4, UUID.class), row.getSet(5, String.class), row.getSet(6, UUID.class), row.getString(7),
					row.getString(8), row.getString(9), row.getBool(10), row.getInt(11)));
		}
		return users;
	}

	public long getNumberOfUsers() throws CassandraException {
		// Counts index rows, so internal users written to the index are counted too, unlike in
		// getAllUsers().
		return select(count).from(USER_INDEX).count();
	}

	public RBACUser getUser(UUID uuid) throws CassandraException {
		// Column positions 0 to 11 follow the select list and feed the RBACUserDO constructor in
		// the same order. Status (11) is the stored auth status. If no row is found there is no
		// such user, and the method returns null.
		ResultSet resultSet = executeRead("select "
				+ "id, "
				+ "api_id, "
				+ "user_name, "
				+ "type, "
				+ "groups, "
				+ "capabilities, "
				+ "data_sets, "
				+ "domain, "
				+ "upn, "
				+ "email, "
				+ "internal, "
				+ "status "
				+ "from user where id = ?",
				uuid);
		Row row = resultSet.one();
		if (row == null) {
			return null;
		}
		String username = row.getString(2);
		return new RBACUserDO(this, row.getUuid(0), row.getString(1), username, row.getInt(3), row.getSet(4,
				UUID.class), row.getSet(5, String.class), row.getSet(6, UUID.class), row.getString(7), row
						.getString(8), row.getString(9), row
								.getBoolean(10), row.getInt(11));
	}

	public RBACUser getUser(User user) throws CassandraException {
		return getUser(user.getUuid());
	}

	public RBACUser getApiUser(String apiId, boolean apiKeyOnly) throws CassandraException {
		// The first step maps the API id to a user id and key through api_user.
		ResultSet resultSet = executeRead("select user_id, api_key from api_user where api_id = ?", apiId);
		Row row = resultSet.one();
		if (row == null) {
			return null;
		}
		UUID userId = row.getUuid(0);
		String apiKey = row.getString(1);

		// With apiKeyOnly, the second read is skipped. The method returns a minimal user with the
		// API id, the key and empty sets, but no name, domain or email.
		if (apiKeyOnly) {
			return new RBACUserDO(this, userId, apiId, null, AuthenticationMethod.DEFAULT.getValue(), new TinySet<UUID>(), new TinySet<String>(),
                    new TinySet<UUID>(), null, null, null, false, apiKey,
                    UserAuthStatus.PENDING_PASSWORD_CHANGE.getValue());
		}

		// The full user row is then read by id, and the key from api_user is attached to it. A
		// mapping whose user row is gone yields null.
		resultSet = executeRead("select "
				+ "id, "
				+ "api_id, "
				+ "user_name, "
				+ "type, "
				+ "groups, "
				+ "capabilities, "
				+ "data_sets, "
				+ "domain, "
				+ "upn, "
				+ "email, "
				+ "internal, "
				+ "status "
				+ "from user where id = ?",
				userId);
		row = resultSet.one();
		if (row == null) {
			return null;
		}
		String username = row.getString(2);
		return new RBACUserDO(this, row.getUuid(0), row.getString(1), username, row.getInt(3), row.getSet(4,
				UUID.class), row.getSet(5, String.class), row.getSet(6, UUID.class), row.getString(7), row
						.getString(8), row.getString(9), row
								.getBoolean(10), apiKey, row.getInt(11));
	}

	public List<RBACUser> getUsers(Collection<UUID> userIds) throws CassandraException {
		// An empty id list returns at once, without issuing the IN query.
		if (userIds.isEmpty()) {
			return new ArrayList<>();
		}
		ResultSet resultSet = executeRead("select "
				+ "id, "
				+ "api_id, "
				+ "user_name, "
				+ "type, "
				+ "groups, "
				+ "capabilities, "
				+ "data_sets, "
				+ "domain, "
				+ "upn, "
				+ "email, "
				+ "internal, "
				+ "status "
				+ "from user where id in ?",
				new ArrayList<>(userIds));
		// Rows come back only for ids that exist, so the list can be shorter than userIds.
		List<RBACUser> users = new ArrayList<>(userIds.size());
		for (Row row : resultSet) {
			String username = row.getString(2);
			users.add(new RBACUserDO(this, row.getUuid(0), row.getString(1), username, row.getInt(3), row.getSet(4,
					UUID.class), row.getSet(5, String.class), row.getSet(6, UUID.class), row.getString(7), row
							.getString(8), row.getString(9), row.getBoolean(10), row.getInt(11)));
		}
		return users;
	}

	/**
	 * Stores the given users and their authentication entries.
	 *
	 * @param users
	 * @param notify
	 * @return
	 * @throws CassandraException
	 * @throws RBACException
	 */
	public List<RBACUser> createUsers(Collection<User> users, boolean notify) throws CassandraException, RBACException {
		// Statements for all users are collected first and written by one execute call after the
		// loop. If hashing fails for any user, the RBACException is thrown before anything is
		// stored.
		List<RBACUser> newUsers = new ArrayList<>(users.size());
		List<BoundStatement> statements = new ArrayList<>(users.size());
		for (User user : users) {

			// Each user gets a fresh random API id. The user id is taken from the User as given.
			String apiId = UUID.randomUUID().toString();
			int type = user.getAuthMethod().getValue();

			// Only local (DEFAULT) users keep the status carried by the User. Users of every other
			// method are stored as ACTIVE.
			int authStatus = (user.getAuthMethod() == AuthenticationMethod.DEFAULT)
					? user.getAuthStatus().getValue() : UserAuthStatus.ACTIVE.getValue();

			statements.add(bindStatement(
					"insert into user (id, api_id, user_name, type, domain, upn, email, status) values (?, ?, ?, ?, ?, ?, ?, ?)",
					user.getUuid(),
					apiId,
					user.getUserName(),
					type,
					user.getDomain(),
					user.getUpn(),
					user.getEmail(),
					authStatus));
			statements.add(insert.into(USER_INDEX, USER_ID).values(user.getUuid()).bind());

			// VIDM users get one user_auth row holding both name and UPN. Others get a name row
			// with an empty UPN, which holds the PBKDF2 hash for local users. When a UPN is set
			// they also get a second row with an empty name, which lookupAdUser uses to find the
			// user by UPN alone.
			try {
				if (user.getIsVIDMUser()) {
					statements.add(bindStatement(
							"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
							user.getUserName(),
							type,
							user.getDomain(),
							user.getUpn(),
							user.getUuid(),
							null));
				} else {
					statements.add(bindStatement(
							"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
							user.getUserName(),
							type,
							user.getDomain(),
							"",
							user.getUuid(),
							(user.getAuthMethod() == AuthenticationMethod.DEFAULT)
									? SecurityUtil.createPbkdf2Hash(user.getPassword()) : null));
					if (!StringUtils.empty(user.getUpn())) {
						statements.add(bindStatement(
								"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
								"",
								type,
								user.getDomain(),
								user.getUpn(),
								user.getUuid(),
								null));
					}
				}

			} catch (Pbkdf2Exception e) {
				throw new RBACException("Failed to save password", e);
			}

			// The returned objects start with empty groups, capabilities and data sets. Their auth
			// history has no failures and the current time in both timestamp fields.
			long currentTime = System.currentTimeMillis();
			RBACUserDO newUser = new RBACUserDO(this, user.getUuid(), apiId, user.getUserName(), type, new TinySet<>(), new TinySet<>(), new TinySet<>(), user
					.getDomain(), user.getUpn(), user.getEmail(), false, authStatus);
			newUser.setAuthHistory(new UserAuthHistory(user.getUuid(), 0, 0L, currentTime, currentTime));
			newUsers.add(newUser);
		}
		execute(statements);
		// Names are added to the delayed, combined creation alert only when notify is set.
		if (notify) {
			addUserCreationNotification(newUsers);
		}
		return newUsers;
	}

	public void createAlertSystemUser(String username, Set<RBACGroup> groups) throws CassandraException {
		// Returns without writing anything if a local user with this name is already found.
		if (findLocalUser(username) != null) {
			return;
		}
		int type = AuthenticationMethod.DEFAULT.getValue();

		String domain = "";
		String upn = "";
		String email = "";
		Set<UUID> groupIds = new HashSet<>(groups.size());
		for (RBACGroup group : groups) {
			groupIds.add(group.getId());
		}
		List<BoundStatement> statements = new ArrayList<>();
		// The row uses the fixed AlertDAO.SHARED_USER_UUID, no API id and internal true, which
		// hides it from getAllUsers() and getAllUsersNoStatus(). Only the user and index rows are
		// written here, no user_auth row.
		statements.add(bindStatement(
				"insert into user (id, api_id, user_name, type, groups, domain, upn, email, internal) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				AlertDAO.SHARED_USER_UUID,
				null,
				username,
				type,
				groupIds,
				domain,
				upn,
				email,
				true));
		statements.add(insert.into(USER_INDEX, USER_ID).values(AlertDAO.SHARED_USER_UUID).bind());
		execute(statements);
	}

	public void createDefaultUser(Set<RBACGroup> groups) throws CassandraException, RBACException {
		String username = User.ADMIN_USER.getUserName();
		int type = AuthenticationMethod.DEFAULT.getValue();

		String domain = "";
		String upn = "";
		String email = User.ADMIN_USER.getEmail();

		String password;
		try {
			// The admin password is hashed before the duplicate check. A hashing failure therefore
			// surfaces as RBACException even when the admin already exists.
			password = SecurityUtil.createPbkdf2Hash(User.ADMIN_USER.getPassword());
		} catch (Pbkdf2Exception e) {
			throw new RBACException("Failed to save password", e);
		}


		RBACUser existingUser = findLocalUser(User.ADMIN_USER.getUserName());
		// A match counts as a duplicate only while its user row is still present. In that case
		// DuplicateUserException is thrown and nothing is written.
		if (existingUser != null
				&& executeRead("select id from user where id = ?", existingUser.getId()).one() != null) {
			throw new DuplicateUserException("A matching user already exists.");
		}
		Set<UUID> groupIds = new HashSet<>(groups.size());
		for (RBACGroup group : groups) {
			groupIds.add(group.getId());
		}

		// The new id and API id come from the RBACUserDO constructor and are written into the user
		// row below.
		RBACUserDO user = new RBACUserDO(this, username, type, domain, upn, email);

		List<BoundStatement> statements = new ArrayList<>();
		statements
				.add(bindStatement(
						"insert into user (id, api_id, user_name, type, groups, domain, upn, email) values (?, ?, ?, ?, ?, ?, ?, ?)",
						user.getId(),
						user.getApiId(),
						username,
						type,
						groupIds,
						domain,
						upn,
						email));
		statements.add(insert.into(USER_INDEX, USER_ID).values(user.getId()).bind());

		statements.add(
				bindStatement(
						"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
						username,
						type,
						domain,
						upn,
						user.getId(),
						password));
		// The API key is generated only after the rows are written. This path does not set the
		// status column.
		execute(statements);
		user.generateApiKey();
	}

	/**
	 * @return a list of all users who are not internal
	 * @throws CassandraException
	 */
	public List<RBACUser> getAllUsersNoStatus() throws CassandraException {
		// Same two-pass read as getAllUsers, but without the status column. Column 10 is still
		// internal, and every returned user carries ACTIVE instead of its stored status.
		List<Statement> statements = new LinkedList<>();
		for (Row row : select(USER_ID).from(USER_INDEX).exec()) {
			statements.add(bindStatement("select " + "id, " + "api_id, " + "user_name, " + "type, " + "groups, " + "capabilities, "
					+ "data_sets, " + "domain, " + "upn, " + "email, " + "internal " + "from user " + "where id = ?", row.getUuid(0)));
		}
		List<RBACUser> users = new ArrayList<>();

		AsyncResultSet resultSet = (AsyncResultSet) CompletableFutures.getUninterruptibly(executeParallelAsync(statements));
		for (Row row : ResultSets.newInstance(resultSet)) {
			// if internal is true then skip this row
			if (row.getBoolean(10)) {
				continue;
			}
			users.add(new RBACUserDO(this, row.getUuid(0), row.getString(1), row.getString(2), row.getInt(3), row
					.getSet(4, UUID.class), row.getSet(5, String.class), row.getSet(6, UUID.class), row.getString(7),
					row.getString(8), row.getString(9), row.getBool(10), UserAuthStatus.ACTIVE.getValue()));
		}
		return users;
	}

	/**
	 * @param uuid
	 * @return RBACUser
	 * @throws CassandraException
	 */
	public RBACUser getUserNoStatus(UUID uuid) throws CassandraException {
		// The result reports ACTIVE whatever status is stored, because the status column is not
		// read.
		ResultSet resultSet = executeRead("select "
				+ "id, "
				+ "api_id, "
				+ "user_name, "
				+ "type, "
				+ "groups, "
				+ "capabilities, "
				+ "data_sets, "
				+ "domain, "
				+ "upn, "
				+ "email, "
				+ "internal "
				+ "from user where id = ?",
				uuid);
		Row row = resultSet.one();
		if (row == null) {
			return null;
		}
		String username = row.getString(2);
		return new RBACUserDO(this, row.getUuid(0), row.getString(1), username, row.getInt(3), row.getSet(4,
				UUID.class), row.getSet(5, String.class), row.getSet(6, UUID.class),
				row.getString(7), row.getString(8), row.getString(9), row.getBoolean(10),
				UserAuthStatus.ACTIVE.getValue());
	}

	public RBACUser createLocalUser(String username, Set<RBACGroup> groups, String email,
			String password, UserAuthStatus authStatus) throws CassandraException, RBACException {
		// After createUser writes the rows, the in-memory user gets a fresh auth history with zero
		// failures and the current time in both timestamp fields.
		RBACUser newLocalUser = createUser(username, groups, AuthenticationMethod.DEFAULT, "", "", email, password, authStatus);
		long currentTime = System.currentTimeMillis();
		newLocalUser.setAuthHistory(new UserAuthHistory(newLocalUser.getId(), 0, 0L, currentTime, currentTime));
		return newLocalUser;
	}

	/**
	 * Create a user from Active Directory.
	 *
	 * @param username
	 * @param domain
	 * @param upn
	 * @param email
	 * @return
	 * @throws CassandraException
	 * @throws RBACException
	 */
	public RBACUser createAdUser(String username, String domain, String upn, String email)
			throws CassandraException, RBACException {
		// The user gets no groups, no password and ACTIVE status. createUser lowercases the name
		// before storing it.
		return createUser(username, new TinySet<>(), AuthenticationMethod.ACTIVE_DIRECTORY, domain, upn, email, null,
				UserAuthStatus.ACTIVE);
	}

	/**
	 * Create a user from VIDM.
	 *
	 * @param username
	 * @param domain
	 * @param upn
	 * @param email
	 * @return
	 * @throws CassandraException
	 * @throws RBACException
	 */
	public RBACUser createVidmUser(String username, String domain, String upn, String email)
			throws CassandraException, RBACException {
		return createUser(username, new TinySet<>(), AuthenticationMethod.VIDM, domain, upn, email, null,
				UserAuthStatus.ACTIVE);
	}

	/**
	 * Create a user from vIDB.
	 *
	 * @param username
	 * @param email
	 * @param domain
	 *
	 * @return
	 */
	public RBACUser createVidbUser(String username, String email, String domain)
			throws CassandraException, RBACException {
		// The null UPN is never stored. The VIDB branch of createUser writes empty domain and UPN
		// into user_auth, and lookupVIDBUser matches on name and type only.
		return createUser(username, new TinySet<>(), AuthenticationMethod.VIDB, domain, null, email, null,
				UserAuthStatus.ACTIVE);
	}

	protected RBACUser createUser(String username, Set<RBACGroup> groups, AuthenticationMethod authMethod,
			String domain, String upn, String email,
			String password, UserAuthStatus authStatus) throws CassandraException, RBACException {
		RBACUser existingUser = null;
		// Each method has its own duplicate lookup. Active Directory looks up the name as given,
		// matching either case form, and then lowercases it, so stored AD names are lower case.
		// For example, 'Alice' is checked as 'Alice' and 'alice' and saved as 'alice'.
		switch (authMethod) {
			case ACTIVE_DIRECTORY:
				existingUser = lookupAdUser(domain, username, upn);
				username = username.toLowerCase();
				break;
			case VIDM:
				existingUser = lookupVidmUser(domain, username, upn);
				break;
			case VIDB:
				existingUser = lookupVIDBUser(username);
				break;
			case DEFAULT:
				existingUser = findLocalUser(username);
				break;
			// Any other method skips the duplicate check.
			default:
				break;
		}

		if (existingUser != null
				&& executeRead("select id from user where id = ?", existingUser.getId()).one() != null) {
			throw new DuplicateUserException("A matching user already exists.");
		}
		Set<UUID> groupIds = new HashSet<>(groups.size());
		for (RBACGroup group : groups) {
			groupIds.add(group.getId());
		}

		// The in-memory object keeps both the group ids and the RBACGroup set, so callers do not
		// need to reload it.
		RBACUserDO user = new RBACUserDO(this, username, authMethod.getValue(), domain, upn, email);
		user.groupIds = groupIds;
		user.groups = groups;

		List<BoundStatement> statements = new ArrayList<>();
		statements
				.add(bindStatement(
						"insert into user (id, api_id, user_name, type, groups, domain, upn, email, status) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
						user.getId(),
						user.getApiId(),
						user.getUserName(),
						authMethod.getValue(),
						groupIds,
						domain,
						upn,
						email,
						authStatus.getValue()));
		statements.add(insert.into(USER_INDEX, USER_ID).values(user.getId()).bind());

		// VIDM gets one user_auth row with name and UPN, and VIDB gets one with empty domain and
		// UPN. AD and local users get a name row with an empty UPN, which holds a hash only for
		// local users, plus a row with an empty name when a UPN is present.
		try {
			if (authMethod == AuthenticationMethod.VIDM) {
				statements.add(bindStatement(
						"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
						user.getUserName(),
						authMethod.getValue(),
						user.getDomain(),
						user.getUpn(),
						user.getId(),
						null));
			} else if (authMethod == AuthenticationMethod.VIDB) {
				statements.add(bindStatement(
						"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
						user.getUserName(),
						authMethod.getValue(),
						"",
						"",
						user.getId(),
						null));
			} else {
				statements.add(bindStatement(
						"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
						user.getUserName(),
						authMethod.getValue(),
						user.getDomain(),
						"",
						user.getId(),
						(authMethod == AuthenticationMethod.DEFAULT) ? SecurityUtil.createPbkdf2Hash(password) : null));
				if (!StringUtils.empty(user.getUpn())) {
					statements.add(bindStatement(
							"insert into user_auth (user_name, type, domain, upn, id, password) values (?, ?, ?, ?, ?, ?)",
							"",
							authMethod.getValue(),
							user.getDomain(),
							user.getUpn(),
							user.getId(),
							null));
				}
			}
		} catch (Pbkdf2Exception e) {
			throw new RBACException("Failed to save password", e);
		}

		// All rows go out in one execute call. The API key is generated afterwards, and every
		// single creation is added to the combined alert.
		execute(statements);
		user.generateApiKey();
		// adds users to the list
		addUserCreationNotification(new ArrayList<RBACUser>() {
			{
				add(user);
			}
		});
		return user;
	}

	// method to create a timer whose alert will be send after USER_CREATION_ALERT_DELAY
	// we might create multiple users in short amount of time and we need
	// to aggregate them and sent them in one notification
	private void addUserCreationNotification(List<RBACUser> users) {
			// Names are appended under lock because the timer thread clears the same list.
			synchronized (lock) {
				for (RBACUser user : users) {
					String simpleUser = user.getUserName();
					logger.info("Adding user '" + simpleUser
							+ "' to the list of newly created users");
					// add just the user name
					newUsers.add(user.getUserName());
				}
				// Only the first call in a window schedules a task. For example, users created at minutes
				// 0, 1 and 4 produce one alert at minute 5 listing all three.
				if (!isUserCreationAlertScheduled) {
					isUserCreationAlertScheduled = true;
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The list is sent and cleared under lock, so a name added concurrently
							// appears either in this alert or in a later one, never half-processed.
							synchronized (lock) {
								logger.info("Invoked task to send notification for the following new users: " + newUsers);
								sendUserCreationNotification();
								newUsers.clear();
								isUserCreationAlertScheduled = false;
							}
							timer.cancel();
						}
					}, USER_CREATION_ALERT_DELAY);
				}
			}
	}

	/**
	 * The caller must hold lock, as the timer task does, because this reads newUsers. The message
	 * is localized: the singular or plural label is picked by list size, and names are joined one
	 * per line.
	 */
	private void sendUserCreationNotification() {
		logger.info("Sending notification for the following new users: " + newUsers);
		String alertId = I18nUtil.getMessage("com.vmware.loginsight.database.dao.RBACUserDAO.newUserCreation");
        String alertMsg = "com.vmware.loginsight.database.dao.RBACUserDAO.newUserCreationDescription";
        String message = String.format(
        		I18nUtil.getMessage(alertMsg),
        		newUsers.size() == 1 ? I18nUtil.getMessage("com.vmware.loginsight.database.dao.RBACUserDAO.newUser") :
        		I18nUtil.getMessage("com.vmware.loginsight.database.dao.RBACUserDAO.newUsers"),
        		StringUtils.join(newUsers, "\n"));
		SystemAlert systemAlert = SystemAlert.createFromConfiguration(
				AlertNotifier.getSharedInstance().currentConfigurations(), alertId,
				message, false, (int)TimeUnit.MINUTES.toSeconds(5));
		AlertNotifier.getSharedInstance().sendAlertNotification(systemAlert);
	}

	/**
	 * @param user
	 * @param addToDb
	 * @return
	 * @throws CassandraException
	 * @throws RBACException
	 */
	public RBACUser convertUser(User user, boolean addToDb) throws CassandraException, RBACException {
		// Works because convertUsers assigns a UUID to this same User object when it has none, so
		// the lookup key exists afterwards. The result is null when a UUID was set but no stored
		// user has it.
		return convertUsers(new TinySet<>(user), addToDb).get(user.getUuid());
	}

	/**
	 * Finds users by UUID; users without a UUID get a new one and are created.
	 * */
	public Map<UUID, RBACUser> convertUsers(Collection<User> users, boolean addToDb) throws CassandraException, RBACException {
		// Users that arrive with a UUID are only looked up, and one whose UUID is not stored is
		// left out of the map rather than created. The UUIDs for new users are set on the caller's
		// objects.
		List<UUID> userIds = new ArrayList<>(users.size());
		List<User> newUsers = new ArrayList<>();
		for (User user : users) {
			if (user.getUuid() != null) {
				userIds.add(user.getUuid());
			}
		}
		Map<UUID, RBACUser> map = new HashMap<>(users.size());

		for (RBACUser user : getUsers(userIds)) {
			map.put(user.getId(), user);
		}
		for (User user : users) {
			boolean isNewUser = false;
			if (user.getUuid() == null) {
				user.setUuid(UUID.randomUUID());
				isNewUser = true;
			}

			RBACUser con = map.get(user.getUuid());

			if (con == null && isNewUser) {
				newUsers.add(user);
			}
		}
		if (!newUsers.isEmpty()) {
			// addToDb is passed on as the notify flag of createUsers. The rows are written either
			// way, and the flag only decides whether the creation alert is sent.
			for (RBACUser user : createUsers(newUsers, addToDb)) {
				map.put(user.getId(), user);
			}
		}
		return map;
	}

	public RBACUser lookupAdUser(String domain, String username, String upn) throws CassandraException {
		// Matches the name row, which has an empty UPN, under both the given spelling and its
		// lower-case form, so entries stored in either form are found.
		Iterable<Row> result = executeRead(
				"select id, user_name from user_auth where type = ? and user_name in (?, ?) and domain = ? and upn = ?",
				AuthenticationMethod.ACTIVE_DIRECTORY.getValue(),
				username,
				username.toLowerCase(),
				domain,
				"");

		List<Row> rows = new ArrayList<>();

		result.forEach(rows::add);
		Row row = null;
		// With two or more hits, the first all-lower-case entry wins. If none qualifies, row stays
		// null and the UPN fallback runs.
		if (rows.size() == 1) {
			row = rows.get(0);
		} else if (rows.size() >= 2) {
			for (Row r : rows) {
				String userName = r.getString(1);
				// prefer the entry stored in lower case
				if (userName.toLowerCase().equals(userName)) {
					row = r;
					break;
				}
			}
		}

		// Falls back to the UPN-only row that the create methods write with an empty user_name.
		// This is skipped when no UPN is given.
		if (row == null && !StringUtils.empty(upn)) {
			row = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
						AuthenticationMethod.ACTIVE_DIRECTORY.getValue(),
						"",
						domain,
						upn).one();
		}

		if (row == null) {
			return null;
		}

		// The id is resolved through getUser, so an auth row without a user row yields null.
		return getUser(row.getUuid(0));
	}

	public RBACUser lookupVidmUser(String domain, String username, String upn) throws CassandraException {
		Row row = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
				AuthenticationMethod.VIDM.getValue(),
				username,
				domain,
				upn).one();

		// The exact name is tried first, and the lower-case retry runs only when it differs. For
		// example, 'Bob' is retried as 'bob', but 'bob' is queried once.
		if (row == null && !username.equals(username.toLowerCase())) {
			row = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
					AuthenticationMethod.VIDM.getValue(),
					username.toLowerCase(),
					domain,
					upn).one();
		}

		if (row == null) {
			return null;
		}

		return getUser(row.getUuid(0));
	}

	public RBACUser lookupVIDBUser(String username) throws CassandraException {
		// VIDB auth rows are written with empty domain and UPN, so only name and type are matched.
		// ALLOW FILTERING lets Cassandra accept a query that does not give the full key.
		Row row = executeRead("select id from user_auth where user_name = ? and type = ? ALLOW FILTERING",
				username,
				AuthenticationMethod.VIDB.getValue()).one();

		if (row == null) {
			return null;
		}

		return getUser(row.getUuid(0));
	}

	public RBACUser findPasswordResetUser(String resetToken) {
		try {
			// A token whose stored timestamp is more than one day old (86,400,000 ms) is treated
			// as not found.
			Row row = executeRead("select user_id, token_timestamp from user_auth_history where reset_token = ?",
					resetToken).one();
			if (row == null) {
				return null;
			}

			long tokenAge = System.currentTimeMillis() - row.getLong(1);
			if (tokenAge > TimeUnit.DAYS.toMillis(1)) {
				return null;
			}

			return getUser(row.getUuid(0));
		} catch (CassandraException e) {
			return null;
		}
	}

	public RBACUser findLocalUser(String username) throws CassandraException {
		// Local accounts are keyed by type DEFAULT, the name and an empty domain and UPN, matching
		// the rows the create methods write for them.
		Row row = executeRead("select id from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
				AuthenticationMethod.DEFAULT.getValue(),
				username,
				"",
				"").one();
		if (row == null) {
			return null;
		}

		return getUser(row.getUuid(0));
	}

	public RBACUser authenticateLocalUser(String username, String password, boolean updateStatus)
			throws CassandraException, RBACException {
		Row row = executeRead(
				"select id, password, salt from user_auth where type = ? and user_name = ? and domain = ? and upn = ?",
				AuthenticationMethod.DEFAULT.getValue(), username, "", "").one();
		if (row == null) {
			try {
				// simulate successful password hash validation to disallow 
				// request time attacks.
				String hashedPassword = SecurityUtil.createPbkdf2Hash(password);
				SecurityUtil.slowEquals(hashedPassword.getBytes(), hashedPassword.getBytes());
			} catch (Pbkdf2Exception e) {
				logger.warn("Error while simulating password validation", e);
			}

			// An unknown name returns null whether or not the simulated hashing succeeded. A
			// hashing error is only logged.
			return null;
		}

		// A user_auth row without a matching user row also yields null, and no failure is
		// recorded.
		RBACUser user = getUser(row.getUuid(0));

		if (user == null) {
			return null;
		}

		try {
			// A wrong password counts as a failed login when updateStatus is set, and the method
			// returns null.
			if (!SecurityUtil.validatePasswordWithPbkdf2Hash(password, row.getString(1))) {
				setUserLoginResult(user, false, updateStatus);
				return null;
			}
		} catch (Pbkdf2Exception e) {
			// If PBKDF2 validation throws, the legacy scheme is used instead: SHA-2 of the
			// password plus the stored salt, compared with slowEquals against the stored value.
			if (!SecurityUtil.slowEquals(legacyHashPassword(password, row.getString(2)).getBytes(), row.getString(1).
					getBytes())) {
				setUserLoginResult(user, false, updateStatus);
				return null;
			}

			// The rewrite is a conditional update that applies only if the stored hash is still
			// the legacy value read above. If another writer changed it first, wasApplied is false
			// and the login fails with RBACException.
			try {
				// legacy password success; update to pbkdf2
				if (!executeWrite(
						"update user_auth set password = ? where type = ? and user_name = ? and domain = ? "
								+ "and upn = ? if password = ?",
						SecurityUtil.createPbkdf2Hash(password),
						AuthenticationMethod.DEFAULT.getValue(),
						username,
						"",
						"",
						row.getString(1)).wasApplied()) {
					throw new RBACException("Failed to update password hash due to conflict");
				}
			} catch (Pbkdf2Exception pbkException) {
				throw new RBACException("Failed to update password hash", pbkException);
			}
		}

		// update the user status only if he is not locked
		if(!user.getAuthStatus().isLocked()) {
			setUserLoginResult(user, true, updateStatus);
		}
		// A locked user is still returned after a correct password, so callers have to check its
		// auth status.
		return user;
	}

	private void setUserLoginResult(RBACUser rbacUser, boolean success, boolean updateStatus)
			throws RBACException {
		// return if not supposed to update the status
		if(!updateStatus) {
			return;
		}

		// On success, a new history is built with both failure fields zeroed, the password-change
		// time kept and the current time as the last timestamp.
		long timestamp = System.currentTimeMillis();
		UserAuthHistory authHistory = rbacUser.getAuthHistory();
		if (success) {
			UserAuthHistory newAuthHistory =  new UserAuthHistory(authHistory.getUserId(), 0, 0L,
					authHistory.getLastPasswordChangeTimestamp(), timestamp);
			rbacUser.setAuthHistory(newAuthHistory);
		} else {
			// if last unsuccessful login time is recent (less than LOGIN_FAIL_DURATION_TO_LOCK)
			// then user is close to be locked, check that. Otherwise reset the record to count
			// unsuccessful login failures from this moment.
			if ((timestamp - authHistory.getLastUnsuccessfulLoginTimestamp()) <
					LOGIN_FAIL_DURATION_TO_LOCK) {
				// The failure timestamp is set only when a new run starts, so the window is
				// measured from the first failure. Failures at minutes 0, 2 and 5 give counts 1, 2
				// and 3 and lock the user. A failure at minute 20 restarts the count at 1.
				authHistory.setNumUnsuccessfulLogins(authHistory.getNumUnsuccessfulLogins() + 1);
				// number of consecutive login fails in LOGIN_FAIL_DURATION_TO_LOCK mins
				if (authHistory.getNumUnsuccessfulLogins() >= NUM_LOGIN_FAILS_TO_LOCK) {
					rbacUser.setAuthStatus(UserAuthStatus.LOCKED_LOGIN_FAIL);
					logger.info("User '" + rbacUser.getUserName() + "' is locked"
							+ " after " + NUM_LOGIN_FAILS_TO_LOCK + " unsuccessful authentications");
				}
			} else {
				authHistory.setLastUnsuccessfulLoginTimestamp(timestamp);
				authHistory.setNumUnsuccessfulLogins(1);
			}
			rbacUser.setAuthHistory(authHistory);
		}
	}

	protected static String legacyHashPassword(String password, String salt) {
		// Appends the salt to the password and hashes the result. Here it is used to verify legacy
		// entries before they are rewritten as PBKDF2.
		return SecurityUtil.getSHA2(password + salt);
	}

	public void toLowerUserDirectoryGroups() throws CassandraException {
		// Walks the non-internal users and reads each one's directory_groups row. Users without a
		// row are skipped, and a null set counts as empty.
		List<RBACUser> users = getAllUsersNoStatus();

		List<BoundStatement> batch = new ArrayList<>();

		for (RBACUser user : users) {
			Row row = select(ID, CACHED, DIRECTORY_GROUPS).from(USER_DIRECTORY_GROUP_TABLE).where(ID.eq(user.getId())).one();
			if (row == null) {
				continue;
			}

			Set<String> directoryGroups = row.getSet("directory_groups", String.class);
			if (directoryGroups == null) {
				directoryGroups = new TinySet<String>();
			}
			UUID id = row.getUuid("id");

			Set<String> toAdd = new HashSet<>();
			Set<String> toRemove = new HashSet<>();

			// Any id for which RBACADGroupDAO.hasUpperId holds is replaced by its
			// RBACADGroupDAO.toLower form. For example, a set {A, b} where only A qualifies
			// becomes {b, toLower(A)}.
			for (String directoryGroupId : directoryGroups) {
				if (RBACADGroupDAO.hasUpperId(directoryGroupId)) {
					String lower = RBACADGroupDAO.toLower(directoryGroupId);
					toAdd.add(lower);
					toRemove.add(directoryGroupId);
				}
			}

			Set<String> newDirectoryGroups = new TinySet<>();
			newDirectoryGroups.addAll(directoryGroups);
			newDirectoryGroups.addAll(toAdd);
			newDirectoryGroups.removeAll(toRemove);

			logger.info(String.format("Migrating directory_group referencing table [ %s ] from set [ %s ], removing [ %s ], adding [ %s ]", USER_DIRECTORY_GROUP_TABLE.getName(), directoryGroups, toRemove, toAdd));

			// An update is queued for every user that has a row, even when nothing changed. All
			// updates run together after the loop.
			BoundStatement update = update(USER_DIRECTORY_GROUP_TABLE)
					.set(DIRECTORY_GROUPS.eq(newDirectoryGroups))
					.where(ID.eq(id))
					.bind();

			batch.add(update);

		}
		execute(batch);
	}
}
