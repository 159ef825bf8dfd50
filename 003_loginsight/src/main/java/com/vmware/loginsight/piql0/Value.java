package com.vmware.loginsight.piql0;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Value 
{
	/**
	 * Kind is a translation of the supported Java types into kinds.
	 */
	public enum Kind
	{
		LONG(Long.class),
		FLOAT(Double.class),
		STRING(String.class),
		VERSION(String.class),
		SET(Set.class);
		
		public final Class<?> type;
		private Kind(Class<?> type)
		{
			this.type =type;
		}
		
		private final static Set<Class<?>> LONGS = 
			new HashSet<Class<?>>(Arrays.<Class<?>> asList(Long.class, long.class, Integer.class, int.class, Short.class, short.class));

		private final static Set<Class<?>> FLOATS = 
				new HashSet<Class<?>>(Arrays.<Class<?>> asList(Float.class, float.class, Double.class, double.class));
		
		/**
		 * Get the appropriate Kind for a Java class. If none can be found, throw an exception.
		 */
		public static Kind forClass(Class<?> clazz)
		{
			// String.class always maps to STRING, never VERSION, even though VERSION also carries
			// String.class as its type.
			if (clazz == String.class) return STRING;
			// Integer and Short, boxed or primitive, all widen to LONG; Float widens to FLOAT.
			if (LONGS.contains(clazz)) return LONG;
			if (FLOATS.contains(clazz)) return FLOAT;
			// Any Set implementation maps to SET, because this checks assignability rather than
			// equality.
			if (Set.class.isAssignableFrom(clazz)) return SET;
			throw new RuntimeException("No value kind for " + clazz.getName());
		}
	}
	
	private Object value;
	private boolean valueSet;
	private final Kind kind;
	
	public Value(Object value, Kind kind)
	{
		this.value = value;
		this.valueSet = true;
		this.kind = kind;
	}
	
	public Value(Kind kind)
	{
		this.kind = kind;
		this.value = null;
		this.valueSet = false;
	}
	
	public Object getValue()
	{
		// The plugin runs only on the first read. Later reads return the cached result.
		if (!valueSet) createValue();
		return value;
	}
	
	private void createValue()
	{
		// If we're not already set (as for fixed values), invoke the plugin to get the latest value!
		if (plugin != null) this.value = plugin.invoke();
		// Set even when there is no plugin, so a Value built from a kind alone keeps reading null.
		valueSet = true;
	}
	
	public Kind getKind() { return kind; }
	
	public Plugin getPlugin() { return plugin; }
	
	public static Value fromString(String str, Kind kind)
	{
		// Numbers that cannot be parsed give null rather than throwing. STRING and VERSION keep
		// the text as it is.
		switch (kind)
		{
		case LONG:
			{
				try
				{
					return new Value(Long.valueOf(str), kind);
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
		case FLOAT:
			{
				try
				{
					return new Value(Double.valueOf(str), kind);
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
		case SET:
			throw new IllegalArgumentException("Can't create a SET from " + str);
		default:
			return new Value(str, kind);
		}
	}
	
	@Override
	public String toString()
	{
		switch (kind)
		{
		case SET:
			return setToString((Set<Object>) getValue());
		default:
			return getValue().toString();
		}
	}
	
	private static String setToString(Set<Object> set)
	{
		String s;
		StringBuilder b = new StringBuilder("SET(");
		boolean first = true;
		for (Object o : set)
		{
			if (first) first = false;
			else b.append(", ");
			// Nested sets recurse and strings are quoted and escaped, so {1, "a"} prints as SET(1,
			// "a") in the set's iteration order.
			if (o instanceof Set) s = setToString((Set<Object>) o);
			else if (o instanceof String) s = "\"" + escapeString(o.toString()) + "\"";
			else s = o.toString();
			b.append(s);
		}
		return b.append(")").toString();
	}
	
	@Override
	public int hashCode()
	{
		// This ignores the kind, which stays consistent with equals, since equal values must have
		// equal contents.
		return getValue().hashCode();
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Value)
		{
			Value v = (Value) other;
			// The kinds must match, so LONG 1 never equals FLOAT 1.0, and STRING "x" never equals
			// VERSION "x".
			return this.kind == v.getKind() && this.getValue().equals(v.getValue());
		}
		else
			return false;
	}
	
	public String toEscapeString()
	{
		switch(kind)
		{
		case SET:
			Set<Object> escaped = new HashSet<Object>();
			for (Object o : (Set<Object>) getValue())
			{
				escaped.add(o instanceof String ? escapeString(o) : o);
			}
			// Only top-level strings are escaped, and the output uses Set.toString brackets, not
			// SET(...).
			return escaped.toString();
		case STRING:
			return escapeString(getValue());
		default:
			return getValue().toString();
		}
	}
	
	private static String escapeString(Object o)
	{
		// A quote becomes backslash-quote, so a"b turns into a\"b.
		return o.toString().replaceAll("\"", "\\\\\"");
	}
	
	/** If this value is a dynamic value that is invoked using a plugin,
	 * the plugin should be stored here.
	 */
	private Plugin plugin = null;
	
	/** Create a dynamic value by invoking a given plugin.
	 * @throws SyntaxErrorException */
	public static Value createInvokedValue(String methodName, List<Value> largs) throws SyntaxErrorException 
	{
		// The kind comes from the plugin's return kind. The plugin is not invoked until getValue.
		Plugin plugin = new Plugin(methodName, largs.toArray(new Value[0]));
		Value value = new Value(plugin.getReturnKind());
		value.plugin = plugin;
		return value;
	}

	/** Get the class type of the kind as Java class. */
	public Class<?> getType() { return kind.type; }
	
}
