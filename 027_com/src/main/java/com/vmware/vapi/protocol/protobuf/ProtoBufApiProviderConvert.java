/*
 * Translates vAPI core objects to and from their ProtoBufProvider message counterparts through
 * overloaded static convert methods, one pair per type. Composite conversions build on the simpler
 * ones: a Status is made of converted ErrorValues and Messages, a MethodIdentifier embeds its
 * InterfaceIdentifier, and data definitions and output values are handed to
 * ProtoBufDefinitionConvert and ProtoBufValueConvert. The methods keep no state beyond the shared
 * logger. A missing method input or output definition is logged and replaced, and a value
 * conversion failure becomes an internal_server_error in the result rather than an exception.
 */
package com.vmware.vapi.protocol.protobuf;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.Status;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructDefinition;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Handles conversion of many simple types which are needed by the
 * Protocol Buffer interface.
 */
public class ProtoBufApiProviderConvert
{
    static Logger logger = Logger.getLogger(ProtoBufApiProviderConvert.class);
    
    /**
     * Converts a Message from vAPI to its pb representation.
     */
    public static ProtoBufProvider.Message convert(final Message vapi)
    {
        // The argument order is kept, so a message with args [a, b] arrives with the same two args
        // in the same positions.
        ProtoBufProvider.Message.Builder builder = ProtoBufProvider.Message.newBuilder();
        builder.setId(vapi.getId());
        builder.setDefaultMessage(vapi.getDefaultMessage());
        for (String arg : vapi.getArgs()) {
            builder.addArgs(arg);
        }

        return builder.build();
    }

