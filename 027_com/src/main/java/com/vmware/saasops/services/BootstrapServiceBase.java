/*
 * Defines a base for Xenon stateful services that are persisted, replicated and owner-selected,
 * and that exist as one instance with the self link "singleton". startBootstrapTask returns a
 * completion handler. Once that handler runs without error, it POSTs the given state to a factory.
 * Because POST is idempotent, a repeated POST reaches handlePut as a converted PUT, which
 * completes without changing state. Other PUTs and all PATCHes are rejected.
 */
package com.vmware.saasops.services;

import com.vmware.saasops.common.Validate;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServiceDocument;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.StatefulService;
import com.vmware.xenon.common.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BootstrapServiceBase<T extends ServiceDocument> extends StatefulService {

    private static final Logger logger = LoggerFactory.getLogger(BootstrapServiceBase.class);

    public static final String SINGLETON_INSTANCE = "singleton";

    public BootstrapServiceBase(Class<T> stateType) {
        super(stateType);
        toggleOption(ServiceOption.PERSISTENCE, true);
        toggleOption(ServiceOption.OWNER_SELECTION, true);
        toggleOption(ServiceOption.REPLICATION, true);
        toggleOption(ServiceOption.IDEMPOTENT_POST, true);
    }

    // Returns a handler that, once invoked without error, posts the singleton instance to the factory.
    public static Operation.CompletionHandler startBootstrapTask(ServiceHost serviceHost, String factoryLink,
            ServiceDocument serviceState) {
        Validate.notNull(serviceHost, "serviceHost");
        Validate.notEmpty(factoryLink, "factoryLink");
        Validate.notNull(serviceState, "serviceState");

        return (o, throwable) -> {
            if (throwable != null) {
                logger.error(Utils.toString(throwable));
                return;
            }
            // This fixes the link so every bootstrap targets the same document. It also changes
            // the caller's serviceState object.
            serviceState.documentSelfLink = SINGLETON_INSTANCE;
            Operation.createPost(serviceHost, factoryLink)
                    .setBody(serviceState)
                    .setReferer(serviceHost.getUri())
                    .setCompletion((postOp, postEx) -> {
                        // A failed POST is only logged, and the handler returns without retrying.
                        if (postEx != null) {
                            logger.error(Utils.toString(postEx));
                            return;
                        }
                        logger.info("Service {} startup completed", postOp.getUri());
                    }).sendWith(serviceHost);
        };
    }

    @Override
    public void handlePut(Operation put) {
        // A repeated idempotent POST arrives as a converted PUT; accept it without changes.
        if (put.hasPragmaDirective("xn-post-to-put")) {
            logger.info("Service {} has already started. Ignoring converted PUT", put.getUri());
            put.complete();
            return;
        }
        Operation.failActionNotSupported(put);
    }

    @Override
    public void handlePatch(Operation patch) {
        // Rejecting PATCH means the state can be created but not patched.
        Operation.failActionNotSupported(patch);
    }
}
