/*
 * Calls one method of a Thrift service from the command line over a framed binary socket
 * connection, finding the client class and method by reflection. main parses options, resolves the
 * service name against top-level classes on the system class path, loads its nested Client class
 * and picks the first public method with the requested name. constructArguments turns the string
 * arguments into typed values before the connection is opened. The result is printed with toString
 * or as JSON. Handled failures print to stderr and exit with status 1, or with status 2 when a
 * socket timeout is detected.
 */
package com.vmware.loginsight.lib.thrift;

import com.google.common.reflect.ClassPath;
import com.google.gson.JsonParser;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TSimpleJSONProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Utility to send a RPC call to remote service. To send a method call, we
 * use Java reflection to look up and invoke the service's generated client.
 */

public class ThriftRpcClient {
    /**
     * Option holder read through cli.configuration(); the field defaults apply to any option not
     * given, such as host localhost and a timeout of 0.
     */
    public static class RpcClientOptions {
        @CliArgument(name = "host", description = "Hostname or IP address of the RPC server")
        public String host = "localhost";

        @CliArgument(name = "port", description = "Port number of the RPC server")
        public int port = 0;

        @CliArgument(name = "service", description = "RPC service name (e.g., LogSearchMaster)")
        public String service = "";

        @CliArgument(name = "method", description = "RPC interface name (e.g., listQueries) to call")
        public String method = "";

        /**
         * Each entry is converted in order to the matching parameter type of the chosen method.
         */
        @CliArgument(name="arguments", description="Arguments to call the RPC interface")
        public List<String> arguments = new ArrayList<>();

        @CliOption(shortOption = "j", longOption="json", description = "Dump results in JSON format", isRequired = false)
        public boolean json = false;

        @CliOption(shortOption = "v", longOption = "verbose", description = "Print out verbose information", isRequired = false)
        public boolean verbose = false;

        /**
         * Only values above 0 are applied to the socket; 0 or a negative value leaves the TSocket
         * default in place.
         */
        @CliOption(shortOption = "t", longOption = "timeout", description = "Timeout in milliseconds", hasArg = true, isRequired = false)
        public int timeoutMillis = 0;
    }


    /**
     * The argument count must equal the method's parameter count exactly, otherwise both lists are
     * printed and the process exits with status 1. Example: add(int, int) with the strings "3" and
     * "4" yields Integer 3 and Integer 4.
     */
    private static Object[] constructArguments(Method method, String[] args) throws Exception {
        Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes.length != args.length) {
            error("ERROR: Wrong number of arguments for " + method.getName()
                    + ": expecting " + paramTypes.length + " parameters:");
            for (int i=0;i<paramTypes.length;i++) {
                error("  " + i + ": " + paramTypes[i]);
            }
            error("received: " + args.length + " parameters");
            for (int i=0;i<args.length;i++) {
                error("ram" + i + ": " + args[i]);
            }
            System.exit(1);
        }

