/*
 * Builds, once when the class is initialized, the vAPI binding type descriptors for a Strata query
 * and indexing service. There is one StructType per data structure, and each operation gets an
 * input StructType plus an output Type. Each struct is made from a map of wire field names to Type
 * objects and is tied to a binding class: a StrataService nested class for data structures, or the
 * generic StructValue for operation inputs. Where one type contains another, it goes through an
 * anonymous TypeReference whose resolve() reads the static field at call time, not at
 * construction. All descriptors land in public static fields that callers read after the static
 * block has finished.
 */
package com.vmware.loginsight.api;

import com.vmware.vapi.bindings.type.BooleanType;
import com.vmware.vapi.bindings.type.DoubleType;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.IntegerType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.bindings.type.VoidType;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state; every member is a static descriptor, and the static block below is the
 * only place in the class that assigns them.
 */
public class StrataDefinitions {
    /**
     * Data-structure descriptors, one per StrataService struct class. The static block builds them
     * in the same order they are declared here. They are not final, so reassigning one would
     * change what every TypeReference that returns it resolves to.
     */
    public static StructType strataMatchingTerm;
    public static StructType strataValue;
    public static StructType strataField;
    public static StructType strataFacetingField;
    public static StructType strataQueryConstraint;
    public static StructType strataQueryConstraints;
    public static StructType strataQueryId;
    public static StructType strataQueryRoutingId;
    public static StructType strataQueryStatus;
    public static StructType strataMessageId;
    public static StructType strataMessage;
    public static StructType strataTable;
    public static StructType strataQueryResult;
    public static StructType strataVersionInfo;
    public static StructType strataGroupByField;
    /**
     * Operation signatures come in Input/Output pairs. Each Input is a StructType of named
     * parameters. Each Output is typed as Type because it may be a TypeReference, a ListType, a
     * VoidType or a primitive type rather than a struct.
     */
    public static StructType generateQueryIdInput;
    public static Type generateQueryIdOutput;
    public static StructType cancelQueryInput;
    public static Type cancelQueryOutput;
    public static StructType listQueriesInput;
    public static Type listQueriesOutput;
    public static StructType piqlQueryInput;
    public static Type piqlQueryOutput;
    public static StructType messageQueryInput;
    public static Type messageQueryOutput;
    public static StructType incrementalMessageQueryInput;
    public static Type incrementalMessageQueryOutput;
    public static StructType aggregationQueryInput;
    public static Type aggregationQueryOutput;
    public static StructType incrementalAggregationQueryInput;
    public static Type incrementalAggregationQueryOutput;
    public static StructType indexMessagesInput;
    public static Type indexMessagesOutput;
    public static StructType getMessageInput;
    public static Type getMessageOutput;
    public static StructType flushIndexInput;
    public static Type flushIndexOutput;
    public static StructType getConfigInput;
    public static Type getConfigOutput;
    public static StructType getDefaultConfigInput;
    public static Type getDefaultConfigOutput;
    public static StructType setConfigInput;
    public static Type setConfigOutput;
    public static StructType getVersionInput;
    public static Type getVersionOutput;
    static {
        Map<String, Type> fields = null;
        // The one local map is replaced with a fresh HashMap before each descriptor. This gives
        // every StructType its own map, so the next type's put calls never reach a map already
        // handed to a constructor.
        fields = new HashMap<String, Type>();
        // Both matching-term fields, start_offset and value, are unwrapped, so a value of this
        // struct must carry both.
        fields.put(
                "start_offset",
                new IntegerType());
        fields.put(
                "value",
                new StringType());
        // Each StructType constructor takes the qualified struct name, the field map and the
        // binding class; every name here shares the com.vmware.loginsight.api.strata prefix.
        strataMatchingTerm = new StructType(
                "com.vmware.loginsight.api.strata.strata_matching_term",
                fields, StrataService.StrataMatchingTerm.class);

        fields = new HashMap<String, Type>();
        // The type field is bound to the StrataService.StrataType enum class through EnumType.
        fields.put(
                "type",
                new EnumType(
                        StrataService.StrataType.class));
        fields.put(
                "value",
                new StringType());
        // Only numeric_value is wrapped in OptionalType, so a strataValue can hold its type and
        // text with the double left unset.
        fields.put(
                "numeric_value",
                new OptionalType(
                        new DoubleType()));
        strataValue = new StructType(
                "com.vmware.loginsight.api.strata.strata_value",
                fields, StrataService.StrataValue.class);

        fields = new HashMap<String, Type>();
        fields.put(
                "name",
                new StringType());
        // Nests strataValue through a TypeReference. That field was assigned a few statements
        // earlier, and resolve() returns whatever the static field holds at the moment it is
        // called.
        fields.put(
                "value",
                new TypeReference() {
                    public Type resolve() {
                        return strataValue;
                    }
                });
        // Here is_extracted and start_offset are optional, whereas strataFacetingField below
        // declares is_extracted as a required BooleanType.
        fields.put(
                "is_extracted",
                new OptionalType(
                        new BooleanType()));
        fields.put(
                "start_offset",
                new OptionalType(
                        new IntegerType()));
        strataField = new StructType(
                "com.vmware.loginsight.api.strata.strata_field",
                fields, StrataService.StrataField.class);

        fields = new HashMap<String, Type>();
        fields.put(
                "name",
                new StringType());
        // All three faceting-field entries are unwrapped, so both flags must be present on every
        // value.
        fields.put(
                "is_number",
                new BooleanType());
        fields.put(
                "is_extracted",
                new BooleanType());
        strataFacetingField = new StructType(
                "com.vmware.loginsight.api.strata.strata_faceting_field",
                fields, StrataService.StrataFacetingField.class);

        fields = new HashMap<String, Type>();
        fields.put(
                "field_name",
                new StringType());
        fields.put(
                "field_val",
                new StringType());
        // The operator is bound to the StrataService.StrataConstraintOperator enum class;
        // field_name and field_val are plain required strings.
        fields.put(
                "operator",
                new EnumType(
                        StrataService.StrataConstraintOperator.class));
        strataQueryConstraint = new StructType(
                "com.vmware.loginsight.api.strata.strata_query_constraint",
                fields, StrataService.StrataQueryConstraint.class);

        fields = new HashMap<String, Type>();
        // An optional list whose elements are themselves lists of strataQueryConstraint. For
        // example, [[a, b], [c]] holds two inner lists, with two constraints and one constraint.
        // An unset field and an empty outer list are distinct values.
        fields.put(
                "constraints",
                new OptionalType(
                        new ListType(
                        new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataQueryConstraint;
                            }
                        }))));
        strataQueryConstraints = new StructType(
                "com.vmware.loginsight.api.strata.strata_query_constraints",
                fields, StrataService.StrataQueryConstraints.class);

        // strataQueryId and strataQueryRoutingId both hold a single string id. They are still
        // separate descriptors with different struct names and binding classes.
        fields = new HashMap<String, Type>();
        fields.put(
                "id",
                new StringType());
        strataQueryId = new StructType(
                "com.vmware.loginsight.api.strata.strata_query_id",
                fields, StrataService.StrataQueryId.class);

        fields = new HashMap<String, Type>();
        fields.put(
                "id",
                new StringType());
        strataQueryRoutingId = new StructType(
                "com.vmware.loginsight.api.strata.strata_query_routing_id",
                fields, StrataService.StrataQueryRoutingId.class);

        fields = new HashMap<String, Type>();
        // The status embeds the strataQueryId struct rather than a raw string; elapse and pending
        // are required alongside it.
        fields.put(
                "id",
                new TypeReference() {
                    public Type resolve() {
                        return strataQueryId;
                    }
                });
        fields.put(
                "elapse",
                new IntegerType());
        fields.put(
                "pending",
                new BooleanType());
        strataQueryStatus = new StructType(
                "com.vmware.loginsight.api.strata.strata_query_status",
                fields, StrataService.StrataQueryStatus.class);

        // A message id is four required integers: bucket_high, bucket_low, segment_offset and
        // message_index.
        fields = new HashMap<String, Type>();
        fields.put(
                "bucket_high",
                new IntegerType());
        fields.put(
                "bucket_low",
                new IntegerType());
        fields.put(
                "segment_offset",
                new IntegerType());
        fields.put(
                "message_index",
                new IntegerType());
        strataMessageId = new StructType(
                "com.vmware.loginsight.api.strata.strata_message_id",
                fields, StrataService.StrataMessageId.class);

        fields = new HashMap<String, Type>();
        // Only message_text is unwrapped. The id, both timestamps, matching_terms and fields are
        // all optional, so the smallest valid message is its text alone.
        fields.put(
                "message_text",
                new StringType());
        fields.put(
                "message_id",
                new OptionalType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataMessageId;
                            }
                        }));
        fields.put(
                "message_timestamp",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "arrival_timestamp",
                new OptionalType(
                        new IntegerType()));
        // Each optional list is wrapped as OptionalType(ListType(TypeReference)), so an element
        // type is only looked up when the list is handled.
        fields.put(
                "matching_terms",
                new OptionalType(
                        new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataMatchingTerm;
                            }
                        })));
        fields.put(
                "fields",
                new OptionalType(
                        new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataField;
                            }
                        })));
        strataMessage = new StructType(
                "com.vmware.loginsight.api.strata.strata_message",
                fields, StrataService.StrataMessage.class);

        fields = new HashMap<String, Type>();
        // Both table fields are required. headers is a flat list of strings, and values is a list
        // of lists of strataValue, so a value has the shape [[v1, v2], [v3, v4]].
        fields.put(
                "headers",
                new ListType(
                        new StringType()));
        fields.put(
                "values",
                new ListType(
                        new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataValue;
                            }
                        })));
        strataTable = new StructType(
                "com.vmware.loginsight.api.strata.strata_table",
                fields, StrataService.StrataTable.class);

        fields = new HashMap<String, Type>();
        // Every field of strataQueryResult is required except table, which is wrapped in
        // OptionalType.
        fields.put(
                "query_id",
                new TypeReference() {
                    public Type resolve() {
                        return strataQueryId;
                    }
                });
        fields.put(
                "messages",
                new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataMessage;
                            }
                        }));
        fields.put(
                "faceting_fields",
                new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataFacetingField;
                            }
                        }));
        fields.put(
                "table",
                new OptionalType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataTable;
                            }
                        }));
        fields.put(
                "more_incremental_results",
                new BooleanType());
        fields.put(
                "total",
                new IntegerType());
        // routing_id uses the same strataQueryRoutingId descriptor that the two incremental query
        // inputs below require, so a routing id taken from a result matches the shape those inputs
        // accept.
        fields.put(
                "routing_id",
                new TypeReference() {
                    public Type resolve() {
                        return strataQueryRoutingId;
                    }
                });
        strataQueryResult = new StructType(
                "com.vmware.loginsight.api.strata.strata_query_result",
                fields, StrataService.StrataQueryResult.class);

        fields = new HashMap<String, Type>();
        // The version info has seven required fields: the version string, three integer parts
        // (major, minor, revision), build and packager strings, and an integer timestamp.
        fields.put(
                "version",
                new StringType());
        fields.put(
                "major",
                new IntegerType());
        fields.put(
                "minor",
                new IntegerType());
        fields.put(
                "revision",
                new IntegerType());
        fields.put(
                "build",
                new StringType());
        fields.put(
                "packager",
                new StringType());
        fields.put(
                "timestamp",
                new IntegerType());
        strataVersionInfo = new StructType(
                "com.vmware.loginsight.api.strata.strata_version_info",
                fields, StrataService.StrataVersionInfo.class);

        fields = new HashMap<String, Type>();
        fields.put(
                "field_name",
                new StringType());
        // The grouping kind is bound to the StrataService.StrataGroupByType enum; field_name and
        // group_by_value are required strings.
        fields.put(
                "group_by_type",
                new EnumType(
                        StrataService.StrataGroupByType.class));
        fields.put(
                "group_by_value",
                new StringType());
        strataGroupByField = new StructType(
                "com.vmware.loginsight.api.strata.strata_group_by_field",
                fields, StrataService.StrataGroupByField.class);

        // generateQueryId takes no parameters. Its input struct is built from an empty map and
        // bound to the generic StructValue class instead of a dedicated binding class.
        fields = new HashMap<String, Type>();
        generateQueryIdInput = new StructType(
                "com.vmware.loginsight.api.strata.generate_query_id_input",
                fields, com.vmware.vapi.data.StructValue.class);
        // The output is a TypeReference rather than strataQueryId itself, so it follows the field
        // at resolve time. Since the field is already set, both give the same descriptor unless
        // the field is reassigned.
        generateQueryIdOutput = new TypeReference() {
            public Type resolve() {
                return strataQueryId;
            }
        };

        fields = new HashMap<String, Type>();
        // cancelQuery requires the query id struct, and its output is VoidType, so it returns no
        // value.
        fields.put(
                "query_id",
                new TypeReference() {
                    public Type resolve() {
                        return strataQueryId;
                    }
                });
        cancelQueryInput = new StructType(
                "com.vmware.loginsight.api.strata.cancel_query_input",
                fields, com.vmware.vapi.data.StructValue.class);
        cancelQueryOutput = new VoidType();

        fields = new HashMap<String, Type>();
        // listQueries takes no parameters and returns a list whose element type resolves to
        // strataQueryStatus.
        listQueriesInput = new StructType(
                "com.vmware.loginsight.api.strata.list_queries_input",
                fields, com.vmware.vapi.data.StructValue.class);
        listQueriesOutput = new ListType(
                new TypeReference() {
                    public Type resolve() {
                        return strataQueryStatus;
                    }
                });

        fields = new HashMap<String, Type>();
        // In the PIQL input only query is required. wait_millis, from_result, count and an
        // existing query_id may each be left unset.
        fields.put(
                "query",
                new StringType());
        fields.put(
                "wait_millis",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "from_result",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "count",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "query_id",
                new OptionalType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataQueryId;
                            }
                        }));
        piqlQueryInput = new StructType(
                "com.vmware.loginsight.api.strata.piql_query_input",
                fields, com.vmware.vapi.data.StructValue.class);
        // PIQL, message and aggregation queries, and both incremental variants, all declare
        // outputs that resolve to the same strataQueryResult descriptor.
        piqlQueryOutput = new TypeReference() {
            public Type resolve() {
                return strataQueryResult;
            }
        };

        fields = new HashMap<String, Type>();
        // Unlike the PIQL input, the message query makes query itself optional. It adds time
        // bounds and the constraints struct, so a call may, for instance, set only
        // start_time_millis and end_time_millis.
        fields.put(
                "query",
                new OptionalType(
                        new StringType()));
        fields.put(
                "wait_millis",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "from_result",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "count",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "start_time_millis",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "end_time_millis",
                new OptionalType(
                        new IntegerType()));
        // Refers to the wrapper struct strataQueryConstraints, not to its nested list directly, so
        // the value passed here is a struct holding the optional list of lists.
        fields.put(
                "constraints",
                new OptionalType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataQueryConstraints;
                            }
                        }));
        fields.put(
                "query_id",
                new OptionalType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataQueryId;
                            }
                        }));
        messageQueryInput = new StructType(
                "com.vmware.loginsight.api.strata.message_query_input",
                fields, com.vmware.vapi.data.StructValue.class);
        messageQueryOutput = new TypeReference() {
            public Type resolve() {
                return strataQueryResult;
            }
        };

        fields = new HashMap<String, Type>();
        // The incremental message input requires a routing_id struct and accepts an optional
        // wait_millis; it has no query text or paging fields.
        fields.put(
                "routing_id",
                new TypeReference() {
                    public Type resolve() {
                        return strataQueryRoutingId;
                    }
                });
        fields.put(
                "wait_millis",
                new OptionalType(
                        new IntegerType()));
        incrementalMessageQueryInput = new StructType(
                "com.vmware.loginsight.api.strata.incremental_message_query_input",
                fields, com.vmware.vapi.data.StructValue.class);
        incrementalMessageQueryOutput = new TypeReference() {
            public Type resolve() {
                return strataQueryResult;
            }
        };

        fields = new HashMap<String, Type>();
        // All twelve aggregation parameters are wrapped in OptionalType, so a struct with no
        // fields set still matches this shape.
        fields.put(
                "query",
                new OptionalType(
                        new StringType()));
        fields.put(
                "wait_millis",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "start_time_millis",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "end_time_millis",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "constraints",
                new OptionalType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataQueryConstraints;
                            }
                        }));
        // group_by_fields is an optional list of strataGroupByField structs, each naming a field,
        // an enum grouping kind and a grouping value.
        fields.put(
                "group_by_fields",
                new OptionalType(
                        new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataGroupByField;
                            }
                        })));
        fields.put(
                "time_series",
                new OptionalType(
                        new BooleanType()));
        fields.put(
                "time_window_grouping",
                new OptionalType(
                        new IntegerType()));
        // The aggregation function is an optional enum bound to
        // StrataService.StrataAggregationFunction; aggregation_field is a separate optional
        // string.
        fields.put(
                "aggregation_function",
                new OptionalType(
                        new EnumType(
                                StrataService.StrataAggregationFunction.class)));
        fields.put(
                "aggregation_field",
                new OptionalType(
                        new StringType()));
        fields.put(
                "limit",
                new OptionalType(
                        new IntegerType()));
        fields.put(
                "query_id",
                new OptionalType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataQueryId;
                            }
                        }));
        aggregationQueryInput = new StructType(
                "com.vmware.loginsight.api.strata.aggregation_query_input",
                fields, com.vmware.vapi.data.StructValue.class);
        aggregationQueryOutput = new TypeReference() {
            public Type resolve() {
                return strataQueryResult;
            }
        };

        fields = new HashMap<String, Type>();
        // Same two fields as incrementalMessageQueryInput; the two inputs differ only in their
        // struct names.
        fields.put(
                "routing_id",
                new TypeReference() {
                    public Type resolve() {
                        return strataQueryRoutingId;
                    }
                });
        fields.put(
                "wait_millis",
                new OptionalType(
                        new IntegerType()));
        incrementalAggregationQueryInput = new StructType(
                "com.vmware.loginsight.api.strata.incremental_aggregation_query_input",
                fields, com.vmware.vapi.data.StructValue.class);
        incrementalAggregationQueryOutput = new TypeReference() {
            public Type resolve() {
                return strataQueryResult;
            }
        };

        fields = new HashMap<String, Type>();
        // Indexing requires a list of strataMessage structs, and each element needs at least
        // message_text because that is its only required field. parser_name is optional, and the
        // output is VoidType.
        fields.put(
                "messages",
                new ListType(
                        new TypeReference() {
                            public Type resolve() {
                                return strataMessage;
                            }
                        }));
        fields.put(
                "parser_name",
                new OptionalType(
                        new StringType()));
        indexMessagesInput = new StructType(
                "com.vmware.loginsight.api.strata.index_messages_input",
                fields, com.vmware.vapi.data.StructValue.class);
        indexMessagesOutput = new VoidType();

        fields = new HashMap<String, Type>();
        // getMessage requires the four-integer message id struct and returns a single
        // strataMessage.
        fields.put(
                "message_id",
                new TypeReference() {
                    public Type resolve() {
                        return strataMessageId;
                    }
                });
        getMessageInput = new StructType(
                "com.vmware.loginsight.api.strata.get_message_input",
                fields, com.vmware.vapi.data.StructValue.class);
        getMessageOutput = new TypeReference() {
            public Type resolve() {
                return strataMessage;
            }
        };

        fields = new HashMap<String, Type>();
        // flushIndex takes an optional timeout_millis and returns a plain boolean rather than a
        // struct.
        fields.put(
                "timeout_millis",
                new OptionalType(
                        new IntegerType()));
        flushIndexInput = new StructType(
                "com.vmware.loginsight.api.strata.flush_index_input",
                fields, com.vmware.vapi.data.StructValue.class);
        flushIndexOutput = new BooleanType();

        fields = new HashMap<String, Type>();
        // getConfig and getDefaultConfig both take an empty input struct and return a bare string.
        getConfigInput = new StructType(
                "com.vmware.loginsight.api.strata.get_config_input",
                fields, com.vmware.vapi.data.StructValue.class);
        getConfigOutput = new StringType();

        fields = new HashMap<String, Type>();
        getDefaultConfigInput = new StructType(
                "com.vmware.loginsight.api.strata.get_default_config_input",
                fields, com.vmware.vapi.data.StructValue.class);
        getDefaultConfigOutput = new StringType();

        fields = new HashMap<String, Type>();
        // setConfig requires one string parameter named xml and returns nothing.
        fields.put(
                "xml",
                new StringType());
        setConfigInput = new StructType(
                "com.vmware.loginsight.api.strata.set_config_input",
                fields, com.vmware.vapi.data.StructValue.class);
        setConfigOutput = new VoidType();

        fields = new HashMap<String, Type>();
        // getVersion takes no parameters; its output resolves to strataVersionInfo, the last
        // descriptor the static block sets.
        getVersionInput = new StructType(
                "com.vmware.loginsight.api.strata.get_version_input",
                fields, com.vmware.vapi.data.StructValue.class);
        getVersionOutput = new TypeReference() {
            public Type resolve() {
                return strataVersionInfo;
            }
        };

    }
}
