/*
 * Client-side SessionService that turns each Java call into a remote vAPI invocation on
 * admin.session. Every method fills a StructValueBuilder from the matching SessionDefinitions
 * input struct, using the same field names the server-side handlers read. It then calls
 * invokeMethod with the method name and output type and casts the decoded result.
 */
package com.vmware.admin;

import com.vmware.vapi.bindings.StructValueBuilder;
import com.vmware.vapi.bindings.Stub;
import com.vmware.vapi.bindings.TypeConverterImpl;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.util.List;

public class SessionStub extends Stub implements SessionService {
    public SessionStub(ProtocolConnection protocolConnection) {
        // converter and ifaceId, used by every method below, come from the Stub base set up here.
        super(protocolConnection, new InterfaceIdentifier("admin.session"), new TypeConverterImpl());
    }

    public SessionService.UserSession login(String userName,String type,String password,String token) {
        StructValueBuilder strBuilder = new StructValueBuilder(SessionDefinitions.loginInput, converter);
        strBuilder.addStructField("user_name", userName);
        strBuilder.addStructField("type", type);
        // password and token are declared optional in loginInput.
        strBuilder.addStructField("password", password);
        strBuilder.addStructField("token", token);
        SessionService.UserSession result = null;
        result = (SessionService.UserSession) invokeMethod(
            new MethodIdentifier(ifaceId, "login"),
            strBuilder,
            SessionDefinitions.loginOutput);
        return result;
    }

    public void logout(String id) {
        StructValueBuilder strBuilder = new StructValueBuilder(SessionDefinitions.logoutInput, converter);
        strBuilder.addStructField("id", id);
        invokeMethod(
            new MethodIdentifier(ifaceId, "logout"),
            strBuilder,
            SessionDefinitions.logoutOutput);
        // logoutOutput is void, so the invocation result is not read.
        return;
    }

    public List<SessionService.UserSession> list() {
        // listInput has no fields, so the builder is sent without any fields added.
        StructValueBuilder strBuilder = new StructValueBuilder(SessionDefinitions.listInput, converter);
        List<SessionService.UserSession> result = null;
        result = (List<SessionService.UserSession>) invokeMethod(
            new MethodIdentifier(ifaceId, "list"),
            strBuilder,
            SessionDefinitions.listOutput);
        return result;
    }

    public boolean validate(String interfaceName,String methodName,DataValue methodInput) {
        StructValueBuilder strBuilder = new StructValueBuilder(SessionDefinitions.validateInput, converter);
        strBuilder.addStructField("interface_name", interfaceName);
        strBuilder.addStructField("method_name", methodName);
        strBuilder.addStructField("method_input", methodInput);
        Boolean result = null;
        result = (Boolean) invokeMethod(
            new MethodIdentifier(ifaceId, "validate"),
            strBuilder,
            SessionDefinitions.validateOutput);
        // validateOutput is a boolean type; the Boolean cast from invokeMethod is unboxed on
        // return.
        return result;
    }
}
