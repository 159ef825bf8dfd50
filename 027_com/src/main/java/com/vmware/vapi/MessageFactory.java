/*
 * Maps message ids to format templates and builds Message objects from them, falling back to a
 * fixed unknown-id message when an id has no template. A static block fills one shared table with
 * the built-in vapi templates and then wraps it in defaultFactory, which the static getMessage
 * uses. Other instances can be built over any non-null map. Templates use %s placeholders that
 * Message.toString fills from the args in order: String.format ignores extra args, while too few
 * make it throw MissingFormatArgumentException.
 */
package com.vmware.vapi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MessageFactory {
	/**
	 * Shared built-in table. Its field initializer runs before the static block below, because
	 * static initializers execute in textual order, so the block can fill it.
	 */
	private static Map<String, String> defMessages = new HashMap<String, String>();
	/**
	 * Per-instance lookup table; it holds the very map passed to the constructor, not a copy.
	 */
	private Map<String, String> messages;
	/**
	 * Assigned once at the end of the static block; getMessage relies on it, and it is non-null
	 * after class initialization.
	 */
	private static MessageFactory defaultFactory;
	static {
		// Each value is a String.format template; e.g. this one with arg "boom" renders as
		// Internal server error: boom.
		defMessages.put("vapi.internalerror", "Internal server error: %s");
		defMessages.put("vapi.notimplemented", "The operation is not implemented");
		defMessages.put("vapi.data.validate.mismatch", 
				"Type mismatch, expected an object of type %s, but got %s");
		defMessages.put("vapi.data.list.get.mismatch",
				"The List content type (%s) does not match the expected type (%s)");
		defMessages.put("vapi.data.list.add", "Invalid entry for List: %s");
		defMessages.put("vapi.data.list.invalid.entry", "The value %s at index %s in the list is invalid");
		defMessages.put("vapi.data.optional.validate",
				"The given OptionalValue does not match the OptionalDefinition");
		defMessages.put("vapi.data.optional.getvalue.mismatch",
				"Request for value of optional as a %s, but it is of type %s");
		defMessages.put("vapi.data.optional.getvalue.unset", 
				"Request for value of optional when no value has been set");
		defMessages.put("vapi.data.structure.field.invalid", "Found invalid field %s in structure.");
		defMessages.put("vapi.data.structure.setfield.invalid", "Attempt to set an invalid field %s on the structure.");
		defMessages.put("vapi.data.structure.setfield.null", "Cannot set a field (%s) of a struct to be null");
		defMessages.put("vapi.data.structure.getfield.unknown",
				"Unable to get field '%s', no field of that name found");
		defMessages.put("vapi.data.structure.getfield.mismatch", 
				"Unable to get field %s, request for field as a %s instead of %s");
                defMessages.put("vapi.data.structure.field.missing",
                        "Structure is missing a field : '%s'");
                defMessages.put("vapi.data.structure.name.mismatch",
                        "Name mismatch for structure.  Expected '%s', but got '%s'");
		// Templates without %s, like this one, ignore any args passed with the id.
		defMessages.put("vapi.data.opaque.definition.null.value", "Can't be null");
		defMessages.put("vapi.data.string.null.string", "String object must not be null.");
		defMessages.put("vapi.data.secret.null.chararray", "char[] object must not be null.");
		defMessages.put("vapi.provider.local.interface.duplicate", 
				"Cannot register interface %s, an interface with that name already exists.");
		defMessages.put("vapi.provider.local.invokemethod.exception", "Error in method invocation %s");
		defMessages.put("vapi.provider.local.invokemethod.output.invalid",
				"Invalid output provided from method %s.");
		// Two placeholders filled in order: the first arg names the error, the second the method.
		defMessages.put("vapi.provider.local.invokemethod.errors.invalid",
				"Invalid error %s reported from method %s.");
		defMessages.put("vapi.provider.local.invokemethod.errors.undeclared",
				"Undeclared error %s reported from method %s.");
		defMessages.put("vapi.provider.local.invokemethod.missing.execution.context", 
				"Missing execution context.");
		defMessages.put("vapi.provider.local.invokemethod.missing.method.id", "Missing method id.");
		defMessages.put("vapi.provider.local.invokemethod.missing.input.value", "Missing input value.");
		defMessages.put("vapi.method.input.invalid.interface", 
				"Cannot find interface for method identifier %s");
		defMessages.put("vapi.method.input.invalid.method", "Cannot find method with identifier %s");
		defMessages.put("vapi.provider.local.invokemethod.missing.input.def",
				"Missing input definition for method %s");
		defMessages.put("vapi.invoke.input.invalid", "Unable to validate input to method %s");
		defMessages.put("vapi.invoke.invalidlogin", "Invalid user name, password or token");
		defMessages.put("vapi.provider.local.invokemethod.missing.result", 
				"Method %s returned null method result");
		defMessages.put("vapi.provider.local.invokemethod.missing.output.def",
				"Missing output definition for method %s");
		defMessages.put("vapi.java.invoke.noimpl", 
				"Could not load service implementation for interface: %s");
		// Getter and setter templates take the method name first and the class second.
		defMessages.put("vapi.bindings.structbinding.struct.missing.getter", 
				"Could not find getter method '%s' on object of class %s. The method is either missing or is not accessible.");
		defMessages.put("vapi.bindings.structbinding.struct.getter.error", 
				"Failed to invoke getter method '%s' on object of class %s.");
		defMessages.put("vapi.bindings.structbinding.struct.missing.setter", 
				"Could not find setter method '%s' on object of class %s");
		// Three placeholders: setter name, target class, then argument class.
		defMessages.put("vapi.bindings.structbinding.struct.set.field.error",
				"Failed to invoke setter method '%s' on object of class %s with argument of class %s.");
		defMessages.put("vapi.bindings.structbinding.unexpected.binding.class",
				"Expected binding object of class %s for structure %s, found %s.");
		defMessages.put("vapi.bindings.structbinding.unexpected.structure.class", 
				"%s is not a valid Java class for vAPI structure %s.");
		defMessages.put("vapi.bindings.structbinding.inconsistent.type.info",
				"Type information is not consistent with the type conversion policy. Binding class %s does not implement Structure marker interface.");
		defMessages.put("vapi.bindings.structbinding.struct.ctor.error",
				"Could not create an instance of structure '%s' of class %s. Make sure the class is not abstract and has an accessible constructor with no arguments.");
		defMessages.put("vapi.bindings.typeconverter.fromvalue.value.missing", "Data value is required.");
		defMessages.put("vapi.bindings.typeconverter.fromvalue.type.missing", "Data type is required.");
		defMessages.put("vapi.bindings.typeconverter.tovalue.type.missing", "Data type is required.");
		defMessages.put("vapi.bindings.typeconverter.unexpected.java.class", 
				"Expected value of class %s, found %s.");
		defMessages.put("vapi.bindings.typeconverter.voiddef.expect.null", 
				"Expected null for void definition, but found object of class %s.");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.invalid.format",
			    "Datetime string '%s' does not match expected pattern '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.year.bc",
			    "Years BC are not allowed: '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.month.invalid",
		        "Datetime string has an invalid month field: '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.day.invalid",
		        "Datetime string has an invalid day field: '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.hour.invalid",
		        "Datetime string has an invalid hour field: '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.minute.invalid",
		        "Datetime string has an invalid minute field: '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.second.invalid",
		        "Datetime string has an invalid second field: '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.deserialize.invalid.time",
		        "Datetime string '%s' is invalid: %s");
		defMessages.put("vapi.bindings.typeconverter.datetime.serialize.year.bc",
		        "Years BC are not allowed: '%s'");
		defMessages.put("vapi.bindings.typeconverter.datetime.serialize.year.too.big",
		        "Years with more than 4 digits are not allowed: '%s'");
		defMessages.put("vapi.bindings.typeconverter.uri.invalid.format",
		        "Invalid URI format '%s'");
		defMessages.put("vapi.bindings.typeconverter.enum.invalid.binding.class",
		        "'%s' is not an enum class");
		// Three args in order: the enum class, the missing constant, then the special constant's
		// name.
		defMessages.put("vapi.bindings.typeconverter.enum.unknown.constant.missing",
                    "Enum class '%s' does not have a constant '%s' and is also missing the special constant '%s'");
		defMessages.put("vapi.bindings.method.impl.unexpected",
		        "Provider method implementation threw unexpected exception");
		defMessages.put("vapi.bindings.method.ssotoken.missing",
        		"This method must be authenticated via an SSO token.");
		defMessages.put("vapi.bindings.stub.ssotoken.missing", 
				"This method must be authenticated via an SSO token, but no token is available.");
		defMessages.put("vapi.bindings.stub.privatekey.missing",
				"This method must be authenticated via an SSO token, but no private key is available.");
		defMessages.put("vapi.json.deserialize.ioerror", "Error deserializing JSON: %s");
		defMessages.put("vapi.json.deserialize.mismatch", "JSON file does not match DataDefinition");
		defMessages.put("vapi.json.deserialize.opaque", "JSON deserialization of opaque data is not implemented");
		defMessages.put("vapi.json.deserialize.field.extra", "JSON file contains an unexpected field");
		defMessages.put("vapi.json.deserialize.field.missing", "JSON file is missing a non-optional field");
		defMessages.put("vapi.json.serialize.ioerror", "Error serializing JSON: %s");
		defMessages.put("vapi.protocol.client.msg.json.JsonApiProvider.ioerror", "Error in JSON request: %s");
               	defMessages.put("vapi.protocol.protobuf.convert.methodresult.to.pb.error", "Unable to build output");
	       	defMessages.put("vapi.protocol.protobuf.convert.methodresult.to.vapi.error", "Unable to build output");
	       	defMessages.put("vapi.signature.sign", "Cannot sign the provided data");
	       	defMessages.put("vapi.signature.canonicalization", "Cannot canonicalize the provided data");
	       	defMessages.put("vapi.signature.serialization", "Cannot canonicalize the provided data");
	       	defMessages.put("vapi.signature.verify", "Cannot verify the signature over the provided data");
	       	defMessages.put("vapi.signature.hokexpected", "HoK token is expected for signing the message");
	       	defMessages.put("vapi.signature.unknowndsigalg", "Signing algorithm %s is not supported");
	       	defMessages.put("vapi.keystore.entrynotaccessible", "Cannot load %s keystore entry");
	       	defMessages.put("vapi.http.invalidarguments", "Invalid argument %s passed for http configuration");
		// Created last, so the table is complete first; the factory stores this same map, so
		// defMessages and defaultFactory.messages are one object.
		defaultFactory = new MessageFactory(defMessages);
	}

	/**
	 * Accepts any template map; null is the only value rejected.
	 */
	public MessageFactory(Map<String, String> msgs) {
		if (msgs == null) {
			throw new IllegalArgumentException("'messages' must not be null");
		}
		// The reference is kept as is, so later puts or removals on the caller's map change what
		// buildMessage finds.
		this.messages = msgs;
	}

	/**
	 * Shortcut over the built-in table, equivalent to defaultFactory.buildMessage(id, args).
	 */
	public static Message getMessage(String id, String... args) {
		return defaultFactory.buildMessage(id, args);
	}

	/**
	 * Never returns null: a known id gets its template, and any other id gets the unknown-message
	 * fallback.
	 */
	public Message buildMessage(String id, String... args) {
		Message m = null;
		// For the built-in HashMap table, a null id is simply absent and takes the fallback path.
		if (messages.containsKey(id)) {
			m = new Message(id, messages.get(id), args);
		} else {
			// The requested id and the args become the fallback's two args; e.g. id "x" with args
			// {"a","b"} renders as Unknown message ID requested x with parameters [a, b]. The
			// fallback id itself is not in the built-in table.
			m = new Message("vapi.message.unknown", 
					"Unknown message ID requested %s with parameters %s", 
					id, Arrays.toString(args));
		}
		return m;
	}
}
