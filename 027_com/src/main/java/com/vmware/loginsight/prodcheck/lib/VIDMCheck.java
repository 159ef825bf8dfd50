/*
 * Reports whether Workspace ONE Access (vIDM) authentication works. perform loads the
 * authentication config and, when vIDM is enabled, asks a VIDMValidator for the connection state:
 * CONNECTED gives GREEN, and any other state gives RED with a suggestion. When vIDM is disabled
 * the result is GREEN with an explanatory message. The validator is kept in a field, either
 * injected through the protected constructor or created on the first enabled run, and is
 * reconfigured before every state check.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.aaa.vidm.VIDMValidator;
import com.vmware.loginsight.aaa.vidm.commons.Constants;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;

import java.util.Arrays;
import java.util.List;

public class VIDMCheck extends AbstractCheck {

    protected static final String NOT_USING_VIDM_MSG = "Not using Workspace ONE Access for authentication.";
    protected static final String GOOD_RESULT_MSG =  "Workspace ONE Access authentication method is OK.";
    protected static final String AUTH_FAILED_MSG =  "Workspace ONE Access authentication test failed.";
    protected static final String SUGGESTION_FOR_AUTH_FAILED =
            "Please make sure that your Workspace ONE Access configuration is correct.";

    /**
     * Null until injected or first needed; once set, later perform calls reuse it rather than
     * building a new one.
     */
    private VIDMValidator vIDMValidator;

    /**
     * Lets a caller supply its own validator, which perform then uses instead of constructing one.
     */
    protected VIDMCheck(VIDMValidator customValidator) {
        super();
        this.vIDMValidator = customValidator;
    }

    public VIDMCheck() {
    }

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException  {
        String resultMsg = "";
        String suggestionMsg = "";
        CheckResult.Status s = CheckResult.Status.RED;

        List<IConfigSectionHandler> configs = null;

        try {
            // Any loading failure is wrapped, so the check is reported as unable to run rather
            // than as a RED result.
            configs = CheckUtils.loadSections(Arrays.asList(AuthenticationConfig.class,ApiServerConfig.class));
        } catch (Exception e) {
            throw new CheckFailedToExecuteException(e);
        }

        // Relies on the sections coming back in the order requested, so index 0 is the
        // AuthenticationConfig.
        AuthenticationConfig authConf = (AuthenticationConfig) configs.get(0);

        if(authConf.getVIDMAuthConfig().isEnabled() ) {
            VIDMAuthenticationConfig vidmConfig =  authConf.getVIDMAuthConfig();
            
            if(vIDMValidator == null){
                vIDMValidator = new VIDMValidator(vidmConfig); 
            }
            
            // Done even for a newly created or injected validator, so it always checks the
            // configuration loaded on this run.
            vIDMValidator.setConfiguration(vidmConfig);
            Constants.VIDMConnectionState state = vIDMValidator.checkVIDMState();

            if(state == Constants.VIDMConnectionState.CONNECTED) {
                resultMsg = GOOD_RESULT_MSG;
                s = CheckResult.Status.GREEN;
            }
            else {
                resultMsg = AUTH_FAILED_MSG;
                suggestionMsg = SUGGESTION_FOR_AUTH_FAILED;
                s = CheckResult.Status.RED;
            }

        } else {
            // A disabled vIDM is treated as healthy: GREEN, with an empty suggestion.
            resultMsg = NOT_USING_VIDM_MSG;
            s = CheckResult.Status.GREEN;
        }

        return new CheckResult(getName(),
                CheckUtils.simpleJsonResult(resultMsg),
                s,
                suggestionMsg
        );
    }

    @Override
    public String getName() {
        return "vidm-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }
}