    /**
     * Converts a Message from PB to its vAPI representation.
     */
    public static Message convert(final ProtoBufProvider.Message pb)
    {
        // The repeated args field is copied into a fresh String array by calling toString on each
        // element, keeping the wire order.
        Object[] args = pb.getArgsList().toArray();
        String[] argStr = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            argStr[i] = args[i].toString();
        }
        return new Message(pb.getId(), pb.getDefaultMessage(), argStr);
    }
        
    public static ProtoBufProvider.ErrorValue convert(final ErrorValue vapi)
    {
        ProtoBufProvider.ErrorValue.Builder builder = ProtoBufProvider.ErrorValue.newBuilder();
        builder.setName(vapi.getName());
        
        for (Message m : vapi.getMessages()) {
            builder.addMessages(convert(m));
        }

        return builder.build();
    }
    
    /**
     * Converts an ErrorValue from PB to its vAPI representation.
     */
    public static ErrorValue convert(final ProtoBufProvider.ErrorValue pb)
    {
        // A LinkedList keeps the messages in the order they appear in the pb error.
        List<Message> messages = new LinkedList<>();
        for (ProtoBufProvider.Message msg : pb.getMessagesList()) {
            messages.add(convert(msg));
        }
        return new ErrorValue(pb.getName(), messages);
    }
    
    public static ProtoBufProvider.Status convert(final Status vapi)
    {
        ProtoBufProvider.Status.Builder builder = ProtoBufProvider.Status.newBuilder();
        // One error builder is reused for every error. clear() after each build stops the name and
        // messages of one error from leaking into the next; without it, a second error would also
        // carry the first error's messages, since addMessages appends.
        ProtoBufProvider.ErrorValue.Builder errorBuilder = ProtoBufProvider.ErrorValue.newBuilder();

        for (ErrorValue error : vapi.getErrors()) {
            errorBuilder.setName(error.getName());
            for (Message m : error.getMessages()) {
                errorBuilder.addMessages(convert(m));
            }
            builder.addErrors(errorBuilder.build());
            errorBuilder.clear();
        }
        
        // Warnings are plain messages and go into their own repeated field after all errors have
        // been added.
        for (Message message : vapi.getWarnings()) {
            builder.addWarnings(convert(message));
        }
        
        return builder.build();
    }
    
    public static Status convert(final ProtoBufProvider.Status pb)
    {
        // Errors and warnings are re-added one by one in wire order, so the rebuilt Status lists
        // them as the sender did.
        Status status = new Status();
        for (ProtoBufProvider.ErrorValue value : pb.getErrorsList()) {
            status.addError(convert(value));
        }
        for (ProtoBufProvider.Message message : pb.getWarningsList()) {
            status.addWarning(convert(message));
        }
        return status;
    }

    /**
     * Converts an InterfaceIdentifier from vAPI to its pb representation.
     */
    public static ProtoBufProvider.InterfaceIdentifier convert(final InterfaceIdentifier vapiId)
    {
        ProtoBufProvider.InterfaceIdentifier.Builder builder = ProtoBufProvider.InterfaceIdentifier.newBuilder();
        builder.setName(vapiId.getName());
        
        return builder.build();
    }

    /**
     * Converts an InterfaceIdentifier from PB its vAPI representation.
     */
    public static InterfaceIdentifier convert(final ProtoBufProvider.InterfaceIdentifier pbId)
    {
        return new InterfaceIdentifier(pbId.getName());
    }

    public static ProtoBufProvider.MethodIdentifier convert(final MethodIdentifier vapiId)
    {
        ProtoBufProvider.MethodIdentifier.Builder builder = ProtoBufProvider.MethodIdentifier.newBuilder();
        builder.setName(vapiId.getName());
        // The method id carries a full nested interface id, so the reverse conversion can rebuild
        // the MethodIdentifier together with its interface.
        builder.setInterfaceId(convert(vapiId.getInterfaceIdentifier()));

        return builder.build();
    }

    public static MethodIdentifier convert(final ProtoBufProvider.MethodIdentifier pbId)
    {
        return new MethodIdentifier(convert(pbId.getInterfaceId()), pbId.getName());
    }

    public static ProtoBufProvider.InterfaceDetails convert(final InterfaceDefinition vapiDetail)
    {
        ProtoBufProvider.InterfaceDetails.Builder builder = ProtoBufProvider.InterfaceDetails.newBuilder();
        builder.setId(convert(vapiDetail.getIdentifier()));
        // Only the identifier and the method ids are carried. The description is set to a fixed
        // blank string rather than taken from the definition.
        builder.setDescription("");

        for (MethodIdentifier id : vapiDetail.getMethodIdentifiers()) {
            builder.addMethodIds(convert(id));
        }
        return builder.build();
    }

    /**
     * Converts an InterfaceDefinition from PB to its vAPI representation.
     */
    public static InterfaceDefinition convert(final ProtoBufProvider.InterfaceDetails pbDetails)
    {
        // A LinkedHashSet keeps the method ids in the order of the pb list while giving the
        // definition the Set it takes.
        Set<MethodIdentifier> methodIds = new LinkedHashSet<>();
        for (ProtoBufProvider.MethodIdentifier id : pbDetails.getMethodIdsList()) {
            methodIds.add(convert(id));
        }
        return new InterfaceDefinition(convert(pbDetails.getId()), methodIds);
    }

    public static ProtoBufProvider.MethodDetails convert(final MethodDefinition vapiDetail)
    {
        ProtoBufProvider.MethodDetails.Builder builder = ProtoBufProvider.MethodDetails.newBuilder();
        builder.setId(convert(vapiDetail.getIdentifier()));
        builder.setDescription("");

        // A missing input definition is logged and replaced by an empty struct named Unknown. This
        // way the pb message always has an input set, and the definition converter never receives
        // null.
        if (vapiDetail.getInputDefinition() == null) {
            logger.error("Method " + vapiDetail.getIdentifier() + " gave me a null inputDesc");
            Map<String, DataDefinition> fields = new HashMap<>();
            StructDefinition tmp = new StructDefinition("Unknown", fields);
            builder.setInput(ProtoBufDefinitionConvert.convert((DataDefinition) tmp));
        } else {
            builder.setInput(ProtoBufDefinitionConvert.convert(vapiDetail.getInputDefinition()));
        }

        // The output definition gets the same logged fallback to an empty Unknown struct.
        if (vapiDetail.getOutputDefinition() == null) {
            logger.error("Method " + vapiDetail.getIdentifier() + " gave me a null outputDesc");
            Map<String, DataDefinition> fields = new HashMap<>();
            StructDefinition tmp = new StructDefinition("Unknown", fields);
            builder.setOutput(ProtoBufDefinitionConvert.convert((DataDefinition) tmp));
        } else {
            builder.setOutput(ProtoBufDefinitionConvert.convert(vapiDetail.getOutputDefinition()));
        }
        
        return builder.build();
    }

    /**
     * Converts a MethodDetails from PB to its vAPI representation.
     */
    public static MethodDefinition convert(final ProtoBufProvider.MethodDetails pbDetails)
    {
        // Input and output definitions are decoded recursively by ProtoBufDefinitionConvert.
        return new MethodDefinition(convert(pbDetails.getId()),
                                    ProtoBufDefinitionConvert.convert(pbDetails.getInput()),
                                    ProtoBufDefinitionConvert.convert(pbDetails.getOutput()),
                                    (List)null);
    }

    /**
     * Converts an ExecutionContext from vAPI to its pb representation.
     */
    public static ProtoBufProvider.ExecutionContext convert(final ExecutionContext vapi)
    {
        ProtoBufProvider.ExecutionContext.Builder builder = ProtoBufProvider.ExecutionContext.newBuilder();
        
        // The session is optional in the pb message and is set only when the context has one. That
        // lets the reverse conversion tell the two cases apart with hasSession.
        builder.setOpId(vapi.getOpId());
        UserSession session = vapi.getUserSession();
        if (session != null) {
            builder.setSession(convert(session));
        }
        
        return builder.build();
    }
    
    public static ProtoBufProvider.UserSession convert(final UserSession session)
    {
        ProtoBufProvider.UserSession.Builder builder = ProtoBufProvider.UserSession.newBuilder();
        builder.setId(session.getId());
        builder.setUserName(session.getUserName());
        builder.setLoginTime(session.getLoginTime());
        
        return builder.build();
    }
    
    public static UserSession convert(ProtoBufProvider.UserSession pb)
    {
        String id = pb.getId();
        String userName = pb.getUserName();
        String loginTime = pb.getLoginTime();
        return new UserSession(id, userName, loginTime);
    }
    
    /**
     * Converts an ExecutionContext from pb to its vAPI representation.
     */
    public static ExecutionContext convert(final ProtoBufProvider.ExecutionContext pb)
    {
        String opId = pb.getOpId();
        if (pb.hasSession()) {
            UserSession session = convert(pb.getSession());
            return new ExecutionContext(opId, session);
        } else {
            return new ExecutionContext(opId);
        }
    }
    
    public static ProtoBufProvider.MethodResult convert(final MethodResult vapi)
    {
        ProtoBufProvider.MethodResult.Builder builder = ProtoBufProvider.MethodResult.newBuilder();
        
        // The status is read before the output is converted. A conversion failure can then be
        // added to it as an extra error before the status itself is encoded below.
        Status status = vapi.getStatus();
        // convert output if it exists
        DataValue value = vapi.getOutput();
        if (value != null) {
            try {
                builder.setOutput(ProtoBufValueConvert.convert(value));
            } catch (CoreException e) {
                Message msg = MessageFactory.getMessage("vapi.protocol.protobuf.convert.methodresult.to.pb.error");
                status.addError(ErrorValueFactory.buildErrorValue("internal_server_error",
                        msg, e.getExceptionMessages()));
            }
        }
        builder.setStatus(convert(status));
        
        return builder.build();
    }
    
    /**
     * Converts a MethodResult from pb to its vAPI representation.
     */
    public static MethodResult convert(final ProtoBufProvider.MethodResult pb)
    {
        try {
            // The status is decoded first. A result with an output becomes a success result and
            // the status is not used further, while a result without output becomes an error
            // result built from the first decoded error.
            Status status = convert(pb.getStatus());
            if (pb.hasOutput()) {
                return MethodResult.newResult(ProtoBufValueConvert.convert(pb.getOutput()));
            } else {
                return MethodResult.newErrorResult(status.getErrors().get(0));
            }
        } catch (CoreException ex) {
            // A CoreException from decoding the output is logged and turned into an
            // internal_server_error result instead of being thrown to the caller.
            Message msg = MessageFactory.getMessage("vapi.protocol.protobuf.convert.methodresult.to.vapi.error");
            logger.error(msg.getDefaultMessage(), ex);
            // Return an internal server error result
            return MethodResult.newErrorResult(ErrorValueFactory.buildErrorValue("internal_server_error",
                    msg, ex.getExceptionMessages()));
        }
    }

}
