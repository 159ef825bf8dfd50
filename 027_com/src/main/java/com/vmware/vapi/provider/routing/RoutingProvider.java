/*
 * Wraps another ApiProvider and forwards every definition lookup and every invocation to it
 * unchanged, so callers see the same interfaces, methods and results as the wrapped provider. Only
 * the provider definition differs: its identifier is the wrapped provider's identifier with a
 * "RoutingProvider:" prefix. The wrapped provider is held in one private field that is set only in
 * the constructor.
 */
package com.vmware.vapi.provider.routing;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.data.DataValue;

import java.util.Set;

/**
 * Provider that delegates every call to a base provider.
 */
public class RoutingProvider implements ApiProvider {
   private ApiProvider base;

   public RoutingProvider(ApiProvider base, String target) {
      this.base = base;
   }

   @Override
   public ProviderDefinition getDefinition() {
      // Builds a new definition on each call from the wrapped provider's current identifier, so an
      // identifier that prints as "local" becomes "RoutingProvider:local".
      return new ProviderDefinition("RoutingProvider:" + this.base.getDefinition().getIdentifier());
   }

   @Override
   public Set<InterfaceIdentifier> getInterfaceIdentifiers() {
      return this.base.getInterfaceIdentifiers();
   }

   @Override
   public Set<MethodIdentifier> getMethodIdentifiers() {
      return this.base.getMethodIdentifiers();
   }

   @Override
   public InterfaceDefinition getInterface(InterfaceIdentifier iface) {
      return this.base.getInterface(iface);
   }

   @Override
   public Set<InterfaceDefinition> getInterfaces(Set<InterfaceIdentifier> ifaces) {
      return this.base.getInterfaces(ifaces);
   }

   @Override
   public MethodDefinition getMethod(MethodIdentifier method) {
      return this.base.getMethod(method);
   }

   @Override
   public Set<MethodDefinition> getMethods(Set<MethodIdentifier> methods) {
      return this.base.getMethods(methods);
   }

   @Override
   public MethodResult invokeMethod(ExecutionContext ctx, MethodIdentifier methodId,
         DataValue input) {
      // Context, method and input pass straight through, so any result or thrown exception comes
      // from the wrapped provider.
      return this.base.invokeMethod(ctx, methodId, input);
   }
}
