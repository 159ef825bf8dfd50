/*
 * Fetches log forwarder general settings from SaaS: it looks up the gateway client for the current
 * access key, sends a GET and parses the JSON body into GeneralSettingsState, passing on the
 * result or any transport or parse error through the returned future.
 */
package com.vmware.log.forwarder.generalsettings;

import com.google.gson.reflect.TypeToken;
import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.lemansclient.LemansClientState;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.xenon.common.Utils;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.concurrent.CompletableFuture;

public class GeneralSettingsUtils {

    private static final String LEMANS_LINT_APP_SERVICE_SELECTOR_NAME = "/lint-app-service";

    private static final String LINT_GENERAL_SETTINGS_LOG_FORWARDER_PATH = "/lint/general-settings/log-forwarder";

    public static CompletableFuture<GeneralSettingsState> getGeneralSettingsFromSaas() {
        LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());
        GatewayClient gatewayClient = lemansClient.getGatewayClient();

        GatewayRequest gatewayRequest = GatewayRequest.createRequest(
                GatewayOperation.Action.GET,
                URI.create(LEMANS_LINT_APP_SERVICE_SELECTOR_NAME + LINT_GENERAL_SETTINGS_LOG_FORWARDER_PATH)
        );

        // A separate future lets both a failed request and a failed parse complete it
        // exceptionally, rather than the parse error being lost inside the callback.
        CompletableFuture<GeneralSettingsState> completableFuture = new CompletableFuture<>();
        gatewayClient.sendRequest(gatewayRequest)
                .whenComplete((resp, ex) -> {
                    if (ex != null) {
                        completableFuture.completeExceptionally(ex);
                    } else {
                        try {
                            // GeneralSettingsState has no type parameters, so this token gives the
                            // same type as GeneralSettingsState.class.
                            Type type = new TypeToken<GeneralSettingsState>() {
                            }.getType();
                            GeneralSettingsState configs = Utils.fromJson(resp.getBody(), type);
                            completableFuture.complete(configs);
                        } catch (Exception e) {
                            completableFuture.completeExceptionally(e);
                        }
                    }
                });
        return completableFuture;
    }
}
