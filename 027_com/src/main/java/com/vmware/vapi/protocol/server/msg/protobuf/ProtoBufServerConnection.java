/*
 * Serves one request per call over a pair of byte streams: processRequest buffers the input until
 * end of stream, parses it as a protobuf Request and dispatches on its type to an overloaded
 * handleRequest. Each handleRequest queries the ApiProvider and builds a matching Response.
 * sendResponse hands the Response to a pooled ResponseHandler, which writes it to the shared dos
 * field and then closes it; when parsing or a provider lookup fails, closeWithoutResponse closes
 * dos instead. The reader of the output side therefore sees either one serialized Response
 * followed by end of stream, or end of stream alone. processRequest must set dos before any
 * handler sends.
 */
package com.vmware.vapi.protocol.server.msg.protobuf;

import com.google.protobuf.InvalidProtocolBufferException;
import com.vmware.vapi.CoreException;
import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.protocol.protobuf.ProtoBufApiProviderConvert;
import com.vmware.vapi.protocol.protobuf.ProtoBufProvider;
import com.vmware.vapi.protocol.protobuf.ProtoBufValueConvert;
import com.vmware.vapi.protocol.server.msg.ServerMsgProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ProtoBufServerConnection implements ServerMsgProtocol {

   private ApiProvider provider;
   private String providerId;
   static Logger logger =  Logger.getLogger(ProtoBufServerConnection.class);
   private InputStream in; 
   private OutputStream out; 
   /**
    * Output wrapper rebuilt on each processRequest. ResponseHandler reads this field when it runs,
    * not when it is created, and closing it also closes out.
    */
   private DataOutputStream dos;
   private DataInputStream dis;
   /**
    * Cached pool on which responses are written, so handleRequest returns before any bytes reach
    * out.
    */
   ExecutorService tPool;
   
   /**
    * Writes one Response as its raw serialized bytes with no length prefix. The receiver finds the
    * end of the response only because the stream is closed right after the write.
    */
   private class ResponseHandler implements Runnable{

      ProtoBufProvider.Response resp;
      
      public ResponseHandler(ProtoBufProvider.Response resp){
         this.resp = resp;
      }
      
      public void run(){
         int respSize = resp.getSerializedSize();
         try {
            logger.debug("Sending a response of size " + respSize);
            logger.debug("Response:" + resp.toString());
            
            resp.writeTo(dos);
            dos.flush();
            // Closing marks the end of the response for whoever reads from out.
            dos.close();
            
         } catch (IOException e) {
            // The error is only logged, because sendResponse has already returned to its caller
            // and there is no one to pass it to.
            logger.error("Unable to send protobuf response", e);
            e.printStackTrace();
         }
      }
   }

   public ProtoBufServerConnection(InputStream in, OutputStream out,
         ApiProvider provider, String providerId) {
      this.in = in;
      this.out = out;
      this.provider = provider;
      this.providerId = providerId;
      // Only the input is wrapped here; the output wrapper is made per request in processRequest.
      this.dis = new DataInputStream(in);
      this.tPool = Executors.newCachedThreadPool();
   }
   
   @Override
   public void processRequest() throws EOFException, IOException{
      try{
         
         // Set before any handleRequest runs, because sendResponse and closeWithoutResponse both
         // use this field.
         dos = new DataOutputStream(out);
         
         // We are using a 4K chunk buffer to copy data from pipes
         byte[] chunkBuffer = new byte[4096]; 
         logger.debug("Received a request for processRequest");
         // We will be interested only in reading entire message, so here's a byte array stream
         ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(chunkBuffer.length);
         
         int msgSize = 0;
         
         // Read until the end of the stream
         int bytesRead = 0;
         // Reads until read returns -1, so a request ends only at end of stream, not at a length
         // or a delimiter; a stream that is left open blocks here.
         do{
            bytesRead = this.dis.read(chunkBuffer);
            if (bytesRead == -1){
               break;
            }
            logger.debug("Received first chunk in processRequest of size:" + bytesRead);
            byteOutputStream.write(chunkBuffer, 0, bytesRead);
         }while(bytesRead != -1);
 
         msgSize = byteOutputStream.size();
         
         logger.debug("Reading a request of size " + msgSize);
         // The limit is 16 * 1024 * 1024 = 16777216 bytes and is checked only after the whole
         // stream is buffered. A 16777217-byte request throws IOException, which escapes the catch
         // below, so dos is not closed.
         if (msgSize > (1024 * 1024 * 16) ){
               // Reject requests larger than 16 MB
               String errMsg = "Request message of size " + msgSize + " is waaaaaay to big";
               logger.error(errMsg);
               throw new IOException("Request message way to big");
         }
         
         // An empty stream means the peer closed without sending anything. The method returns
         // quietly with nothing written and dos left open.
         if (msgSize == 0 && bytesRead == -1){
            logger.debug("Stream closed by ProtocolHandler"); 
            return;
         }else if (msgSize == 0){
            logger.error("Received invalid request of size:" + msgSize);
            throw new IOException("Request message of invalid size:" + msgSize);
         }
         
         // So far we got ourselves a byte array with our data
         // Lets parse the protobuf message out of that buffer
         byte[] buffer = byteOutputStream.toByteArray();
         // Malformed bytes throw InvalidProtocolBufferException, which is handled at the end by
         // closing dos without a response.
         ProtoBufProvider.Request req = ProtoBufProvider.Request.parseFrom(buffer);
         
         logger.debug("Got a request" + req.toString());
         
         
         // Only the sub-message matching type is read. Each known type reaches a handleRequest
         // overload that ends by calling sendResponse or, on a caught CoreException,
         // closeWithoutResponse.
         ProtoBufProvider.MessageType type = req.getType();
         if (type == ProtoBufProvider.MessageType.GET_PROVIDER_IDENTIFIER){
            handleRequest(req.getIdReq());
         }else if(type == ProtoBufProvider.MessageType.GET_INTERFACE_IDENTIFIERS){
            handleRequest(req.getIfaceIdsReq());
         }else if(type == ProtoBufProvider.MessageType.GET_METHOD_IDENTIFIERS){
            handleRequest(req.getMethodIdsReq());
         }else if(type == ProtoBufProvider.MessageType.GET_INTERFACE_DETAILS){
            handleRequest(req.getIfaceDetailsReq());
         }else if(type == ProtoBufProvider.MessageType.GET_METHOD_DETAILS){
            handleRequest(req.getMethodDetailsReq());
         }else if(type == ProtoBufProvider.MessageType.INVOKE_METHOD){
            handleRequest(req.getInvokeReq());
         }else{
            // An unknown type is only logged: no response is queued and dos is not closed.
            logger.error("Unknown request type to the protobuf provider");
         }
         
         // Rewraps the same in, so the next call reads through a new DataInputStream over it.
         this.dis = new DataInputStream(in);
         
      }catch(InvalidProtocolBufferException e){
         logger.error("Protobuf message being parsed is invalid", e);
         // Closing dos gives the reader of out an end of stream with no bytes.
         closeWithoutResponse();
      }
      
      return;
   }
   
   /**
    * Answers with the providerId given to the constructor; no field of req is read.
    */
   public void handleRequest(ProtoBufProvider.GetProviderIdentifierRequest req){
      ProtoBufProvider.Response.Builder respBuilder = ProtoBufProvider.Response.newBuilder();
      ProtoBufProvider.GetProviderIdentifierResponse.Builder builder = 
                                    ProtoBufProvider.GetProviderIdentifierResponse.newBuilder();
      
      
      builder.setIdentifier(this.providerId);
      
      respBuilder.setType(ProtoBufProvider.MessageType.GET_PROVIDER_IDENTIFIER);
      respBuilder.setIdResp(builder.build());
      sendResponse(respBuilder.build());
   }
   
   public void handleRequest(ProtoBufProvider.GetInterfaceIdentifiersRequest req){
      ProtoBufProvider.Response.Builder respBuilder = ProtoBufProvider.Response.newBuilder();
      ProtoBufProvider.GetInterfaceIdentifiersResponse.Builder builder = 
                                       ProtoBufProvider.GetInterfaceIdentifiersResponse.newBuilder();

      // On CoreException no response is sent and the output is closed.
      try {
         // A CoreException thrown in this loop discards the partly filled builder and closes dos
         // instead of sending a response.
         for (InterfaceIdentifier id: provider.getInterfaceIdentifiers()){
            builder.addIds(ProtoBufApiProviderConvert.convert(id));
         }
      } catch (CoreException e) {
         logger.error("Unable to GetInterfaceIdentifiers",e );
         closeWithoutResponse();
         return;
      }
      
      respBuilder.setType(ProtoBufProvider.MessageType.GET_INTERFACE_IDENTIFIERS);
      respBuilder.setIfaceIdsResp(builder.build());
      sendResponse(respBuilder.build());
   }
   
   public void handleRequest(ProtoBufProvider.GetMethodIdentifiersRequest req){
      ProtoBufProvider.Response.Builder respBuilder = ProtoBufProvider.Response.newBuilder();
      ProtoBufProvider.GetMethodIdentifiersResponse.Builder builder = 
                                       ProtoBufProvider.GetMethodIdentifiersResponse.newBuilder();
      
      try {
         for (MethodIdentifier id: provider.getMethodIdentifiers()){
            builder.addIds(ProtoBufApiProviderConvert.convert(id));
         }
      } catch (CoreException e) {
         logger.error("Unable to GetMethodIdentifiersRequest",e );
         closeWithoutResponse();
         return;
      }

      respBuilder.setType(ProtoBufProvider.MessageType.GET_METHOD_IDENTIFIERS);
      respBuilder.setMethodIdsResp(builder.build());
      sendResponse(respBuilder.build());
   }
   
   public void handleRequest(ProtoBufProvider.GetInterfaceDetailsRequest req){
      ProtoBufProvider.Response.Builder respBuilder = ProtoBufProvider.Response.newBuilder();
      ProtoBufProvider.GetInterfaceDetailsResponse.Builder builder = 
                                          ProtoBufProvider.GetInterfaceDetailsResponse.newBuilder();
      // The LinkedHashSet keeps the requested order and drops ids equal to an earlier one, so a
      // request for [A, B, A] is passed to the provider as [A, B].
      Set<InterfaceIdentifier> input = new LinkedHashSet<InterfaceIdentifier>();

      for (ProtoBufProvider.InterfaceIdentifier id:req.getIdsList()){
         input.add(ProtoBufApiProviderConvert.convert(id));
      }
      try {
         for (InterfaceDefinition detail: provider.getInterfaces(input)){
            builder.addDetails(ProtoBufApiProviderConvert.convert(detail));
         }
         
      } catch (CoreException e) {
         logger.error("Unable to GetInterfaceDetailsRequest",e );
         closeWithoutResponse();
         return;
      }
      respBuilder.setType(ProtoBufProvider.MessageType.GET_INTERFACE_DETAILS);
      respBuilder.setIfaceDetailsResp(builder.build());
      sendResponse(respBuilder.build());
   }
   
   public void handleRequest(ProtoBufProvider.GetMethodDetailsRequest req){
      ProtoBufProvider.Response.Builder respBuilder = ProtoBufProvider.Response.newBuilder();
      ProtoBufProvider.GetMethodDetailsResponse.Builder builder = 
                                        ProtoBufProvider.GetMethodDetailsResponse.newBuilder();
      Set<MethodIdentifier> input = new LinkedHashSet<MethodIdentifier>();
      
      for(ProtoBufProvider.MethodIdentifier id:req.getIdsList()){
         input.add(ProtoBufApiProviderConvert.convert(id));
      }
      
      try {
         // getMethods is called twice, once for this log line and once for the loop, so the logged
         // and the returned definitions come from separate calls.
         logger.info("sub-provider says: " + provider.getMethods(input));
         for (MethodDefinition detail: provider.getMethods(input)){
            builder.addDetails(ProtoBufApiProviderConvert.convert(detail));
         }
      } catch (CoreException e) {
         logger.error("Unable to GetMethodDetailsRequest", e);
         closeWithoutResponse();
         return;
      }
      
      respBuilder.setType(ProtoBufProvider.MessageType.GET_METHOD_DETAILS);
      respBuilder.setMethodDetailsResp(builder.build());
      logger.info("Sending response to GET_METHOD_DETAILS : " + respBuilder.build());
      sendResponse(respBuilder.build());
   }
   
   /**
    * Context and method id are converted outside the try, so only failures in converting the input
    * are turned into an error result.
    */
   public void handleRequest(ProtoBufProvider.InvokeRequest req){
      ProtoBufProvider.Response.Builder respBuilder    = ProtoBufProvider.Response.newBuilder();
      ProtoBufProvider.InvokeResponse.Builder builder  = ProtoBufProvider.InvokeResponse.newBuilder();
      
      ExecutionContext ctx = ProtoBufApiProviderConvert.convert(req.getContext());
      MethodIdentifier id = ProtoBufApiProviderConvert.convert(req.getMethodId());
      // If conversion fails, the method is not invoked and the conversion error is the result.
      DataValue input = null;
      MethodResult result = null;
      try {
         input = ProtoBufValueConvert.convert(req.getInput());
      } catch (CoreException e) {
         logger.error("Unable to InvokeRequest",e);
         result = MethodResult.newErrorResult(ErrorValueFactory.buildErrorValue("invalid_argument",
               MessageFactory.getMessage("vapi.invoke.input.invalid", id.toString()), e.getExceptionMessages()));
      }
      if (result == null) {
         logger.debug("Invoking " + id.toString());
         result = provider.invokeMethod(ctx, id, input);
      }
      // Both success and error results go through the same conversion and are sent back in an
      // INVOKE_METHOD response.
      builder.setResult(ProtoBufApiProviderConvert.convert(result));

      respBuilder.setType(ProtoBufProvider.MessageType.INVOKE_METHOD);
      respBuilder.setInvokeResp(builder.build());
      
      sendResponse(respBuilder.build());
   }
   
   /**
    * Returns as soon as the handler is queued; the write, flush and close happen later on a pool
    * thread.
    */
   public void sendResponse(ProtoBufProvider.Response resp){
      ResponseHandler responseHandler = new ResponseHandler(resp);
      this.tPool.execute(responseHandler);
   }

   /**
    * Ends the output with no response; a failure to close is only logged.
    */
   private void closeWithoutResponse(){
      try {
         dos.close();
      } catch (IOException e) {
         logger.error("Unable to close response stream", e);
      }
   }

}
