// Stand-in for com.vmware.vim.vmomi.client.Client, part of the management client runtime in com.vmware.vim.vmomi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import java.net.URI;

/** A client of a management endpoint that hands out stubs of its objects. */
public abstract class Client {
    public abstract <T> T createStub(Class<T> type, ManagedObjectReference ref);

    /** Releases the client's connections; the stand-in's client holds none. */
    public void shutdown() {
    }

    public static final class Factory {
        private Factory() {
        }

        /** The stand-in's stubs are local objects of the binding classes; nothing is sent to the URI. */
        public static Client createClient(final URI uri, Class<?> version, HttpClientConfiguration config) {
            return new Client() {
                @Override
                public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
                    try {
                        return type.getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("No stub for " + type.getName() + " at " + uri, e);
                    }
                }
            };
        }
    }
}
