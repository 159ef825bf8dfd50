/*
 * Resolves a named method in the plugins package by reflection and invokes it on a fresh instance
 * of its class. Construction prefixes the package when it is missing, splits the class name off at
 * the last dot, and picks the first public non-static method whose name and parameter count match
 * and whose parameters accept the given argument types. Query values are unwrapped to raw objects
 * for the call, while GROUP BY arguments are kept only for rendering. toString writes the call
 * back as INVOKE text.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.piql.plugins.Plugins;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class Plugin {
    public final static String PLUGINS_PACKAGE = Plugins.class.getPackage().getName();

    private Method                 method;
    private Value.Kind             returnKind;
    private Value[]                vArgs           = null;
    private GroupByExpr.Argument[] aArgs           = null;
    /**
     * Raw objects passed to the method on invoke: unwrapped from vArgs, taken from the caller's
     * array, or left null for GROUP BY arguments.
     */
    private Object[]               args = null;
    
    public Plugin(String methodName, Value[] args) throws SyntaxErrorException {
        this(methodName, getTypes(args), args, null);
    }

    public Plugin(String methodName, GroupByExpr.Argument[] args) throws SyntaxErrorException {
        this(methodName, getTypes(args), null, args);
    }

    /**
     * This path never sets returnKind, vArgs or aArgs, so getReturnKind gives null and toString
     * lists no arguments.
     */
    public Plugin(String methodName, Object[] args, Class<?>[] types) throws SyntaxErrorException {
        this(methodName, types);
        this.args = args;
    }
    
    private Plugin(String methodName, Class<?>[] types, Value[] vArgs, GroupByExpr.Argument[] aArgs)
            throws SyntaxErrorException {
        this(methodName, types);
        try {
            // Mapping the return type to a value kind can fail; that failure, like any other in
            // this block, becomes a SyntaxErrorException naming the method.
            Value.Kind k = Value.Kind.forClass(method.getReturnType());
            this.returnKind = k;
            this.vArgs = vArgs;
            this.aArgs = aArgs;
            this.args = this.vArgs == null ? null : unwrapValues();
        } catch (Exception e) {
            throw new SyntaxErrorException("Exception while resolving plugin method " + methodName + ": " + e.toString(), e);
        }
    }

    private Plugin(String methodName, Class<?>[] types) throws SyntaxErrorException {
        // For example, Test01.fieldExists is prefixed with the plugins package; the last dot then
        // splits it into that package's Test01 class and the method name fieldExists.
        String fullMethodName = !methodName.startsWith(PLUGINS_PACKAGE) ? PLUGINS_PACKAGE + "." + methodName
                : methodName;
        int dot = fullMethodName.lastIndexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Invalid plugin name: " + methodName);
        }
        String className = fullMethodName.substring(0, dot);

        Class<?> clazz = null;
        try {
            // Any class that cannot be loaded is reported as not being under the plugins package,
            // whatever the cause.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new SyntaxErrorException("Plugin " + methodName + " must be under package " + PLUGINS_PACKAGE);
        }

        methodName = fullMethodName.substring(dot + 1);
        try {
            // A non-public class yields no candidates, so it ends in the not-found error below.
            if (Modifier.isPublic(clazz.getModifiers())) {
                for (Method m : clazz.getMethods()) {
                    if (!m.getName().equals(methodName)) {
                        continue;
                    }
                    int mmod = m.getModifiers();
                    if (!Modifier.isPublic(mmod) || Modifier.isStatic(mmod)) {
                        continue;
                    }
                    Class<?>[] methodArgTypes = m.getParameterTypes();
                    if (types.length != methodArgTypes.length) {
                        continue;
                    }

                    boolean assignable = true;
                    // Each declared parameter must accept the matching argument type, so a String
                    // parameter rejects a field argument, whose type is Object.
                    for (int i = 0; assignable && i < types.length; i++) {
                        assignable &= methodArgTypes[i].isAssignableFrom(types[i]);
                    }
                    if (!assignable) {
                        continue;
                    }

                    // The first acceptable method in getMethods order wins; overloads that all
                    // accept the types are not ranked.
                    this.method = m;
                    return;
                }
            }
        } catch (Exception e) {
            throw new SyntaxErrorException("Exception while resolving plugin method " + className + "." + methodName
                    + ": " + e.toString(), e);
        }
        throw new SyntaxErrorException("Plugin method " + className + "." + methodName + " not found");
    }

    public Value.Kind getReturnKind() {
        return returnKind;
    }

    public String getFullName() {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    public Method getMethod() {
        return method;
    }
    
    public GroupByExpr.Argument[] getArguments() {
        return aArgs;
    }

    public Value[] getVArguments() {
        return vArgs;
    }
    
    /**
     * A new instance of the declaring class is created on each call, so plugin classes need an
     * accessible no-argument constructor; any failure is rethrown unchecked with the full call
     * text.
     */
    public Object invoke()  {
        try {
            return method.invoke(method.getDeclaringClass().newInstance(), args);
        } catch (Exception e) {
            String invocation = getFullName() + "(" + StringUtils.join(Arrays.asList(args), ", ") + ")";
            throw new RuntimeException("Exception while invoking " + invocation + ": " + e, e);
        }
    }

    public String toString() {
        StringBuilder c = new StringBuilder();
        c.append("INVOKE ").append(getFullName()).append('(');
        if (this.vArgs != null) {
            boolean first = true;
            for (Value v : this.vArgs) {
                if (!first) {
                    c.append(", ");
                }
                if (v.getKind() == Value.Kind.STRING) {
                    c.append('"').append(v.toString()).append('"');
                } else {
                    c.append(v.toString());
                }
                first = false;
            }
        }
        if (this.aArgs != null) {
            boolean first = true;
            for (GroupByExpr.Argument a : this.aArgs) {
                if (!first) {
                    c.append(", ");
                }
                c.append(a.toString());
                first = false;
            }
        }
        c.append(')');
        return c.toString();
    }

    private static Class<?>[] getTypes(Value[] values) {
        Class<?>[] types = new Class[values.length];
        for (int i = 0; i < values.length; i++) {
            types[i] = values[i].getType();
        }
        return types;
    }

    private static Class<?>[] getTypes(GroupByExpr.Argument[] args) {
        Class<?>[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType();
        }
        return types;
    }

    
    /**
     * Converts each Value to its raw object so reflection receives plain values matching the types
     * used during method lookup.
     */
    private Object[] unwrapValues() {
        Object[] objects = new Object[vArgs.length];
        int i = 0;
        for(Value value: vArgs) {
            objects[i++] = value.getValue();
        }
        return objects;
    }
}
