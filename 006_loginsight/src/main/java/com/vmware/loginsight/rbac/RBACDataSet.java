/*
 * A named, typed data set whose definition is a JSON string containing a "constraints" array. Each
 * setter writes through to saveData unless editing is on. save() clears editing and persists every
 * field, so a batch edit is setEditing(true), then several setters, then save(). Static helpers
 * group the constraint lists of many data sets by Type, serialize them to JSON strings keyed by
 * type name, and parse them back.
 */
package com.vmware.loginsight.rbac;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class RBACDataSet {

	/**
	 * Each type carries a stored int code: OR is 0 and AND is 1.
	 */
	public static enum Type {
		OR(0),
		AND(1);

		private int value;
		private Type(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Searches the values linearly. An unknown code such as 2 throws IllegalArgumentException.
		 */
		public static Type fromValue(int value) {
			for (Type type : Type.values()) {
				if (type.value == value) {
					return type;
				}
			}
			throw new IllegalArgumentException("Invalid value " + value + " for RBACDataSet type.");
		}
	}

	private UUID id;
	private String name;
	private String description;
	private Type type;
	private String definition;
	/**
	 * Starts out false, so each setter persists immediately until setEditing(true) is called.
	 */
	private boolean editing;

	public RBACDataSet(String name, String description, Type type, String definition) {
		// A new data set gets a random UUID.
		this(UUID.randomUUID(), name, description, type, definition);
	}

	public RBACDataSet(UUID id, String name, String description, Type type, String definition) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.definition = definition;
	}

	public UUID getId() {
		return id;
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	public String getName() {
		return name;
	}

	/**
	 * The field is assigned before save, so if save throws, the in-memory value has already
	 * changed.
	 */
	public void setName(String name) throws RBACException {
		this.name = name;
		if (!editing) save();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws RBACException {
		this.description = description;
		if (!editing) save();
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) throws RBACException {
		this.type = type;
		if (!editing) save();
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) throws RBACException {
		this.definition = definition;
		if (!editing) save();
	}

	/**
	 * Editing is cleared before saveData runs, so it stays false even if saveData throws.
	 */
	public void save() throws RBACException {
		editing = false;
		saveData(id, name, description, type, definition);
	}

	public abstract void delete() throws RBACException;

	protected abstract void saveData(UUID id, String name, String description, Type type, String definition)
			throws RBACException;

	public ObjectNode toJsonObject() {
		ObjectNode dataSetObj = JsonUtils.newObject();
		dataSetObj.put("uuid", getId().toString());
		dataSetObj.put("name", getName());
		dataSetObj.put("description", getDescription());
		// The type is written as its enum name, "OR" or "AND", not as its int code.
		dataSetObj.put("type", getType().toString());
		dataSetObj.put("definition", getDefinition());
		dataSetObj.put("definitionDisplay", getDefinitionDisplay());
		return dataSetObj;
	}

	// ********** Dumb bean stuff **********

	@Override
	public boolean equals(Object obj) {
		if (obj == null || ! (obj instanceof RBACDataSet)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		RBACDataSet another = (RBACDataSet) obj;
		// Identity depends on the id alone, so a renamed or redefined copy still counts as equal.
		return new EqualsBuilder()
				.append(this.id, another.id)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(27, 31).
				append(this.id).
				toHashCode();
	}

	@Override
	public String toString() {
		return String.format("%s <%s %s %s>", this.getClass(), this.getId(), this.getName(), this.getDefinition());
	}

	/**
	 * Any failure, such as bad JSON or a missing "constraints" array, yields "" instead of an
	 * exception.
	 */
	public String getDefinitionDisplay() {
		try {
		    JsonNode json = JsonUtils.parseWithException(getDefinition());
		    List<Constraint> constraints = Constraint.constraintListFromJson(JsonUtils.getArray(json, "constraints"));
		    return Constraint.getConstraintListReadOnlyHtml(constraints);
		} catch (Exception e) {
		    return "";
		}
	}

	/**
	 * Each data set contributes one constraint list. AND sets go to the AND bucket and all others
	 * to OR. Types with no sets are absent from the map. For example, two OR sets and one AND set
	 * give {AND: [l3], OR: [l1, l2]}. One unparsable definition aborts the whole call.
	 */
	public static Map<Type, List<List<Constraint>>> constraintsFromDataSets(Collection<RBACDataSet> dataSets)
            throws JsonParsingException {
	    Map<Type, List<List<Constraint>>> constraints = new HashMap<Type, List<List<Constraint>>>();
	    List<List<Constraint>> orConstraints = new ArrayList<List<Constraint>>();
	    List<List<Constraint>> andConstraints = new ArrayList<List<Constraint>>();
	    for (RBACDataSet dataSet : dataSets) {
            JsonNode json = JsonUtils.parseWithException(dataSet.getDefinition());
            switch (dataSet.getType()) {
                case AND:
                    andConstraints.add(Constraint.constraintListFromJson(JsonUtils.getArray(json, "constraints")));
                    break;
                case OR:
                default:
                    orConstraints.add(Constraint.constraintListFromJson(JsonUtils.getArray(json, "constraints")));
            }
        }
        if (!andConstraints.isEmpty()) {
            constraints.put(Type.AND, andConstraints);
        }
        if (!orConstraints.isEmpty()) {
            constraints.put(Type.OR, orConstraints);
        }
        return constraints;
    }

    public static Map<String, String> serializedConstraintsFromDataSets(Collection<RBACDataSet> dataSets)
            throws RBACException {
        Map<String, String> serializedConstraints = new HashMap<String, String>();
        Map<Type, List<List<Constraint>>> allConstraints;
        try {
            allConstraints = constraintsFromDataSets(dataSets);
        } catch (JsonParsingException e) {
            throw new RBACException("Error parsing constraints", e);
        }
        // Each type becomes one JSON array string of persistent constraint lists, keyed by the
        // enum name "AND" or "OR".
        for (Map.Entry<Type, List<List<Constraint>>> entry : allConstraints.entrySet()) {
            ArrayNode typeConstraints = JsonUtils.newArray();
            for (List<Constraint> constraintGroup : entry.getValue()) {
                typeConstraints.add(Constraint.constraintListToPersistentJson(constraintGroup, false, true));
            }
            serializedConstraints.put(entry.getKey().name(), typeConstraints.toString());
        }
        return serializedConstraints;
    }

    /**
     * Reverses serializedConstraintsFromDataSets. Each key must be an exact Type name, otherwise
     * valueOf throws IllegalArgumentException. Each array element is cast to an ArrayNode.
     */
    public static Map<Type, List<List<Constraint>>> deserializedConstraints(Map<String, String> serializedConstraints)
            throws JsonParsingException {

        // Pre-sized to one entry per serialized type.
        Map<Type, List<List<Constraint>>> constraints = new HashMap<Type, List<List<Constraint>>>(serializedConstraints.size());
        for (Map.Entry<String, String> entry : serializedConstraints.entrySet()) {
            ArrayNode typeConstraintJson = JsonUtils.parseToArrayWithException(entry.getValue());
            List<List<Constraint>> typeConstraints = new ArrayList<List<Constraint>>(typeConstraintJson.size());
            for (JsonNode value : typeConstraintJson) {
                typeConstraints.add(Constraint.constraintListFromJson((ArrayNode)value) );
            }
            constraints.put(Enum.valueOf(Type.class, entry.getKey()), typeConstraints);
        }
        return constraints;
    }

}
