/*
 * Holds one vc's entitlement and works out, at construction, whether it is entitled and whether it
 * falls inside a 60-day evaluation window, plus when that window ends (validUntil). Both
 * constructors assign the raw fields first, then compute isVCEntitled, then call
 * inEvaluationPeriod, which reads isVCEntitled and updateDate, so that order must hold. The
 * setters only store values and never recompute the derived flags.
 */
package com.vmware.loginsight.database.cache;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class VCEntitlement implements Serializable{
    private static final long serialVersionUID = 7168907458727773472L;
    private static final Logger logger = CustomLogger.getLogger(VCEntitlement.class);
    public VCEntitlement()
    {

    }
    /*
     * Meant to be used for default entitlement.
     * */
    public VCEntitlement(long clusterDeploymentDate) {
        this.entitlementId = null;
        this.vcId = null;
        this.updateDate = 0;
        this.expirationDate = 0;
        this.isVCEntitled = false;
        this.vcEntitlementType = null;
        // With isVCEntitled false and updateDate 0, the updateDate check only passes within 60
        // days of the epoch, so in practice the deployment date alone decides the evaluation
        // state.
        this.isEvaluationPeriod = inEvaluationPeriod(clusterDeploymentDate);
    }
    public VCEntitlement(UUID entitlementId, UUID vcId, boolean isEntitled, long updateDate, long expirationDate,
            String type, long clusterDeploymentDate) {
        this.entitlementId = entitlementId;
        this.vcId = vcId;
        this.updateDate = updateDate;
        this.expirationDate = expirationDate;
        this.vcEntitlementType = type;
        // This must follow the expirationDate assignment, which entitlementValidity reads, and
        // precede inEvaluationPeriod, which reads isVCEntitled.
        this.isVCEntitled = entitlementValidity(isEntitled);
        this.isEvaluationPeriod = inEvaluationPeriod(clusterDeploymentDate);
    }

    private boolean entitlementValidity(boolean isEntitled)
    {
        if(isEntitled) {
            // An expirationDate of 0 means no expiry, so an entitled vc stays entitled. Otherwise
            // the date must still be in the future: for example, expiring 1000 ms from now gives
            // true, and expiring 1 ms ago gives false.
            return this.expirationDate == 0 ? true : this.expirationDate > System.currentTimeMillis();
        }
        return false;
    }

    /**
     * None of these setters update isEvaluationPeriod or validUntil; callers must set those
     * explicitly if the inputs change.
     */
    public void setEntitlementId(UUID entitlementId)
    {
        this.entitlementId = entitlementId;
    }
    public void setVcId(UUID vcId)
    {
        this.vcId = vcId;
    }
    public void setVCEntitled(boolean VCEntitled)
    {
        this.isVCEntitled = VCEntitled;
    }

    public void setUpdateDate(long updateDate)
    {
        this.updateDate = updateDate;
    }

    public void setExpirationDate(long expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public long getValidUntil()
    {
        return validUntil;
    }

    public void setValidUntil(long validUntil)
    {
        this.validUntil = validUntil;
    }

    public static long getEvaluationPeriodMillis()
    {
        return evaluationPeriodMillis;
    }

    public String getVcEntitlementType()
    {
        return vcEntitlementType;
    }

    public void setVcEntitlementType(String vcEntitlementType)
    {
        this.vcEntitlementType = vcEntitlementType;
    }
    public void setEvaluationPeriod(boolean evaluationPeriod)
    {
        this.isEvaluationPeriod = evaluationPeriod;
    }
    public boolean isEvaluationPeriod()
    {
        return isEvaluationPeriod;
    }

    public UUID getEntitlementId()
    {
        return entitlementId;
    }
    public UUID getVcId()
    {
        return vcId;
    }
    public boolean isVCEntitled()
    {
        return isVCEntitled;
    }
    public long getUpdateDate()
    {
        return updateDate;
    }
    public long getExpirationDate()
    {
        return expirationDate;
    }

    private boolean isWithinEvaluationDays(long startTimestamp)
    {
        // The limit is inclusive. Exactly 60 days after startTimestamp still counts, and 60 days
        // plus 1 ms does not.
        return System.currentTimeMillis()-startTimestamp <= evaluationPeriodMillis? true : false;
    }

    private boolean inEvaluationPeriod(long clusterDeploymentDate)
    {
        boolean status = false;
        //An entitled VC is never in the evaluation period.
        if(this.isVCEntitled){
            // An entitled vc still gets validUntil set to updateDate plus 60 days, even though its
            // status is false.
            this.validUntil = this.updateDate + evaluationPeriodMillis;
            status = false;
        }
        else if(isWithinEvaluationDays(this.updateDate)){
            this.validUntil = this.updateDate + evaluationPeriodMillis;
            status = true;
        }
        else if(isWithinEvaluationDays(clusterDeploymentDate)) {
            this.validUntil  = clusterDeploymentDate + evaluationPeriodMillis;
            status = true;
        }
        else {
            // Neither window applies, so validUntil is 0 and there is no evaluation.
            this.validUntil = 0;
            status = false;
        }

        return status;
    }
    private UUID entitlementId;
    private UUID vcId;
    private boolean isVCEntitled;
    private long updateDate;
    private long expirationDate;
    private String vcEntitlementType;
    private long validUntil;
    private boolean isEvaluationPeriod;
    /**
     * 60 days is 5,184,000,000 ms.
     */
    private static final long evaluationPeriodMillis = TimeUnit.DAYS.toMillis(60);
}
