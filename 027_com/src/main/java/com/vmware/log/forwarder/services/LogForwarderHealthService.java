/*
 * Reports connection health on GET from the telemetry service's postSuccessful flag, wrapping one
 * HealthApiResponse entry in a ContainerHealthApiResponse written as JSON. The nested classes
 * mirror the response shape: an overall status plus a list whose entries carry code-and-message
 * objects for status, error and resolution.
 */
package com.vmware.log.forwarder.services;

import com.vmware.log.forwarder.telemetry.LogForwarderTelemetryServiceV2;
import com.vmware.log.forwarder.utils.RequestUtils;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.apache.http.entity.ContentType;

public class LogForwarderHealthService implements BaseService {
    public static final String SELF_LINK = "/log-forwarder/system/health";

    @NoArgsConstructor
    public static class ContainerHealthApiResponse {
        public enum Status {
            SUCCESS,
            ERROR,
            WARNING
        }

        /**
         * processGet sets only SUCCESS or ERROR; WARNING is never chosen here.
         */
        public Status status;
        public List<HealthApiResponse> response;

        @NoArgsConstructor
        public static class HealthApiResponse {
            @NoArgsConstructor
            @AllArgsConstructor
            public static class ResponseObject {
                public int code;
                public String message;
            }

            /**
             * Only one of these is filled per entry: status on success, error on failure;
             * resolution is left null.
             */
            public ResponseObject status;
            public ResponseObject error;
            public ResponseObject resolution;
        }
    }

    @Override
    public void handleGet(CompletableFuture future, RoutingContext routingContext) {
        processGet(future, routingContext);
    }

    private void processGet(CompletableFuture future, RoutingContext routingContext) {
        ContainerHealthApiResponse healthResponse = new ContainerHealthApiResponse();
        healthResponse.response = new ArrayList<>();

        // Only an explicit false means failure; a null flag takes the success branch and reports
        // 200.
        if (Boolean.FALSE.equals(LogForwarderTelemetryServiceV2.postSuccessful.get())) {
            ContainerHealthApiResponse.HealthApiResponse healthApiResponse = new ContainerHealthApiResponse.HealthApiResponse();
            // The code 500 lives inside the body's error object; nothing in this method sets the
            // HTTP status of the reply.
            healthApiResponse.error = new ContainerHealthApiResponse.HealthApiResponse.ResponseObject(500, "Unable to connect to vRealize Log Insight Cloud");
            healthResponse.status = ContainerHealthApiResponse.Status.ERROR;
            healthResponse.response.add(healthApiResponse);
        } else {
            ContainerHealthApiResponse.HealthApiResponse healthApiResponse = new ContainerHealthApiResponse.HealthApiResponse();
            healthApiResponse.status = new ContainerHealthApiResponse.HealthApiResponse.ResponseObject(200, "Connected to vRealize Log Insight Cloud");
            healthResponse.status = ContainerHealthApiResponse.Status.SUCCESS;
            healthResponse.response.add(healthApiResponse);
        }

        // The list always holds exactly one entry, so clients can read response[0].
        RequestUtils.setResponse(future, healthResponse, ContentType.APPLICATION_JSON.toString(), new HashMap<>());
    }
}
