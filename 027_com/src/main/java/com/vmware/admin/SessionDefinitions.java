/*
 * Builds, in one static initializer, the vAPI type definitions that SessionApiInterface and
 * SessionStub both use to encode and decode admin.session calls. The user_session struct is
 * defined first. Each method then gets an input struct, whose field names are the wire keys read
 * by the extractor and written by the builder, and an output type. The login and list outputs
 * refer to userSession through TypeReference objects rather than holding it directly.
 */
package com.vmware.admin;

import com.vmware.vapi.bindings.type.BooleanType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OpaqueType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.bindings.type.VoidType;
import com.vmware.vapi.data.StructValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Definition of required data structures for the <code>admin.session</code>
 * package.
 *
 */
public class SessionDefinitions {
    public static StructType userSession;
    public static StructType loginInput;
    public static Type loginOutput;
    public static StructType logoutInput;
    public static Type logoutOutput;
    public static StructType listInput;
    public static Type listOutput;
    public static StructType validateInput;
    public static Type validateOutput;

    static {
        // One local is reused, but each block assigns a fresh HashMap, so no two struct types are
        // built from the same map.
        Map<String, Type> fields = null;
        {
            fields = new HashMap<String, Type>();
            fields.put("token", new StringType());
            fields.put("user_name", new StringType());
            fields.put("login_time", new StringType());
            // This struct names SessionService.UserSession as its Java class, unlike the input
            // structs, which use StructValue.
            userSession = new StructType("admin.session.user_session",
                                         fields,
                                         SessionService.UserSession.class);
        }
        {
            fields = new HashMap<String, Type>();
            fields.put("user_name", new StringType());
            fields.put("type", new StringType());
            // password and token are optional, while user_name and type are required, so a caller
            // may leave either credential field out.
            fields.put("password", new OptionalType(new StringType()));
            fields.put("token", new OptionalType(new StringType()));
            loginInput = new StructType("admin.session.login_input",
                                        fields,
                                        StructValue.class);
        }
        {
            // The anonymous TypeReference returns the userSession field when resolve is called,
            // not when this block runs.
            loginOutput = new OptionalType(new TypeReference() {
                public Type resolve() {
                    return userSession;
                }
            });
        }
        {
            fields = new HashMap<String, Type>();
            fields.put("id", new StringType());
            logoutInput = new StructType("admin.session.logout_input",
                                         fields,
                                         StructValue.class);
        }
        {
            logoutOutput = new VoidType();
        }
        {
            fields = new HashMap<String, Type>();
            // list takes no arguments, so its input struct is built from an empty field map.
            listInput = new StructType("admin.session.list_input",
                                       fields,
                                       StructValue.class);
        }
        {
            listOutput = new ListType(new TypeReference() {
                public Type resolve() {
                    return userSession;
                }
            });
        }
        {
            fields = new HashMap<String, Type>();
            fields.put("interface_name", new StringType());
            fields.put("method_name", new StringType());
            // The opaque type lets any DataValue be carried as the input of the method being
            // validated.
            fields.put("method_input", new OpaqueType());
            validateInput = new StructType("admin.session.validate_input",
                                           fields,
                                           StructValue.class);
        }
        {
            validateOutput = new BooleanType();
        }
    }
}
