/*
 * Repairs user records that collide after an import restores user data. It groups all users by
 * name, type, domain and UPN, and in each group of two or more it renames, with a -duplicate
 * suffix, every member other than the one the DAO's own lookup returns for that identity; Active
 * Directory members are also turned into local accounts. It writes nothing on export and reads
 * nothing from its source directory, so it only acts as a post-import step.
 */
package com.vmware.loginsight.config.transfer;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.logging.log4j.Logger;

public class FixUserImportExportDriver extends ImportExportDriver {
    
    private static final Logger logger = CustomLogger.getLogger(FixUserImportExportDriver.class);

    public FixUserImportExportDriver(String outputPrefix) {
        super(outputPrefix);
    }

    @Override
    public void importConfig(File source) throws ImportExportException {
        try {
            logger.info("Removing duplicate users after import.");
            RBACUserDAO dao = new RBACUserDAO();
            // Users whose four identity fields all match form one group; only groups with more
            // than one member are kept and flattened into a single list.
            List<RBACUser> duplicateUsers = dao
                .getAllUsers(true).stream()
                .collect(Collectors.groupingBy(u -> {
                    // A local user admin with empty domain and UPN gets a key like
                    // admin-DEFAULT--, so two such records fall into the same group.
                    String userKey = String.format("%s-%s-%s-%s", u.getUserName(), u.getType(), u.getDomain(), u.getUpn());
                    return userKey;
                }))
                .values()
                .stream()
                .filter(u -> u.size() > 1)
                .flatMap(u -> u.stream())
                .collect(Collectors.toList());
            
            if (duplicateUsers.isEmpty()) {
                logger.info("No duplicate users found after import.");
            } else {
                // The figure logged is the number of users involved, not the number of groups.
                logger.info(String.format("Found %d sets of duplicate users after import.", duplicateUsers.size()));
                for (RBACUser user: duplicateUsers) {
                    // Only Active Directory and local users are handled; any other type is left as
                    // it is.
                    if (user.getType() == AuthenticationMethod.ACTIVE_DIRECTORY) {
                        RBACUser existingUser = dao.lookupAdUser(user.getDomain(), user.getUserName(), user.getUpn());
                        // The user the lookup returns keeps its name; every other member is
                        // renamed, and all are renamed when the lookup finds nothing.
                        if (existingUser == null || !existingUser.getId().equals(user.getId())) {
                            String amendedUserName =   user.getUserName() + "-duplicate";
                            logger.info(String.format("Changing name for duplicate user %s to %s and converting to local account.", 
                                user.getId(), amendedUserName));
                            // Clearing domain and UPN and setting the local type makes the renamed
                            // record a local account.
                            dao.executeWrite("update user set user_name = ?, type = ?, domain = ?, upn = ? where id = ?", 
                                amendedUserName, 
                                AuthenticationMethod.DEFAULT.getValue(),
                                "",
                                "",
                                user.getId());
                        }
                    } else if (user.getType() == AuthenticationMethod.DEFAULT) {
                        RBACUser existingUser = dao.findLocalUser(user.getUserName());
                        // Example: local admin users with ids 1 and 2 where the lookup returns id
                        // 1; id 2 becomes admin-duplicate.
                        if (existingUser == null || !existingUser.getId().equals(user.getId())) {
                            String amendedUserName =   user.getUserName() + "-duplicate";
                            logger.info(String.format("Changing name for duplicate user %s to %s", 
                                user.getId(), amendedUserName));
                            dao.executeWrite("update user set user_name = ? where id = ?", 
                                amendedUserName, 
                                user.getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ImportExportException(e);
        }
    }

    /**
     * Nothing is written, so no archive entries are produced for this driver.
     */
    @Override
    public void exportConfig(TarArchiveOutputStream destination) throws ImportExportException {
        // Do nothing.
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        // No configuration sections are needed, since the work uses only the user DAO.
        return new TinySet<>();
    }

}
