// Stand-in for the Xenon service framework's QueryTask (the framework is not on Maven Central): a
// boolean query over document fields, with the links it found.
package com.vmware.xenon.services.common;

import com.vmware.xenon.common.ServiceDocument;
import com.vmware.xenon.common.ServiceDocumentQueryResult;
import com.vmware.xenon.common.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QueryTask extends ServiceDocument {

    public static class QueryTerm {
        public enum MatchType {
            TERM, PREFIX, WILDCARD
        }

        public String propertyName;
        public String matchValue;
        public MatchType matchType = MatchType.TERM;
    }

    public static class Query {
        public enum Occurance {
            MUST_OCCUR, MUST_NOT_OCCUR, SHOULD_OCCUR
        }

        public Occurance occurance = Occurance.MUST_OCCUR;
        public QueryTerm term;
        public List<Query> booleanClauses;

        public Query setOccurance(Occurance occurance) {
            this.occurance = occurance;
            return this;
        }

        public Query setTermPropertyName(String propertyName) {
            term().propertyName = propertyName;
            return this;
        }

        public Query setTermMatchValue(String matchValue) {
            term().matchValue = matchValue;
            return this;
        }

        public Query setTermMatchType(QueryTerm.MatchType matchType) {
            term().matchType = matchType;
            return this;
        }

        public Query addBooleanClause(Query clause) {
            if (booleanClauses == null) {
                booleanClauses = new ArrayList<>();
            }
            booleanClauses.add(clause);
            return this;
        }

        private QueryTerm term() {
            if (term == null) {
                term = new QueryTerm();
            }
            return term;
        }

        public static class Builder {
            private final Query query = new Query();

            public static Builder create() {
                return new Builder();
            }

            public Builder addKindFieldClause(Class<?> kind) {
                return addKindFieldClause(kind, Occurance.MUST_OCCUR);
            }

            public Builder addKindFieldClause(Class<?> kind, Occurance occurance) {
                return addFieldClause(ServiceDocument.FIELD_NAME_KIND, Utils.buildKind(kind), occurance);
            }

            public Builder addFieldClause(String field, String value) {
                return addFieldClause(field, value, Occurance.MUST_OCCUR);
            }

            public Builder addFieldClause(String field, String value, Occurance occurance) {
                query.addBooleanClause(new Query().setTermPropertyName(field).setTermMatchValue(value)
                        .setOccurance(occurance));
                return this;
            }

            public Builder addCollectionItemClause(String field, String value, Occurance occurance) {
                return addFieldClause(QuerySpecification.buildCollectionItemName(field), value, occurance);
            }

            public Builder addInCollectionItemClause(String field, Collection<String> values, Occurance occurance) {
                Query in = new Query().setOccurance(occurance);
                for (String value : values) {
                    in.addBooleanClause(new Query().setTermPropertyName(QuerySpecification.buildCollectionItemName(field))
                            .setTermMatchValue(value).setOccurance(Occurance.SHOULD_OCCUR));
                }
                query.addBooleanClause(in);
                return this;
            }

            public Builder addClause(Query clause) {
                query.addBooleanClause(clause);
                return this;
            }

            public Query build() {
                return query;
            }
        }
    }

    public static class QuerySpecification {
        public static final String COLLECTION_ITEM_SUFFIX = "item";

        public Query query;
        public Integer resultLimit;

        public static String buildCollectionItemName(String field) {
            return field + "." + COLLECTION_ITEM_SUFFIX;
        }
    }

    public static class Builder {
        private final QueryTask task = new QueryTask();

        public static Builder createDirectTask() {
            return new Builder();
        }

        public Builder setQuery(Query query) {
            task.querySpec.query = query;
            return this;
        }

        public Builder setResultLimit(int resultLimit) {
            task.querySpec.resultLimit = resultLimit;
            return this;
        }

        public QueryTask build() {
            return task;
        }
    }

    public QuerySpecification querySpec = new QuerySpecification();
    public ServiceDocumentQueryResult results;
}
