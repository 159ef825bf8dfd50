/*
 * Gathers one license's details in mutable fields with non-null defaults and converts them into a
 * LicenseState through toLicenseState. The state enum becomes the status text, the configuration
 * message becomes the configuration field, and the license type's string form becomes the type
 * field. A license counts as infinite only when it is active and its expiration still equals the
 * epoch default date. The error message key has no counterpart in LicenseState and is not carried
 * over.
 */
package com.vmware.loginsight.commons.license;

import com.vmware.loginsight.commons.enums.LicenseStateEnum;
import com.vmware.loginsight.commons.enums.LicenseType;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LicenseSummary
{

    /**
     * Serves as the expiration value meaning no expiry; GregorianCalendar uses the default time
     * zone, so its millis equal zero only when that zone is UTC.
     */
    public static final Calendar DEFAULT_LICENSE_EXPIRATION_DATE = new GregorianCalendar(1970, Calendar.JANUARY, 1);

    private int count = 0;

    private LicenseType licenseType = LicenseType.OSI;

    private String licenseKey = "";

    private String licenseConfigurationMessage = "";

    private String licenseErrorMessageKey = "";

    private String licenseErrorMessage = "";

    private Calendar licenseExpirationDate = DEFAULT_LICENSE_EXPIRATION_DATE;

    /**
     * Defaults to the moment this summary object is built.
     */
    private Calendar licenseCreatedDate = Calendar.getInstance();

    /**
     * Starts uninitialized, so a fresh summary converts to a non-infinite state.
     */
    private LicenseStateEnum licenseStateEnum = LicenseStateEnum.UNINITIALIZED;

    public LicenseState toLicenseState()
    {
        LicenseStateEnum licenseStateEnum = this.licenseStateEnum;
        String error = getLicenseErrorMessage();
        String typeString = licenseConfigurationMessage;
        long expiration = getLicenseExpirationDate().getTimeInMillis();
        long createdDate = getLicenseCreatedDate().getTimeInMillis();
        String licenseKey = getLicenseKey();
        // Both conditions are needed: an unset expiration on a non-active license does not make it
        // unlimited.
        boolean infinite = (licenseStateEnum == LicenseStateEnum.ACTIVE)
                && (expiration == DEFAULT_LICENSE_EXPIRATION_DATE.getTimeInMillis());
        LicenseType licenseType = this.licenseType;
        LicenseState currentState = new LicenseState(licenseStateEnum.getDisplayName(), error, typeString, expiration,
                createdDate, licenseKey, infinite, getCount(), licenseType.toString());
        return currentState;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public LicenseType getLicenseType()
    {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType)
    {
        this.licenseType = licenseType;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey)
    {
        this.licenseKey = licenseKey;
    }

    public String getLicenseConfigurationMessage()
    {
        return licenseConfigurationMessage;
    }

    public void setLicenseConfigurationMessage(String licenseConfigurationMessage)
    {
        this.licenseConfigurationMessage = licenseConfigurationMessage;
    }

    public String getLicenseErrorMessage()
    {
        return licenseErrorMessage;
    }

    public void setLicenseErrorMessage(String licenseErrorMessage)
    {
        this.licenseErrorMessage = licenseErrorMessage;
    }

    public String getLicenseErrorMessageKey()
    {
        return licenseErrorMessageKey;
    }

    public void setLicenseErrorMessageKey(String licenseErrorMessageKey)
    {
        this.licenseErrorMessageKey = licenseErrorMessageKey;
    }

    public Calendar getLicenseExpirationDate()
    {
        return licenseExpirationDate;
    }

    public void setLicenseExpirationDate(Calendar licenseExpirationDate)
    {
        this.licenseExpirationDate = licenseExpirationDate;
    }

    public Calendar getLicenseCreatedDate()
    {
        return licenseCreatedDate;
    }

    public void setLicenseCreatedDate(Calendar licenseCreatedDate)
    {
        this.licenseCreatedDate = licenseCreatedDate;
    }

    public LicenseStateEnum getLicenseStateEnum()
    {
        return licenseStateEnum;
    }

    public void setLicenseStateEnum(LicenseStateEnum licenseStateEnum)
    {
        this.licenseStateEnum = licenseStateEnum;
    }

}
