/*
 * Resolves a plugin name to a public instance method of a public class in the plugins package, and
 * calls that method. The constructors choose the method by matching argument types, which come
 * either from plain Value arguments or from GROUP BY arguments. Only one of the two argument
 * arrays is kept; the other stays null. invoke creates a new instance of the declaring class and
 * passes the unwrapped Value arguments to it. toString renders the call as query text.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.piql.plugins.Plugins;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class Plugin {
    
    /**
     * Prefix added to any plugin name that does not already start with it. It is taken from the
     * package of Plugins, so it always matches that class's location.
     */
    public static final String PLUGINS_PACKAGE = Plugins.class.getPackage().getName(); 

    private Method method;
    /**
     * Derived from the resolved method's return type during construction.
     */
    private Value.Kind returnKind;
    /**
     * Exactly one of vArgs and aArgs is set, depending on which public constructor ran.
     */
    private Value[] vArgs = null;
    private GroupByExpr.Argument[] aArgs = null;
    
    public Plugin(String methodName, Value[] args) throws SyntaxErrorException {
        this(methodName, getTypes(args), args, null);
    }

    public Plugin(String methodName, GroupByExpr.Argument[] args) throws SyntaxErrorException {
        this(methodName, getTypes(args), null, args);
    }

    /**
     * Splits the qualified name at its last dot into a class and a method. For example, "a.b"
     * becomes class PLUGINS_PACKAGE + ".a" with method "b". Candidates are public non-static
     * methods of a public class that have the same name and arity. Each parameter type must be
     * assignable from the matching argument type. The first candidate in getMethods order wins,
     * and the JDK leaves that order unspecified. Reflection failures become SyntaxErrorException,
     * and so does finding no match.
     */
    private Plugin(String methodName, Class<?>[] types, Value[] vArgs, GroupByExpr.Argument[] aArgs) throws SyntaxErrorException {
        final String fullMethodName;
        if (!methodName.startsWith(PLUGINS_PACKAGE)) {
            fullMethodName = PLUGINS_PACKAGE + "." + methodName;
        } else {
            fullMethodName = methodName;
        }
        int dot = fullMethodName.lastIndexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("Invalid plugin name: " + methodName);
        }
        String className = fullMethodName.substring(0, dot);
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Any name whose class cannot be loaded after prefixing ends up here.
            throw new SyntaxErrorException("Plugin " + methodName + " must be under package " + PLUGINS_PACKAGE);
        }
        
        methodName = fullMethodName.substring(dot + 1);
        try {
            if (Modifier.isPublic(clazz.getModifiers())) {
                for (Method m : clazz.getMethods()) {
                    if (m.getName().equals(methodName)) {
                        int mmod = m.getModifiers();
                        if (Modifier.isPublic(mmod) && !Modifier.isStatic(mmod)) {
                            Value.Kind k = Value.Kind.forClass(m.getReturnType());
                            Class<?>[] methodArgTypes = m.getParameterTypes();
                            // Overloads are told apart only by arity and assignability, so when
                            // two overloads accept the same arguments, whichever is seen first is
                            // taken.
                            if (types.length == methodArgTypes.length) {
                                boolean assignable = true;
                                for (int i = 0; assignable && i < types.length; ++i) {
                                    // Together with the loop guard, this stops at the first
                                    // parameter that does not accept its argument.
                                    assignable &= methodArgTypes[i].isAssignableFrom(types[i]);
                                }
                                if (assignable) {
                                    this.method = m;
                                    this.returnKind = k;
                                    this.vArgs = vArgs;
                                    this.aArgs = aArgs;
                                    // Returning here skips the not-found exception thrown after
                                    // the loop.
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new SyntaxErrorException("Exception while resolving plugin method " + className + "." + methodName + ": " + e.toString(), e);
        }
        
        throw new SyntaxErrorException("Plugin method " + className + "." + methodName + " not found");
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

    public GroupByExpr.Argument[] getArguments() {
        return aArgs;
    }
    
    public Value[] getVArguments() {
        return vArgs;
    }
    
    public Object invoke() {
        Object[] args = unwrapValues();
        try {
            // A new instance is made on each call, so plugin methods keep no instance state
            // between invocations. The class needs an accessible no-argument constructor.
            return method.invoke(method.getDeclaringClass().newInstance(), args);
        } catch (Exception e) {
            // Any failure, including one thrown inside the plugin, is rethrown unchecked with the
            // full call and its argument values in the message.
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
                if (!first) {
                    c.append(", ");
                }
                // String values are quoted so the output reads like query text, for example INVOKE
                // pkg.C.f(3, "x").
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
    
    /**
     * Each entry is the type the value reports; the constructor matches parameter types against
     * these.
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
     * Positions match vArgs, so argument i of the call is the payload of value i.
     */
    private Object[] unwrapValues() {
        Object[] objects = new Object[vArgs.length];
        int i = 0;
        for (Value value : vArgs) {
            objects[i++] = value.getValue();
        }
        return objects;
    }
}