        Object[] objs = new Object[args.length];
        for (int i=0;i<args.length;i++) {
            // The numeric parsers throw NumberFormatException on bad input, which is not caught
            // here and propagates out of main. Boolean.parseBoolean never throws and gives false
            // for anything except "true" in any letter case.
            if (paramTypes[i] == int.class) {
                objs[i] = Integer.parseInt(args[i]);
            } else if (paramTypes[i] == long.class) {
                objs[i] = Long.parseLong(args[i]);
            } else if (paramTypes[i] == boolean.class) {
                objs[i] = Boolean.parseBoolean(args[i]);
            } else if (paramTypes[i] == double.class) {
                objs[i] = Double.parseDouble(args[i]);
            } else if (paramTypes[i] == String.class) {
                objs[i] = args[i];
            } else {
                // Any other parameter type is treated as a Thrift struct given as JSON text; a
                // parse or build failure prints the stack trace and exits with status 1.
                try {
                    objs[i] = parseThriftStruct(paramTypes[i], args[i]);
                } catch (Exception e) {
                    error("ERROR: Failed to deserialize parameter " + i + " (type=" + paramTypes[i].getSimpleName() + ")");
                    error(ExceptionUtils.getStackTrace(e));
                    System.exit(1);
                }
            }
        }
        return objs;
    }

    private static TBase<?, ?> parseThriftStruct(Class<?> clazz, String json) throws Exception {
        // getAsJsonObject rejects arrays and primitives, so the JSON text must be an object; the
        // struct is built by ThriftStructMaker from the class's full name.
        return (new ThriftStructMaker())
                .make(clazz.getName(), new JsonParser().parse(json).getAsJsonObject());
    }


    private static String thriftToJson(TBase t) throws TException {
        return new TSerializer(new TSimpleJSONProtocol.Factory()).toString(t);
    }

    /**
     * Handles a single struct or a list of structs. Any other result, such as a boxed int, becomes
     * a JSON error object naming its class.
     */
    private static String toJson(Object o) throws TException {
        if (o instanceof TBase) {
            return thriftToJson((TBase)o);
        } else if (o instanceof List) {
            StringBuilder r = new StringBuilder();
            r.append('[');
            for (Object i : (List<?>) o) {
                // A length above 1 means an element already follows the opening bracket, so commas
                // fall only between elements and an empty list yields [].
                if (r.length() > 1) {
                    r.append(',');
                }
                r.append(thriftToJson((TBase)i));
            }
            r.append(']');
            return r.toString();
        }
        return "{\"error\":\"unable to convert " + o.getClass().getName() + " to json\"}";
    }


    private static void error(String m) {
        System.err.println(m);
    }

    private static void info(String m) {
        // verboseInfo is set in main right after the options are parsed, so INFO lines appear only
        // with -v.
        if (verboseInfo) {
            System.out.println(m);
        }
    }

    private static void dumpResult(String r) {
        System.out.println(r);
    }


    /**
     * Example: 2,500,000 nanoseconds gives 2.5.
     */
    protected static float toMillis(long nano) {
        return (float)nano / 1000000f;
    }

    private static boolean verboseInfo = false;

    public static void main(String[] args) throws Exception {
        CommandLineAction<RpcClientOptions> cli = new CommandLineAction<RpcClientOptions>(RpcClientOptions.class,
                "rpc", "Utility to send a RPC call to a remote service.");

        try {
            cli.handle(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        verboseInfo = cli.configuration().verbose;

        String host = cli.configuration().host;
        int port = cli.configuration().port;
        String methodName = cli.configuration().method;
        Method serviceCall = null;

        String serviceName = cli.configuration().service;
        java.lang.ClassLoader clazzLoader = ClassLoader.getSystemClassLoader();
        ClassPath clazzPath = ClassPath.from(clazzLoader);
        // The first class whose full name equals the given name, or ends with it after a dot,
        // wins, so "TestReceiver" resolves to its fully qualified name. With no match, the name is
        // used as typed.
        for (ClassPath.ClassInfo c : clazzPath.getTopLevelClasses()) {
            if (c.getName().equals(serviceName) || c.getName().endsWith("." + serviceName)) {
                serviceName = c.getName();
                break;
            }
        }
        Class<?> clientClazz = null;
        try {
            // The client is looked up as the nested class Client of the resolved service class.
            clientClazz = Class.forName(serviceName + "$Client");
        } catch (ClassNotFoundException e) {
            error("ERROR: Service " + serviceName + " is invalid or not found.");
            System.exit(1);
        }
        // Only the name is matched, so for an overloaded method the one that getMethods lists
        // first is used.
        for (Method m : clientClazz.getMethods()) {
            if (m.getName().equals(methodName)) {
                serviceCall = m;
                break;
            }
        }
        if (serviceCall == null) {
            error(String.format("ERROR: Service '%s' does not have interface named '%s'", serviceName, methodName));
            System.exit(1);
        }
        // Arguments are converted before any connection is opened, so bad input fails without
        // contacting the server.
        Object[] arguments = constructArguments(serviceCall, cli.configuration().arguments.toArray(new String[0]));
        long startTime = System.nanoTime();
        Object client = null;
        try {
            TSocket socket = new TSocket(host, port);
            if (cli.configuration().timeoutMillis > 0) {
                socket.setTimeout(cli.configuration().timeoutMillis);
                info("INFO: rpc timeout set to " + cli.configuration().timeoutMillis);
            } else {
                info("INFO: no rpc timeout");
            }
            // The server must use the same framed transport and binary protocol for the call to be
            // understood.
            TTransport transport = new TFramedTransport(socket);
            transport.open();
            TBinaryProtocol protocol = new TBinaryProtocol(transport);

            // Requires a public constructor on the client class taking a single TProtocol.
            // Reflection errors here propagate out of main, because only TTransportException is
            // caught below.
            client = clientClazz.getConstructor(TProtocol.class).newInstance(protocol);
            info("INFO: Connecting took " + toMillis(System.nanoTime() - startTime) + " ms.");
        } catch (TTransportException e) {
            error("ERROR: Failed to contact service at " + host + ":" + port + ". Details:");
            // A SocketTimeoutException cause exits with status 2, which sets timeouts apart from
            // other connection failures that exit with 1.
            if (e.getCause() instanceof SocketTimeoutException) {
                error("Connecting to RPC server timed out: " + e.getCause().getMessage());
                System.exit(2);
            } else {
                error(ExceptionUtils.getStackTrace(e));
                System.exit(1);
            }
        }

        // Reduced to the simple class name, which is used only in the log messages below.
        serviceName = Class.forName(serviceName).getSimpleName();
        if (arguments.length == 0) {
            info(String.format("INFO: Calling %s#%s with no parameter.", serviceName, methodName));
        } else {
            info(String.format("INFO: Calling %s#%s with parameters:", serviceName, methodName));
            for (int i=0;i<arguments.length;i++) {
                info(String.format("INFO: param%d: %s", i, arguments[i].toString()));
            }
        }
        Object result = null;
        try {
            // startTime is restarted here so the reported RPC time leaves out connecting.
            startTime = System.nanoTime();
            result = serviceCall.invoke(client, arguments);
            info("INFO: RPC took " + toMillis(System.nanoTime() - startTime) + " ms.");
        } catch (InvocationTargetException e) {
            error("ERROR: Failed to call service:");
            // The reflected call wraps the client's exception. A transport error caused by a
            // socket timeout means no response arrived within the socket timeout, and the process
            // exits with status 2.
            if (e.getCause() instanceof TTransportException && e.getCause().getCause() instanceof SocketTimeoutException) {
                error("Timed out on waiting for response: " + e.getCause().getCause().getMessage());
                System.exit(2);
            } else {
                error(ExceptionUtils.getStackTrace(e.getCause()));
                System.exit(1);
            }
        }
        // A null result, which Method.invoke returns for void methods, prints {} in JSON mode and
        // an empty line otherwise.
        if (cli.configuration().json) {
            if (result != null) {
                dumpResult(toJson(result));
            } else {
                dumpResult("{}");
            }
        } else {
            if (result != null) {
                dumpResult(result.toString());
            } else {
                dumpResult("");
            }
        }

    }
}
