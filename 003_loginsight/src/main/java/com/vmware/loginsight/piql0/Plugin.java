/*
 * Resolves a plugin method by name through reflection and invokes it on a fresh instance. The name
 * is qualified with the package of Plugins when needed, then split at its last dot into a class
 * and a method name. It is matched against public non-static methods of a public class whose
 * parameter types accept the argument types. Arguments are either Values or GroupByExpr.Arguments;
 * invoke passes the unwrapped Values.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.piql.plugins.Plugins;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class Plugin {
	/**
	 * Package of the Plugins class; any name not starting with it gets it prepended.
	 */
	public static final String PLUGINS_PACKAGE = Plugins.class.getPackage().getName();

	private Value.Kind returnKind;
	private Method method;
	/**
	 * Exactly one of vArgs and aArgs is set, depending on which public constructor was used.
	 */
	private Value[] vArgs = null;
	private GroupByExpr.Argument[] aArgs = null;


	public Plugin(String methodName, Value[] args) throws SyntaxErrorException {
		this(methodName, getTypes(args), args, null);
	}

	public Plugin(String methodName, GroupByExpr.Argument[] args) throws SyntaxErrorException {
		this(methodName, getTypes(args), null, args);

	}

	private Plugin(String methodName, Class<?>[] types, Value[] vArgs, GroupByExpr.Argument[] aArgs)
			throws SyntaxErrorException {

		String fullMethodName;

		// E.g. Foo.bar becomes the plugins package plus .Foo.bar, which splits into that package's
		// class Foo and method bar.
		if (!methodName.startsWith(PLUGINS_PACKAGE))
			fullMethodName = PLUGINS_PACKAGE + "." + methodName; // Add default package if not specified.
		else
			// Other packages are not allowed.
			fullMethodName = methodName;

		int dot = fullMethodName.lastIndexOf('.');
		if (dot < 0) {
			throw new IllegalArgumentException(
					I18nUtil.encodeKey("com.vmware.loginsight.piql0.Plugin.invalidPluginName", methodName));
		}

		String className = fullMethodName.substring(0, dot);

		Class<?> clazz = null;

		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new SyntaxErrorException(
					I18nUtil.encodeKey("com.vmware.loginsight.piql0.Plugin.mustUnderPackage", methodName, PLUGINS_PACKAGE));
		}

		methodName = fullMethodName.substring(dot + 1);

		try {
			if (Modifier.isPublic(clazz.getModifiers())) {
				// getMethods includes inherited public methods. The first one in its returned
				// order whose name, parameter count and parameter types fit is chosen.
				for (Method m : clazz.getMethods()) {
					if (m.getName().equals(methodName)) {
						int mmod = m.getModifiers();
						if (Modifier.isPublic(mmod) && !Modifier.isStatic(mmod)) {
							Value.Kind k = Value.Kind.forClass(m.getReturnType());

							Class<?>[] methodArgTypes = m.getParameterTypes();
							if (types.length == methodArgTypes.length) {
								boolean assignable = true;
								for (int i = 0; assignable && i < types.length; ++i) {
									// Each declared parameter must accept the argument's class,
									// e.g. an Object parameter matches a String argument but not
									// the reverse.
									assignable &= methodArgTypes[i].isAssignableFrom(types[i]);
								}
								if (assignable) {
									method = m;
									returnKind = k;
									this.vArgs = vArgs;
									this.aArgs = aArgs;
									return;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception raised while resolving, including from Value.Kind.forClass, is wrapped
			// with its cause kept.
			throw new SyntaxErrorException(I18nUtil.encodeKey(
					"com.vmware.loginsight.piql0.Plugin.exceptionWhileResolvingMethod", className, methodName, e.toString()), e);
		}

		// Reached when no method matched, including when the class is not public.
		throw new SyntaxErrorException(
				I18nUtil.encodeKey("com.vmware.loginsight.piql0.Plugin.pluginMethodNotFound", className, methodName));
	}

	public Value.Kind getReturnKind() {
		return returnKind;
	}

	public String getFullName() {
		return method.getDeclaringClass().getName() + '.' + method.getName();
	}

	public Method getMethod() {
		return method;
	}

	public GroupByExpr.Argument[] getArguments() { return aArgs; }

	public Value[] getVArguments() { return vArgs; }

	public Object invoke() {
		Object[] args = unwrapValues();
		try {
			// A new instance is made through the no-argument constructor on every call. Failures
			// are rethrown unchecked, with the method and its arguments in the message.
			return method.invoke(method.getDeclaringClass().newInstance(), args);
		} catch (Exception e) {
			String invocation = getFullName() + "(" + StringUtils.join(Arrays.asList(args), ", ") + ")";
			throw new RuntimeException("Exception while invoking " + invocation + ": " + e, e);
		}
	}

	@Override
	public String toString() {
		StringBuilder c = new StringBuilder();
		c.append("INVOKE ").append(getFullName()).append('(');
		if (vArgs != null) {
			boolean first = true;
			for (Value v : vArgs) {
				if (!first)
					c.append(", ");

				// String arguments are quoted so the text reads like a call, e.g. INVOKE
				// p.C.m("x", 3).
				if (v.getKind() == Value.Kind.STRING) {
					c.append('"').append(v.toString()).append('"');
				} else {
					c.append(v.toString());
				}
				first = false;
			}
		}

		if (aArgs != null) {
			boolean first = true;
			for (GroupByExpr.Argument a : aArgs) {
				if (!first)
					c.append(", ");

				c.append(a.toString());
				first = false;
			}
		}

		c.append(')');
		return c.toString();
	}

	/**
	 * Argument classes are used to match parameter types.
	 */
	private static Class<?>[] getTypes(Value[] values) {
		Class<?>[] types = new Class<?>[values.length];

		for (int i = 0; i < values.length; ++i) {
			types[i] = values[i].getType();
		}
		return types;
	}

	private static Class<?>[] getTypes(GroupByExpr.Argument[] args) {
		Class<?>[] types = new Class<?>[args.length];

		for (int i = 0; i < args.length; ++i) {
			types[i] = args[i].getType();
		}
		return types;
	}

	/**
	 * Unwraps each Value, in order, into the raw objects passed to Method.invoke.
	 */
	private Object[] unwrapValues() {
		Object[] objects = new Object[vArgs.length];

		int i = 0;
		for (Value value : vArgs)
			objects[i++] = value.getValue();
		return objects;
	}
}
