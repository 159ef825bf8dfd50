/*
 * Client-side proxy that turns each StrataService call into a remote invocation on the interface
 * "com.vmware.loginsight.api.strata". Every method follows the same steps. It creates a
 * StructValueBuilder from the operation's input type in StrataDefinitions and the inherited
 * converter, and adds each argument under its wire field name. It then calls the inherited
 * invokeMethod with a MethodIdentifier that names the operation, together with the matching output
 * type. The returned Object is cast to the Java result type, and void operations discard it. The
 * class declares no fields of its own: ifaceId and converter come from Stub and are set up by the
 * constructor call to super.
 */
package com.vmware.loginsight.api;

import com.vmware.vapi.bindings.StructValueBuilder;
import com.vmware.vapi.bindings.Stub;
import com.vmware.vapi.bindings.TypeConverterImpl;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.util.List;

public class StrataStub extends Stub implements StrataService {

    /**
     * Fixes the interface identifier once for all calls; the fresh TypeConverterImpl becomes the
     * converter that every method hands to its StructValueBuilder.
     */
    public StrataStub(ProtocolConnection connection) {
        super(connection, new InterfaceIdentifier("com.vmware.loginsight.api.strata"), new TypeConverterImpl());
    }

    @Override
    public StrataQueryId generateQueryId() {
        // No arguments are added, so the request is sent exactly as built from
        // generateQueryIdInput.
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.generateQueryIdInput, converter);
        StrataQueryId result = null;
        // invokeMethod returns a plain Object shaped by generateQueryIdOutput; the cast throws
        // ClassCastException if the converted value is not a StrataQueryId.
        result = (StrataQueryId) invokeMethod(
            new MethodIdentifier(ifaceId, "generate_query_id"), strBuilder, StrataDefinitions.generateQueryIdOutput);
        return result;
    }

    @Override
    public void cancelQuery(StrataQueryId queryId) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.cancelQueryInput, converter);
        // "query_id" is the wire field name and has to agree with cancelQueryInput, not with the
        // Java parameter name.
        strBuilder.addStructField("query_id", queryId);
        // The return value is ignored; for this void operation a failure can reach the caller only
        // as an exception thrown out of invokeMethod.
        invokeMethod(
            new MethodIdentifier(ifaceId, "cancel_query"), strBuilder, StrataDefinitions.cancelQueryOutput);
    }

    @Override
    public List<StrataQueryStatus> listQueries() {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.listQueriesInput, converter);
        List<StrataQueryStatus> result = null;
        // The generic cast is unchecked: only the List itself is cast here, so an element of
        // another type surfaces only when a caller reads it.
        result = (List<StrataQueryStatus>) invokeMethod(
            new MethodIdentifier(ifaceId, "list_queries"), strBuilder, StrataDefinitions.listQueriesOutput);
        return result;
    }

    @Override
    public StrataQueryResult piqlQuery(String query, Long waitMillis, Long fromResult, Long count, StrataQueryId queryId) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.piqlQueryInput, converter);
        // Arguments are boxed types, so any of them may be null; each is handed to addStructField
        // as is, with no checks in the stub.
        strBuilder.addStructField("query", query);
        strBuilder.addStructField("wait_millis", waitMillis);
        strBuilder.addStructField("from_result", fromResult);
        strBuilder.addStructField("count", count);
        strBuilder.addStructField("query_id", queryId);
        StrataQueryResult result = null;
        result = (StrataQueryResult) invokeMethod(
            new MethodIdentifier(ifaceId, "piql_query"), strBuilder, StrataDefinitions.piqlQueryOutput);
        return result;
    }

    @Override
    public StrataQueryResult messageQuery(String query, Long waitMillis, Long fromResult, Long count, Long startTimeMillis, Long endTimeMillis, StrataQueryConstraints constraints, StrataQueryId queryId) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.messageQueryInput, converter);
        // Same fields as piqlQuery except from/count paging is joined by start_time_millis,
        // end_time_millis and constraints; no relation between start and end is checked here.
        strBuilder.addStructField("query", query);
        strBuilder.addStructField("wait_millis", waitMillis);
        strBuilder.addStructField("from_result", fromResult);
        strBuilder.addStructField("count", count);
        strBuilder.addStructField("start_time_millis", startTimeMillis);
        strBuilder.addStructField("end_time_millis", endTimeMillis);
        strBuilder.addStructField("constraints", constraints);
        strBuilder.addStructField("query_id", queryId);
        StrataQueryResult result = null;
        result = (StrataQueryResult) invokeMethod(
            new MethodIdentifier(ifaceId, "message_query"), strBuilder, StrataDefinitions.messageQueryOutput);
        return result;
    }

    @Override
    public StrataQueryResult incrementalMessageQuery(StrataQueryRoutingId routingId, Long waitMillis) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.incrementalMessageQueryInput, converter);
        // Takes a routing id instead of query text, so the request carries only routing_id and
        // wait_millis.
        strBuilder.addStructField("routing_id", routingId);
        strBuilder.addStructField("wait_millis", waitMillis);
        StrataQueryResult result = null;
        result = (StrataQueryResult) invokeMethod(
            new MethodIdentifier(ifaceId, "incremental_message_query"), strBuilder, StrataDefinitions.incrementalMessageQueryOutput);
        return result;
    }

    @Override
    public StrataQueryResult aggregationQuery(String query, Long waitMillis, Long startTimeMillis, Long endTimeMillis, StrataQueryConstraints constraints, List<StrataGroupByField> groupByFields, Boolean timeSeries, Long timeWindowGrouping, StrataAggregationFunction aggregationFunction, String aggregationField, Long limit, StrataQueryId queryId) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.aggregationQueryInput, converter);
        // All twelve arguments become twelve fields of aggregationQueryInput, copied without
        // validation; groupByFields is passed as a List and converted by the builder through the
        // converter.
        strBuilder.addStructField("query", query);
        strBuilder.addStructField("wait_millis", waitMillis);
        strBuilder.addStructField("start_time_millis", startTimeMillis);
        strBuilder.addStructField("end_time_millis", endTimeMillis);
        strBuilder.addStructField("constraints", constraints);
        strBuilder.addStructField("group_by_fields", groupByFields);
        strBuilder.addStructField("time_series", timeSeries);
        strBuilder.addStructField("time_window_grouping", timeWindowGrouping);
        strBuilder.addStructField("aggregation_function", aggregationFunction);
        strBuilder.addStructField("aggregation_field", aggregationField);
        strBuilder.addStructField("limit", limit);
        strBuilder.addStructField("query_id", queryId);
        StrataQueryResult result = null;
        result = (StrataQueryResult) invokeMethod(
            new MethodIdentifier(ifaceId, "aggregation_query"), strBuilder, StrataDefinitions.aggregationQueryOutput);
        return result;
    }

    @Override
    public StrataQueryResult incrementalAggregationQuery(StrataQueryRoutingId routingId, Long waitMillis) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.incrementalAggregationQueryInput, converter);
        // Mirrors incrementalMessageQuery but targets incremental_aggregation_query with its own
        // input and output types.
        strBuilder.addStructField("routing_id", routingId);
        strBuilder.addStructField("wait_millis", waitMillis);
        StrataQueryResult result = null;
        result = (StrataQueryResult) invokeMethod(
            new MethodIdentifier(ifaceId, "incremental_aggregation_query"), strBuilder, StrataDefinitions.incrementalAggregationQueryOutput);
        return result;
    }

    @Override
    public void indexMessages(List<StrataMessage> messages, String parserName) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.indexMessagesInput, converter);
        // The whole messages list goes into one request along with parser_name; nothing is split
        // or batched here.
        strBuilder.addStructField("messages", messages);
        strBuilder.addStructField("parser_name", parserName);
        invokeMethod(
            new MethodIdentifier(ifaceId, "index_messages"), strBuilder, StrataDefinitions.indexMessagesOutput);
    }

    @Override
    public StrataMessage getMessage(StrataMessageId messageId) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.getMessageInput, converter);
        strBuilder.addStructField("message_id", messageId);
        StrataMessage result = null;
        // Cast assumes getMessageOutput converts to StrataMessage; a mismatch raises
        // ClassCastException.
        result = (StrataMessage) invokeMethod(
            new MethodIdentifier(ifaceId, "get_message"), strBuilder, StrataDefinitions.getMessageOutput);
        return result;
    }

    @Override
    public boolean flushIndex(Long timeoutMillis) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.flushIndexInput, converter);
        strBuilder.addStructField("timeout_millis", timeoutMillis);
        Boolean result = null;
        // The Boolean from invokeMethod is auto-unboxed on return to the primitive boolean the
        // interface declares.
        result = (Boolean) invokeMethod(
            new MethodIdentifier(ifaceId, "flush_index"), strBuilder, StrataDefinitions.flushIndexOutput);
        return result;
    }

    @Override
    public String getConfig() {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.getConfigInput, converter);
        String result = null;
        // get_config and get_default_config both return their result as a single String.
        result = (String) invokeMethod(
            new MethodIdentifier(ifaceId, "get_config"), strBuilder, StrataDefinitions.getConfigOutput);
        return result;
    }

    @Override
    public String getDefaultConfig() {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.getDefaultConfigInput, converter);
        String result = null;
        result = (String) invokeMethod(
            new MethodIdentifier(ifaceId, "get_default_config"), strBuilder, StrataDefinitions.getDefaultConfigOutput);
        return result;
    }

    @Override
    public void setConfig(String xml) {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.setConfigInput, converter);
        // The xml string is sent as a single field; its content is not parsed or validated in the
        // stub.
        strBuilder.addStructField("xml", xml);
        invokeMethod(
            new MethodIdentifier(ifaceId, "set_config"), strBuilder, StrataDefinitions.setConfigOutput);
    }

    @Override
    public StrataVersionInfo getVersion() {
        StructValueBuilder strBuilder = new StructValueBuilder(StrataDefinitions.getVersionInput, converter);
        StrataVersionInfo result = null;
        // Cast assumes getVersionOutput converts to StrataVersionInfo.
        result = (StrataVersionInfo) invokeMethod(
            new MethodIdentifier(ifaceId, "get_version"), strBuilder, StrataDefinitions.getVersionOutput);
        return result;
    }

}
