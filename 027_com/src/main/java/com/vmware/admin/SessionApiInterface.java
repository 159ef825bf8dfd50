/*
 * Exposes a SessionService implementation as the vAPI interface admin.session through four method
 * handlers. Each handler reads the incoming StructValue by the field names declared in
 * SessionDefinitions. It then calls the matching method on the shared impl field and converts the
 * Java result back to a DataValue with the same definitions' output type. The constructors chain
 * down to the one taking an instance, which registers the handlers only after the superclass
 * constructor has run.
 */
package com.vmware.admin;

import com.vmware.vapi.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.bindings.ApiMethodSkeleton;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StructValueExtractor;
import com.vmware.vapi.bindings.TypeConverterImpl;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

/**
 * Definition of the vAPI interface for the admin.session service.
 */
public class SessionApiInterface extends ApiInterfaceSkeleton {
    /**
     * Single service instance shared by every handler. Each doInvoke reads it at call time through
     * the outer instance, and getImpl returns it.
     */
    private SessionService impl;

    /**
     * Invoke method login on {@link SessionService}
     */
    private class LoginApiMethod extends ApiMethodSkeleton {
        public LoginApiMethod() {
            // Binds this handler to the name login and to the types the extractor and converter
            // below rely on. The name must equal the one SessionStub sends.
            super(SessionApiInterface.this.getIdentifier(),
                  "login",
                  SessionDefinitions.loginInput,
                  SessionDefinitions.loginOutput,
                  null);
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(
                    inStruct, SessionDefinitions.loginInput, SessionApiInterface.this.getTypeConverter());
            // Keys are the snake_case field names from SessionDefinitions.loginInput, where
            // password and token are declared optional.
            String userName = (String) extr.valueForField("user_name");
            String type = (String) extr.valueForField("type");
            String password = (String) extr.valueForField("password");
            String token = (String) extr.valueForField("token");
            // loginOutput is an optional reference to userSession, so the returned UserSession is
            // converted through the user_session struct definition.
            return SessionApiInterface.this.getTypeConverter().convertToVapi(
                    impl.login(userName, type, password, token),
                    SessionDefinitions.loginOutput);
        }
    }

    /**
     * Invoke method logout on {@link SessionService}
     */
    private class LogoutApiMethod extends ApiMethodSkeleton {
        public LogoutApiMethod() {
            super(SessionApiInterface.this.getIdentifier(),
                  "logout",
                  SessionDefinitions.logoutInput,
                  SessionDefinitions.logoutOutput,
                  null);
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(
                    inStruct, SessionDefinitions.logoutInput, SessionApiInterface.this.getTypeConverter());
            // The output type is void, so after impl.logout the handler returns the shared
            // VoidValue instance instead of converting anything.
            String id = (String) extr.valueForField("id");
            impl.logout(id);
            return VoidValue.getInstance();
        }
    }

    /**
     * Invoke method list on {@link SessionService}
     */
    private class ListApiMethod extends ApiMethodSkeleton {
        public ListApiMethod() {
            super(SessionApiInterface.this.getIdentifier(),
                  "list",
                  SessionDefinitions.listInput,
                  SessionDefinitions.listOutput,
                  null);
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            // listInput declares no fields, so nothing is read before impl.list is called.
            new StructValueExtractor(
                    inStruct, SessionDefinitions.listInput, SessionApiInterface.this.getTypeConverter());
            // listOutput is a list of userSession references, so each element is converted as a
            // user_session struct.
            return SessionApiInterface.this.getTypeConverter().convertToVapi(
                    impl.list(),
                    SessionDefinitions.listOutput);
        }
    }

    /**
     * Invoke method validate on {@link SessionService}
     */
    private class ValidateApiMethod extends ApiMethodSkeleton {
        public ValidateApiMethod() {
            super(SessionApiInterface.this.getIdentifier(),
                  "validate",
                  SessionDefinitions.validateInput,
                  SessionDefinitions.validateOutput,
                  null);
        }

        @Override
        public DataValue doInvoke(ExecutionContext ctx, StructValue inStruct) {
            StructValueExtractor extr = new StructValueExtractor(
                    inStruct, SessionDefinitions.validateInput, SessionApiInterface.this.getTypeConverter());
            String interfaceName = (String) extr.valueForField("interface_name");
            String methodName = (String) extr.valueForField("method_name");
            // method_input is declared opaque, so the raw DataValue goes to impl.validate without
            // conversion to a Java type.
            DataValue methodInput = (DataValue) extr.valueForField("method_input");
            return SessionApiInterface.this.getTypeConverter().convertToVapi(
                    impl.validate(interfaceName, methodName, methodInput),
                    SessionDefinitions.validateOutput);
        }
    }

    /**
     * Default constructor for SessionApiInterface.
     * By default, the SessionService is implemented by
     * com.vmware.admin.impl.SessionServiceImpl.
     */
    public SessionApiInterface() {
        // The cast selects the Class overload, because a bare null would be ambiguous between the
        // Class and SessionService constructors.
        this((Class<? extends SessionService>) null);
    }

    /**
     * SessionApiInterface constructor with a specific implementation class.
     * The SessionService will be implemented by an instance of the class
     * that is passed.
     *
     * @param implClass class of the implementation to use.
     */
    public SessionApiInterface(
        Class<? extends SessionService> implClass) {
        // The requested class, a fallback class name and the expected interface go to
        // createImplInstance, and its result goes to the instance constructor.
        this(createImplInstance(implClass,
            "com.vmware.admin.impl.SessionServiceImpl",
            SessionService.class));
    }

    /**
     * SessionApiInterface constructor with a specific
     * {@link SessionService} instance. That instance will be used as
     * an implementation for the SessionService.
     *
     * @param impl The instance that will be used to create a
     *             SessionApiInterface.
     */
    public SessionApiInterface(SessionService impl) {
        // admin.session is the same identifier string SessionStub uses, so stub calls reach this
        // interface.
        super("admin.session", new TypeConverterImpl());
        this.impl = impl;
        // Each handler's constructor calls getIdentifier, so registration must come after super
        // has set the identifier.
        registerMethod(new LoginApiMethod());
        registerMethod(new LogoutApiMethod());
        registerMethod(new ListApiMethod());
        registerMethod(new ValidateApiMethod());
    }

    @Override
    protected Service getImpl() {
        return impl;
    }
}
