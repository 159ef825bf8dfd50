/*
 * Field type that registers itself when its class loads and hands detection and annotation to a
 * proxy implementation. The inspectors for that implementation come from a globally installed
 * InspectorsGetter. They are fetched lazily on first use and fetched again after reset, with the
 * previous set passed back to the getter. Until setInspectorsGetter is called, the default getter
 * logs an error and yields an empty list.
 */
package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.tip.types.Any;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;
import com.vmware.loginsight.spock.util.Stream;

import java.util.Arrays;

import org.apache.logging.log4j.Logger;

public class ExtractedFieldProxy extends Any {

    static {
        // FieldTypeImpl's static block instantiates this class, which loads it and runs this
        // registration.
        getRegistry().register(ExtractedFieldProxy.class);
    }

    public static boolean USER_DEFINED = false;
    public static boolean CONTENT_PACK = true;
    public static boolean ONLY_CERTIFIED_CONTENT_PACKS = true;

    // Interface class to get
    // proxy inspectors
    public interface InspectorsGetter {
        /**
         * Get current proxy inspectors
         *
         * @param currentInspectors
         *            last set of inspectors returned
         *
         * @return current proxy inspectors
         * @throws Exception if fails to get the inspectors
         */
        Iterable<FieldTypeProxyImpl.ProxyInspector> get(Iterable<FieldTypeProxyImpl.ProxyInspector> currentInspectors)
                throws Exception;
    }

    /**
     * Proxy implementation whose inspectors are fetched from the installed {@link InspectorsGetter} and refetched
     * after a reset.
     */
    static class ExtractedFieldTypeProxyImpl extends FieldTypeProxyImpl {
        /**
         * Null until the first fetch; hasInspectors reports only whether a fetch has succeeded.
         */
        private Iterable<FieldTypeProxyImpl.ProxyInspector> inspectors = null;
        /**
         * Set by reset to force a fetch on the next getInspectors while keeping the old set, so it
         * can be handed to the getter.
         */
        private boolean wiped = false;

        private Object inspectorsLock = new Object();

        /**
         * Only marks the set as stale and does not clear it, so hasInspectors stays true after a
         * reset.
         */
        private void reset() {
            synchronized (inspectorsLock) {
                wiped = true;
            }
        }

        public boolean hasInspectors() {
            synchronized (inspectorsLock) {
                return inspectors != null;
            }
        }

        @Override
        public Iterable<FieldTypeProxyImpl.ProxyInspector> getInspectors() {
            try {
                synchronized (inspectorsLock) {
                    // Fetching under the lock makes concurrent callers wait, so one stale set
                    // leads to a single getter call.
                    if (wiped || inspectors == null) {
                        inspectors = inspectorsGetter.get(inspectors);
                        wiped = false;
                    }
                    return inspectors;
                }
            } catch (final Exception e) {
                logger.error("Exception while getting extractors: " + e);
                return Arrays.<FieldTypeProxyImpl.ProxyInspector> asList();
            }
        }
    }

    public ExtractedFieldTypeProxyImpl getImpl() {
        return impl;
    }

    @Override
    public FieldTypeImpl detect(final Stream<AnnotatedSubstring> values) {
        return impl.detect(values);
    }

    @Override
    protected void annotate(final AnnotatedString astring, final Annotation supertypeAnnotation, final int start, final int end) {
        impl.annotate(astring, supertypeAnnotation, start, end);
    }

    @Override
    public void reset() {
        // super.reset resets the registered subtypes; impl.reset then marks the inspectors for
        // fetching again.
        super.reset();
        impl.reset();
    }

    /**
     * Each instance has its own cached set, but all instances share the one static getter.
     */
    private final ExtractedFieldTypeProxyImpl impl = new ExtractedFieldTypeProxyImpl();

    private static InspectorsGetter inspectorsGetter = new InspectorsGetter() {

        @Override
        public Iterable<FieldTypeProxyImpl.ProxyInspector> get(
                final Iterable<FieldTypeProxyImpl.ProxyInspector> currentInspectors) {
            // Returns a non-null empty list, which is cached, so the error is logged again only
            // after a reset.
            logger.error("ExtractedFieldProxy.setInspectorsGetter was not invoked");
            return Arrays.<FieldTypeProxyImpl.ProxyInspector> asList();
        }
    };
    private static final Logger logger = CustomLogger.getLogger(ExtractedFieldProxy.class);

    /**
     * A new getter is not used by an implementation that already holds inspectors until that
     * implementation is reset.
     */
    public static void setInspectorsGetter(final InspectorsGetter inspectorsGetter) {
        ExtractedFieldProxy.inspectorsGetter = inspectorsGetter;
    }

    public static InspectorsGetter getInspectorsGetter() {
        return inspectorsGetter;
    }

}
