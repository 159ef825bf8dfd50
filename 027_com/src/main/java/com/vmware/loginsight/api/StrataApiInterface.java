/*
 * Exposes a StrataService implementation as a vAPI interface. Each nested method class declares
 * one operation's name, its input and output definitions from StrataDefinitions, and the errors it
 * may report. In doInvoke it pulls the named fields out of the incoming struct, calls the matching
 * impl method and converts the result back to a DataValue. The main constructor stores the
 * implementation and registers the fifteen method objects, and every invocation reads that shared
 * impl field and the skeleton's type converter. The other two constructors only choose how the
 * implementation is obtained.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.api.StrataService.StrataAggregationFunction;
import com.vmware.loginsight.api.StrataService.StrataGroupByField;
import com.vmware.loginsight.api.StrataService.StrataMessage;
import com.vmware.loginsight.api.StrataService.StrataMessageId;
import com.vmware.loginsight.api.StrataService.StrataQueryConstraints;
import com.vmware.loginsight.api.StrataService.StrataQueryId;
import com.vmware.loginsight.api.StrataService.StrataQueryRoutingId;
import com.vmware.vapi.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.bindings.ApiMethodSkeleton;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StructValueExtractor;
import com.vmware.vapi.bindings.TypeConverterImpl;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

import java.util.Arrays;
import java.util.List;

public class StrataApiInterface extends ApiInterfaceSkeleton {

    /**
     * Implementation that each doInvoke calls. It is assigned by the StrataService constructor
     * before any method object is registered, and it is handed back to the skeleton through
     * getImpl.
     */
    private StrataService impl;


    /**
     * Handles generate_query_id, which passes no arguments to impl and may report only
     * internal_server_error.
     */
    private class GenerateQueryIdApiMethod extends ApiMethodSkeleton {

        public GenerateQueryIdApiMethod() {
            // Every method class registers under StrataApiInterface.this.getIdentifier(), so it
            // can only be built from inside an enclosing instance, as the StrataService
            // constructor does. The name string, the input and output definitions and the error
            // names passed here together describe the operation to the skeleton.
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "generate_query_id",
                    StrataDefinitions.generateQueryIdInput,
                    StrataDefinitions.generateQueryIdOutput,
                    Arrays.asList("internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            // Nothing is read from this extractor because generateQueryId takes no arguments. The
            // result is converted against generateQueryIdOutput so that its shape matches the
            // output definition declared in the constructor.
            new StructValueExtractor(inStruct, StrataDefinitions.generateQueryIdInput, StrataApiInterface.this.getTypeConverter());
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.generateQueryId(),
                            StrataDefinitions.generateQueryIdOutput);
        }

    }


    /**
     * Handles cancel_query: one field in and no result out. It may report invalid_request,
     * timed_out or internal_server_error.
     */
    private class CancelQueryApiMethod extends ApiMethodSkeleton {

        public CancelQueryApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "cancel_query",
                    StrataDefinitions.cancelQueryInput,
                    StrataDefinitions.cancelQueryOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.cancelQueryInput, StrataApiInterface.this.getTypeConverter());
            // The string must match a field name in cancelQueryInput, and the cast relies on the
            // converter yielding a StrataQueryId for it. Any other type would throw
            // ClassCastException here, before impl is reached.
            StrataQueryId queryId = (StrataQueryId) extr.valueForField("query_id");
            impl.cancelQuery(
                    queryId);
            // The operation has no result, so the shared VoidValue instance is returned once impl
            // returns normally; an exception from cancelQuery skips this line.
            return VoidValue.getInstance();
        }

    }


    /**
     * Handles list_queries the same way as generate_query_id: no arguments to impl, the result
     * converted with listQueriesOutput, and only internal_server_error declared.
     */
    private class ListQueriesApiMethod extends ApiMethodSkeleton {

        public ListQueriesApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "list_queries",
                    StrataDefinitions.listQueriesInput,
                    StrataDefinitions.listQueriesOutput,
                    Arrays.asList("internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            new StructValueExtractor(inStruct, StrataDefinitions.listQueriesInput, StrataApiInterface.this.getTypeConverter());
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.listQueries(),
                            StrataDefinitions.listQueriesOutput);
        }

    }


    /**
     * Handles piql_query by reading five input fields and passing them to impl.piqlQuery in the
     * order query, wait_millis, from_result, count, query_id.
     */
    private class PiqlQueryApiMethod extends ApiMethodSkeleton {

        public PiqlQueryApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "piql_query",
                    StrataDefinitions.piqlQueryInput,
                    StrataDefinitions.piqlQueryOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            // The extractor is built against piqlQueryInput and the interface's converter. Each
            // valueForField call below returns an Object that is then cast to the Java type the
            // service method expects.
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.piqlQueryInput, StrataApiInterface.this.getTypeConverter());
            String query = (String) extr.valueForField("query");
            // Numeric fields are cast to boxed Long, not long, so a null from the extractor
            // reaches impl as null instead of failing on unboxing here.
            Long waitMillis = (Long) extr.valueForField("wait_millis");
            Long fromResult = (Long) extr.valueForField("from_result");
            Long count = (Long) extr.valueForField("count");
            StrataQueryId queryId = (StrataQueryId) extr.valueForField("query_id");
            // Adding or reordering service parameters means changing both this call and the field
            // reads above, since nothing links them but the order written here.
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.piqlQuery(
                            query,
                            waitMillis,
                            fromResult,
                            count,
                            queryId),
                    StrataDefinitions.piqlQueryOutput);
        }

    }


    /**
     * Handles message_query. It works like piql_query but adds start_time_millis, end_time_millis
     * and a constraints struct between count and query_id in the argument order.
     */
    private class MessageQueryApiMethod extends ApiMethodSkeleton {

        public MessageQueryApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "message_query",
                    StrataDefinitions.messageQueryInput,
                    StrataDefinitions.messageQueryOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.messageQueryInput, StrataApiInterface.this.getTypeConverter());
            String query = (String) extr.valueForField("query");
            Long waitMillis = (Long) extr.valueForField("wait_millis");
            Long fromResult = (Long) extr.valueForField("from_result");
            Long count = (Long) extr.valueForField("count");
            Long startTimeMillis = (Long) extr.valueForField("start_time_millis");
            Long endTimeMillis = (Long) extr.valueForField("end_time_millis");
            // Structured fields come back as the binding class, here StrataQueryConstraints,
            // produced by the interface's type converter.
            StrataQueryConstraints constraints = (StrataQueryConstraints) extr.valueForField("constraints");
            StrataQueryId queryId = (StrataQueryId) extr.valueForField("query_id");
            // The eight values go to impl.messageQuery in exactly the order they are read above.
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.messageQuery(
                            query,
                            waitMillis,
                            fromResult,
                            count,
                            startTimeMillis,
                            endTimeMillis,
                            constraints,
                            queryId),
                    StrataDefinitions.messageQueryOutput);
        }

    }


    /**
     * Handles incremental_message_query, which identifies its work by a StrataQueryRoutingId
     * rather than a StrataQueryId and takes only that id and wait_millis.
     */
    private class IncrementalMessageQueryApiMethod extends ApiMethodSkeleton {

        public IncrementalMessageQueryApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "incremental_message_query",
                    StrataDefinitions.incrementalMessageQueryInput,
                    StrataDefinitions.incrementalMessageQueryOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.incrementalMessageQueryInput, StrataApiInterface.this.getTypeConverter());
            StrataQueryRoutingId routingId = (StrataQueryRoutingId) extr.valueForField("routing_id");
            Long waitMillis = (Long) extr.valueForField("wait_millis");
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.incrementalMessageQuery(
                            routingId,
                            waitMillis),
                    StrataDefinitions.incrementalMessageQueryOutput);
        }

    }


    /**
     * Handles aggregation_query, the widest call here. Twelve fields are read and passed by
     * position to impl.aggregationQuery, so the order of the reads below must stay aligned with
     * that method's parameters.
     */
    private class AggregationQueryApiMethod extends ApiMethodSkeleton {

        public AggregationQueryApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "aggregation_query",
                    StrataDefinitions.aggregationQueryInput,
                    StrataDefinitions.aggregationQueryOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.aggregationQueryInput, StrataApiInterface.this.getTypeConverter());
            String query = (String) extr.valueForField("query");
            Long waitMillis = (Long) extr.valueForField("wait_millis");
            Long startTimeMillis = (Long) extr.valueForField("start_time_millis");
            Long endTimeMillis = (Long) extr.valueForField("end_time_millis");
            StrataQueryConstraints constraints = (StrataQueryConstraints) extr.valueForField("constraints");
            // The cast to List<StrataGroupByField> is unchecked: only the List type is verified at
            // runtime, so an element of another type would fail later, when impl reads it.
            List<StrataGroupByField> groupByFields = (List<StrataGroupByField>) extr.valueForField("group_by_fields");
            Boolean timeSeries = (Boolean) extr.valueForField("time_series");
            Long timeWindowGrouping = (Long) extr.valueForField("time_window_grouping");
            StrataAggregationFunction aggregationFunction = (StrataAggregationFunction) extr.valueForField("aggregation_function");
            String aggregationField = (String) extr.valueForField("aggregation_field");
            Long limit = (Long) extr.valueForField("limit");
            StrataQueryId queryId = (StrataQueryId) extr.valueForField("query_id");
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.aggregationQuery(
                            query,
                            waitMillis,
                            startTimeMillis,
                            endTimeMillis,
                            constraints,
                            groupByFields,
                            timeSeries,
                            timeWindowGrouping,
                            aggregationFunction,
                            aggregationField,
                            limit,
                            queryId),
                    StrataDefinitions.aggregationQueryOutput);
        }

    }


    /**
     * Handles incremental_aggregation_query, mirroring incremental_message_query: a routing id and
     * wait_millis go in, and the converted result comes out.
     */
    private class IncrementalAggregationQueryApiMethod extends ApiMethodSkeleton {

        public IncrementalAggregationQueryApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "incremental_aggregation_query",
                    StrataDefinitions.incrementalAggregationQueryInput,
                    StrataDefinitions.incrementalAggregationQueryOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.incrementalAggregationQueryInput, StrataApiInterface.this.getTypeConverter());
            StrataQueryRoutingId routingId = (StrataQueryRoutingId) extr.valueForField("routing_id");
            Long waitMillis = (Long) extr.valueForField("wait_millis");
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.incrementalAggregationQuery(
                            routingId,
                            waitMillis),
                    StrataDefinitions.incrementalAggregationQueryOutput);
        }

    }


    /**
     * Handles index_messages by handing a list of messages and a parser name to impl. It answers
     * with VoidValue because the call returns nothing.
     */
    private class IndexMessagesApiMethod extends ApiMethodSkeleton {

        public IndexMessagesApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "index_messages",
                    StrataDefinitions.indexMessagesInput,
                    StrataDefinitions.indexMessagesOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.indexMessagesInput, StrataApiInterface.this.getTypeConverter());
            // This is the same unchecked generic cast as group_by_fields: elements are not checked
            // to be StrataMessage until impl uses them.
            List<StrataMessage> messages = (List<StrataMessage>) extr.valueForField("messages");
            String parserName = (String) extr.valueForField("parser_name");
            impl.indexMessages(
                    messages,
                    parserName);
            // As with cancel_query, the VoidValue is returned only if indexMessages completes
            // without throwing.
            return VoidValue.getInstance();
        }

    }


    /**
     * Handles get_message: it looks up one message by its StrataMessageId and converts the impl
     * result with getMessageOutput.
     */
    private class GetMessageApiMethod extends ApiMethodSkeleton {

        public GetMessageApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "get_message",
                    StrataDefinitions.getMessageInput,
                    StrataDefinitions.getMessageOutput,
                    Arrays.asList("invalid_request", "timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.getMessageInput, StrataApiInterface.this.getTypeConverter());
            StrataMessageId messageId = (StrataMessageId) extr.valueForField("message_id");
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.getMessage(
                            messageId),
                    StrataDefinitions.getMessageOutput);
        }

    }


    /**
     * Handles flush_index. Unlike the query methods it declares no invalid_request, only timed_out
     * and internal_server_error.
     */
    private class FlushIndexApiMethod extends ApiMethodSkeleton {

        public FlushIndexApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "flush_index",
                    StrataDefinitions.flushIndexInput,
                    StrataDefinitions.flushIndexOutput,
                    Arrays.asList("timed_out", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.flushIndexInput, StrataApiInterface.this.getTypeConverter());
            // timeout_millis is passed through unchanged, null included, so its handling is left
            // to impl.flushIndex.
            Long timeoutMillis = (Long) extr.valueForField("timeout_millis");
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.flushIndex(
                            timeoutMillis),
                    StrataDefinitions.flushIndexOutput);
        }

    }


    /**
     * Handles get_config: no arguments to impl, and the result is converted with getConfigOutput.
     */
    private class GetConfigApiMethod extends ApiMethodSkeleton {

        public GetConfigApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "get_config",
                    StrataDefinitions.getConfigInput,
                    StrataDefinitions.getConfigOutput,
                    Arrays.asList("internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            new StructValueExtractor(inStruct, StrataDefinitions.getConfigInput, StrataApiInterface.this.getTypeConverter());
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.getConfig(),
                            StrataDefinitions.getConfigOutput);
        }

    }


    /**
     * Handles get_default_config in the same shape as get_config, but it calls
     * impl.getDefaultConfig.
     */
    private class GetDefaultConfigApiMethod extends ApiMethodSkeleton {

        public GetDefaultConfigApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "get_default_config",
                    StrataDefinitions.getDefaultConfigInput,
                    StrataDefinitions.getDefaultConfigOutput,
                    Arrays.asList("internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            new StructValueExtractor(inStruct, StrataDefinitions.getDefaultConfigInput, StrataApiInterface.this.getTypeConverter());
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.getDefaultConfig(),
                            StrataDefinitions.getDefaultConfigOutput);
        }

    }


    /**
     * Handles set_config by passing the xml string field to impl and returning VoidValue. It
     * declares invalid_request and internal_server_error, but not timed_out.
     */
    private class SetConfigApiMethod extends ApiMethodSkeleton {

        public SetConfigApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "set_config",
                    StrataDefinitions.setConfigInput,
                    StrataDefinitions.setConfigOutput,
                    Arrays.asList("invalid_request", "internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, StrataDefinitions.setConfigInput, StrataApiInterface.this.getTypeConverter());
            // The xml field is forwarded as the raw String read here; this class does no checking
            // of its content.
            String xml = (String) extr.valueForField("xml");
            impl.setConfig(
                    xml);
            return VoidValue.getInstance();
        }

    }


    /**
     * Handles get_version: no arguments to impl, only internal_server_error declared, and the
     * result converted with getVersionOutput.
     */
    private class GetVersionApiMethod extends ApiMethodSkeleton {

        public GetVersionApiMethod() {
            super(
                    StrataApiInterface.this.getIdentifier(),
                    "get_version",
                    StrataDefinitions.getVersionInput,
                    StrataDefinitions.getVersionOutput,
                    Arrays.asList("internal_server_error")
                    );
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            new StructValueExtractor(inStruct, StrataDefinitions.getVersionInput, StrataApiInterface.this.getTypeConverter());
            return StrataApiInterface.this.getTypeConverter().convertToVapi(
                    impl.getVersion(),
                            StrataDefinitions.getVersionOutput);
        }

    }


    /**
     * This no-argument form leaves createImplInstance to pick the implementation, with no class
     * supplied.
     */
    public StrataApiInterface() {
        // The cast selects the Class overload. A bare null would be ambiguous between the Class
        // and StrataService constructors and would not compile.
        this((Class<? extends StrataService>) null);
    }


    /**
     * Obtains the implementation through the skeleton's createImplInstance, given the requested
     * class, the fully qualified name of a default implementation class, and StrataService as the
     * required type. It then continues in the StrataService constructor.
     */
    public StrataApiInterface(Class<? extends StrataService> implClass) {
        this(createImplInstance(
                implClass,
                "com.vmware.loginsight.api.impl.StrataServiceImpl",
                StrataService.class));
    }


    /**
     * Main constructor, reached by the other two. It fixes the interface identifier, creates one
     * TypeConverterImpl shared by all method objects, stores impl and registers every operation.
     */
    public StrataApiInterface(StrataService impl) {
        super("com.vmware.loginsight.api.strata", new TypeConverterImpl());
        // impl is stored before the method objects are built; they read it only when invoked,
        // through the enclosing instance.
        this.impl = impl;
        // There is one registration per nested method class, fifteen in all, so adding an
        // operation means adding a nested class and a matching line here.
        registerMethod(new GenerateQueryIdApiMethod());
        registerMethod(new CancelQueryApiMethod());
        registerMethod(new ListQueriesApiMethod());
        registerMethod(new PiqlQueryApiMethod());
        registerMethod(new MessageQueryApiMethod());
        registerMethod(new IncrementalMessageQueryApiMethod());
        registerMethod(new AggregationQueryApiMethod());
        registerMethod(new IncrementalAggregationQueryApiMethod());
        registerMethod(new IndexMessagesApiMethod());
        registerMethod(new GetMessageApiMethod());
        registerMethod(new FlushIndexApiMethod());
        registerMethod(new GetConfigApiMethod());
        registerMethod(new GetDefaultConfigApiMethod());
        registerMethod(new SetConfigApiMethod());
        registerMethod(new GetVersionApiMethod());
    }


    /**
     * Returns the same impl object that every doInvoke calls, typed as the vAPI Service.
     */
    @Override
    protected Service getImpl() {
        return impl;
    }

}
