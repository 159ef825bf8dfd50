/*
 * Supplies the Liquibase CustomTaskChange members that a migration step needs besides execute: no
 * setup, no resource access and no validation errors.
 */
package com.vmware.loginsight.database;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Base of the migration steps a changelog names in a customChange; a subclass only implements
 * execute.
 */
public abstract class BaseMigrationTask implements CustomTaskChange {

    @Override
    public abstract void execute(Database database) throws CustomChangeException;

    @Override
    public String getConfirmationMessage() {
        // Uses the subclass's simple name, so a step class named AddIndex reports AddIndex done.
        return getClass().getSimpleName() + " done";
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public ValidationErrors validate(Database database) {
        // An empty ValidationErrors, so Liquibase finds nothing wrong with any step before running
        // it.
        return new ValidationErrors();
    }
}
