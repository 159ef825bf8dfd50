/*
 * Holds the fixed set of RBAC capabilities. A static block builds eight capabilities, links some
 * of them to the capabilities they require, and registers each one by id in a shared concurrent
 * map. fromId and fromIds read from that map. Display name and description are message-id suffixes
 * that are resolved through I18nUtil on every call. toJsonObject renders the id, the localized
 * texts and the required ids. Equality and hashing depend only on the id.
 */
package com.vmware.loginsight.rbac;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Capability {

	/**
	 * Not registered in the static block, so fromId(ANY_CAPABILITY) finds nothing unless
	 * registerCapability is called with it.
	 */
	public static final String ANY_CAPABILITY   = "ANY_CAP";

	public static final String VIEW_ADMIN       = "VIEW_ADMIN";

	public static final String EDIT_ADMIN       = "EDIT_ADMIN";

	public static final String EDIT_SHARED      = "EDIT_SHARED";

	public static final String ANALYTICS        = "ANALYTICS";

	public static final String DASHBOARD        = "DASHBOARD";

    public static final String INVENTORY = "INVENTORY";

	public static final String STATISTICS       = "STATISTICS";

    public static final String INTERNAL         = "INTERNAL";

	/**
	 * Keyed by id. Registering a second capability with the same id replaces the first.
	 */
	private static Map<String, Capability> registeredCapabilities = new ConcurrentHashMap<String, Capability>();
	static {
		// Each capability must be built before any capability that lists it as required, because
		// required holds object references. Links are direct only: EDIT_SHARED requires ANALYTICS,
		// which in turn requires DASHBOARD, but EDIT_SHARED's own set names only ANALYTICS.
		Capability viewAdmin = new Capability(
				VIEW_ADMIN,
				"displayNameViewAdmin", "descriptionViewAdmin", null);
		Capability editAdmin = new Capability(
				EDIT_ADMIN,
				"displayNameEditAdmin", "descriptionEditAdmin", new TinySet<Capability>(viewAdmin));
		Capability dashboard = new Capability(
				DASHBOARD,
				"displayNameDashboard", "descriptionDashboard", null);
		Capability analytics = new Capability(
				ANALYTICS,
				"displayNameAnalytics", "descriptionAnalytics", new TinySet<Capability>(dashboard));
		Capability editShared = new Capability(
				EDIT_SHARED,
				"displayNameEditShared", "descriptionEditShared", new TinySet<Capability>(analytics));
		Capability inventory = new Capability(
				INVENTORY,
				"displayNameInventory", "descriptionInventory", null);
		Capability statistics = new Capability(
				STATISTICS,
				"displayNameStatistics", "descriptionStatistics", null);
		// Uses literal strings as message ids, so its display name is looked up under
		// "com.vmware.loginsight.rbac.Capability.Internal".
		Capability internal = new Capability(
		        INTERNAL,
		        "Internal", "Internal use only", null);

		registerCapability(viewAdmin);
		registerCapability(editAdmin);
		registerCapability(analytics);
		registerCapability(dashboard);
		registerCapability(editShared);
		registerCapability(inventory);
		registerCapability(statistics);
		registerCapability(internal);
	}

	protected static void registerCapability(Capability capability) {
		registeredCapabilities.put(capability.getId(), capability);
	}

	public static Capability fromId(String id) {
		return registeredCapabilities.get(id);
	}

	public static Set<Capability> fromIds(String... id) {
		return fromIds(Arrays.asList(id));
	}

	/**
	 * An unknown id adds null to the set. Duplicate ids collapse into one entry because equality
	 * is by id.
	 */
	public static Set<Capability> fromIds(Collection<String> ids) {
		Set<Capability> capabilities = new HashSet<Capability>(ids.size());
		for( String id : ids ) {
			capabilities.add(fromId(id));
		}
		return capabilities;
	}

	/**
	 * Returns the map's live values view, so later registrations show up in it.
	 */
	public static Collection<Capability> getAllCapabilities() {
		return registeredCapabilities.values();
	}


	private String id;
	protected String displayNameId;
	protected String descriptionId;
	protected Set<Capability> required;

	private Capability() { } // No default constructor

	public Capability(String id, String displayNameId, String descriptionId, Set<Capability> required) {
		this.id = id;
		this.displayNameId = displayNameId;
		this.descriptionId = descriptionId;
		this.required = required;
	}

	public String getId() {
		return id;
	}

	/**
	 * Builds a key such as "com.vmware.loginsight.rbac.Capability.displayNameViewAdmin" and
	 * resolves it in the current locale at each call.
	 */
	public String getDisplayName() {
		return I18nUtil.getMessage("com.vmware.loginsight.rbac.Capability." + displayNameId);
	}

	public String getDescription() {
		return I18nUtil.getMessage("com.vmware.loginsight.rbac.Capability." + descriptionId);
	}

	/**
	 * A null required field yields a fresh empty set, so callers never receive null.
	 */
	public Set<Capability> getRequired() {
		if (required == null) {
			return new TinySet<Capability>();
		}
		return required;
	}

	public ObjectNode toJsonObject() {
		ObjectNode obj = JsonUtils.newObject();
		obj.put("internalName", getId());
		obj.put("displayName", getDisplayName());
		obj.put("description", getDescription());
		Set<Capability> required = getRequired();
		// The "required" entry is left out entirely when there are no prerequisites.
		if (required != null && !required.isEmpty()) {
			ArrayNode reqs = JsonUtils.newArray();
			for (Capability req : required) {
				reqs.add(req.getId());
			}
			obj.put("required", reqs);
		}
		return obj;
	}

	// ********** Dumb bean stuff **********

	@Override
	public boolean equals(Object obj) {
		if (obj == null || ! (obj instanceof Capability)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// The exact class is checked, so a subclass instance never equals a base instance with the
		// same id.
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		Capability another = (Capability) obj;
		return new EqualsBuilder()
			.append(this.id, another.id)
			.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(19, 31).
			append(this.id).
			toHashCode();
	}

	@Override
	public String toString() {
		// Uses Class.toString, giving text such as "class
		// com.vmware.loginsight.rbac.Capability<VIEW_ADMIN>".
		return String.format("%s<%s>", this.getClass(), this.getId());
	}

}
