package com.vmware.saasops.common;

import com.vmware.xenon.common.DeferredResult;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ReflectionUtils;
import com.vmware.xenon.common.ServiceDocument;
import com.vmware.xenon.common.ServiceDocumentDescription;
import com.vmware.xenon.common.ServiceDocumentQueryResult;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.UriUtils;
import com.vmware.xenon.common.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for working with tenants and organizations.
 */
public class TenantUtils {
    private static final Logger logger = LoggerFactory.getLogger(TenantUtils.class);

    public static final String CSP_ORG_ID = "orgId";

    /**
     * Returns the tenantLink link for the given {@code authContext} or
     * null if no tenant/organization id is available, e.g. in non-CSP environments.
     */
    public static String getTenantLink(Operation.AuthorizationContext authContext) {
        if (authContext != null) {
            String orgId = authContext.getClaims().getProperties().get(CSP_ORG_ID);
            if (orgId != null) {
                return UriUtils.buildUriPath("/core/tenants", Utils.computeHash(orgId));
            }
        }
        return null;
    }

    /**
     * Fetches the list of tenantLinks available from the list of possible instances.
     *
     * @param host               ServiceHost to send requests
     * @return                   List of tenantLinks
     *
     * @deprecated AVOID THIS METHOD! See {@link #getTenantLinks(ServiceHost, Operation.AuthorizationContext)}.
     */
    @Deprecated
    public static DeferredResult<Set<String>> getTenantLinks(ServiceHost host) {
        return getTenantLinks(host, null);
    }

    /**
     * Fetches the list of tenantLinks available from the list of possible instances.
     *
     * @param host               ServiceHost to send requests
     * @param authContext        authContext to use for the initial query for tenants/orgs; may be null
     * @return                   List of tenantLinks
     */
    public static DeferredResult<Set<String>> getTenantLinks(ServiceHost host, Operation.AuthorizationContext authContext) {
        Validate.notNull(host, "host");

        if (!host.isAuthorizationEnabled()) {
            logger.warn("Authorization is disabled, skipping tenantLinks lookup");
          return DeferredResult.completed(Collections.emptySet());
        }

        // A tenant link derived from the auth context is used directly; otherwise all tenants are queried
        String tenantLink = getTenantLink(authContext);
        if (tenantLink != null) {
            Set<String> tenantLinks = Collections.singleton(tenantLink);
            return DeferredResult.completed(tenantLinks);
        }

        Operation getRequest = Operation.createGet(host, "/core/tenants")
                .setReferer(host.getUri());

        return host.sendWithDeferredResult(getRequest)
                .exceptionally(ex -> {
                    logger.error(ex.getMessage());
                    throw new CompletionException(ex);
                })
                .thenApply(op -> {
                    Set<String> tenantLinks = new HashSet<>();
                    ServiceDocumentQueryResult document = op.getBody(ServiceDocumentQueryResult.class);
                    if (document.documentLinks != null) {
                        tenantLinks.addAll(document.documentLinks);
                    }
                    return tenantLinks;
                });
    }

    /**
     * Validates that each of the provided tenantLinks can be fetched from the host.
     *
     * @param host ServiceHost to send requests
     * @param tenantLinks tenantLinks to validate
     * @return true when the tenantLinks are valid, otherwise false
     */
    public static DeferredResult<Boolean> validateTenantLinks(ServiceHost host, Set<String> tenantLinks) {
        return validateTenantLinks(host, tenantLinks, Collections.emptySet());
    }

    /**
     * Validates that each of the provided tenantLinks, except those in the white list,
     * can be fetched from the host.
     * @param host ServiceHost to send requests
     * @param tenantLinks tenantLinks to validate
     * @param whiteList available tenants bypassing validation
     * @return true when the tenantLinks are valid, otherwise false
     */
    public static DeferredResult<Boolean> validateTenantLinks(ServiceHost host
            , Set<String> tenantLinks
            , final Set<String> whiteList) {
        Validate.notNull(host, "host");
        Validate.notEmptyColl(tenantLinks, "tenantLinks");

        final Set<String> finalWhiteList = whiteList == null ? Collections.emptySet() : whiteList;

        List<DeferredResult<Operation>> deferredResults = tenantLinks.stream()
                .filter(tenantLink -> !finalWhiteList.contains(tenantLink))
                .map(tenantLink -> host.sendWithDeferredResult(Operation.createGet(host, tenantLink)
                .setReferer(host.getUri()))).collect(Collectors.toList());

        DeferredResult<Boolean> finalResult = DeferredResult.allOf(deferredResults)
                .exceptionally(
                        ex -> {
                            logger.error(ex.getMessage());
                            return null;
                        })
                .thenCompose(
                        tenants -> {
                            if (tenants == null) {
                              return DeferredResult.completed(Boolean.FALSE);
                            }
                          return DeferredResult.completed(Boolean.TRUE);
                        });
        return finalResult;
    }

    public static <T extends ServiceDocument> DeferredResult<Void> validateTenantLinksInRequest(ServiceHost host, Operation post,
                                                                                                ServiceDocument docTemplate,
                                                                                                Class<T> c, boolean addMissingTenant,
                                                                                                Set<String> whiteList) {
        if (!post.hasBody()) {
            throw new IllegalArgumentException("Initial state is required.");
        }

        if (!host.isAuthorizationEnabled()) {
            logger.info("Authorization is disabled, skipping tenantLinks lookup/validation");
          return DeferredResult.completed(null);
        }

        T state = post.getBody(c);

        ServiceDocumentDescription.PropertyDescription pd = docTemplate.documentDescription.propertyDescriptions.get("tenantLinks");
        Set<String> tenantLinks = (Set<String>) ReflectionUtils.getPropertyValue(pd, state);

        if (tenantLinks == null || tenantLinks.isEmpty()) {
            if (addMissingTenant) {
                return getTenantLinks(host, post.getAuthorizationContext()).thenAccept(readTenantLinks -> {
                    if (readTenantLinks.size() != 1) {
                        throw new IllegalArgumentException("Users must belong to one, and only one, tenant.");
                    }
                    ReflectionUtils.setPropertyValue(pd, state, readTenantLinks);
                });
            }

            logger.info("Operation {} {} did not include tenantLinks in the request body and we didn't auto fill it",
                    post.getAction(), post.getUri());
          return DeferredResult.completed(null);

        } else if (tenantLinks.size() != 1) {
            throw new IllegalArgumentException("Users must belong to one, and only one, tenant.");
        } else {
            return validateTenantLinks(host, tenantLinks, whiteList).thenAccept(valid -> {
                if (!valid) {
                    throw new IllegalArgumentException("Invalid tenantLinks");
                }
            });
        }
    }
}
