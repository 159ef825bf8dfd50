/*
 * Integrations: vROps v1/v2, vSphere v1/v2 (vCenter settings, ESXi syslog), NSX, cloud channels and
 * cloud and event forwarders (api/v1/forwarding), targets and hosts, each handed to its provider.
 */
package controllers;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.cloudChannel.CloudChannelRequest;
import com.vmware.loginsight.api.providers.cloudChannel.CloudChannelsProvider;
import com.vmware.loginsight.api.providers.forwarding.CloudForwarderRequest;
import com.vmware.loginsight.api.providers.forwarding.CloudForwardersProvider;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderProvider;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderRequest;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderRequestBatch;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderResetRequest;
import com.vmware.loginsight.api.providers.host.HostsProvider;
import com.vmware.loginsight.api.providers.host.HostsRequest;
import com.vmware.loginsight.api.providers.nsx.LogProviderPatchRequest;
import com.vmware.loginsight.api.providers.nsx.LogProviderPostRequest;
import com.vmware.loginsight.api.providers.nsx.NSXProvider;
import com.vmware.loginsight.api.providers.nsx.NSXServerPatchRequest;
import com.vmware.loginsight.api.providers.nsx.NSXServerPostRequest;
import com.vmware.loginsight.api.providers.targets.TargetsProvider;
import com.vmware.loginsight.api.providers.vrops.VRopsProvider;
import com.vmware.loginsight.api.providers.vrops.VRopsRequest;
import com.vmware.loginsight.api.providers.vsphere.BatchConfigureEsxiRequest;
import com.vmware.loginsight.api.providers.vsphere.ConfigureAllEsxiRequest;
import com.vmware.loginsight.api.providers.vsphere.ConfigureEsxiRequest;
import com.vmware.loginsight.api.providers.vsphere.VSphereRequest;
import com.vmware.loginsight.api.providers.vsphere.VsphereProvider;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.Result;

/**
 * Serves the integration settings endpoints as thin actions. Each action checks the requester
 * through user, usually against a VIEW or EDIT capability of its area, then passes the body, path
 * id or query flags to a singleton provider and renders the result with json or a bare ok. The
 * version-2 vROps and vSphere actions reach separately packaged providers through vropsV2 and
 * vsphereV2, and most of them add the showDetails flag. Cloud channels and cloud forwarders share
 * the cloud capabilities and stamp the HTTP method onto their request body, while event forwarders
 * use the forwarding capabilities. Only targets calls user without a capability.
 */
public class IntegrationsController extends ApiController {


   /**
    * Capabilities are built once per area and access level. Most reads take VIEW, while adds,
    * edits, deletes, connection tests and esxiHostsForNewVc take EDIT; hosts has only a VIEW
    * capability, since both host actions use it.
    */
   private static final Capability VIEW_VROPS = Capability.fromPermission(Capability.VROPS_INTEGRATION,
         Capability.Access.VIEW);
   private static final Capability EDIT_VROPS = Capability.fromPermission(Capability.VROPS_INTEGRATION,
         Capability.Access.EDIT);
   private static final Capability VIEW_VSPHERE = Capability.fromPermission(Capability.VSPHERE_INTEGRATION,
         Capability.Access.VIEW);
   private static final Capability EDIT_VSPHERE = Capability.fromPermission(Capability.VSPHERE_INTEGRATION,
         Capability.Access.EDIT);
   private static final Capability VIEW_NSX = Capability.fromPermission(Capability.NSX_INTEGRATION,
         Capability.Access.VIEW);
   private static final Capability EDIT_NSX = Capability.fromPermission(Capability.NSX_INTEGRATION,
         Capability.Access.EDIT);
   private static final Capability VIEW_CLOUD = Capability.fromPermission(Capability.CLOUD_INTEGRATION,
         Capability.Access.VIEW);
   private static final Capability EDIT_CLOUD = Capability.fromPermission(Capability.CLOUD_INTEGRATION,
         Capability.Access.EDIT);
   private static final Capability VIEW_FORWARDING = Capability.fromPermission(Capability.FORWARDING,
         Capability.Access.VIEW);
   private static final Capability EDIT_FORWARDING = Capability.fromPermission(Capability.FORWARDING,
         Capability.Access.EDIT);
   private static final Capability VIEW_HOSTS = Capability.fromPermission(Capability.HOSTS,
         Capability.Access.VIEW);

   public Result vrops() {
      return call(() -> {
         user(request(), VIEW_VROPS);
         return json(VRopsProvider.getInstance().getVropsConfiguration());
      });
   }

   public Result addVrops() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         // add, replace and update all bind the same VRopsRequest type and differ only in which
         // provider method they call.
         return json(VRopsProvider.getInstance().addVropsConfiguration(body(request(), VRopsRequest.class)));
      });
   }

   public Result replaceVrops() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         return json(VRopsProvider.getInstance().replaceVropsConfiguration(body(request(), VRopsRequest.class)));
      });
   }

   public Result updateVrops() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         return json(VRopsProvider.getInstance().updateVropsConfiguration(body(request(), VRopsRequest.class)));
      });
   }

   public Result deleteVrops() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         VRopsProvider.getInstance().deleteVropsConfiguration();
         return ok();
      });
   }

   public Result testVrops() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         // Testing a connection requires EDIT_VROPS rather than VIEW, and the settings to test
         // come from the body.
         return json(VRopsProvider.getInstance().testVRopsConnection(body(request(), VRopsRequest.class)));
      });
   }

   /**
    * The v2 provider has the same simple name as the imported v1 VRopsProvider, so it must be
    * written fully qualified; this helper keeps that out of each v2 action.
    */
   private static com.vmware.loginsight.api.v2.providers.vrops.VRopsProvider vropsV2() {
      return com.vmware.loginsight.api.v2.providers.vrops.VRopsProvider.getInstance();
   }

   public Result addVropsV2() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         // The showDetails query flag is read through flag and passed as the provider's extra
         // argument. The other v2 vROps and vSphere writes pass it the same way.
         return json(vropsV2().addVropsConfiguration(body(request(), VRopsRequest.class), flag("showDetails")));
      });
   }

   public Result replaceVropsV2() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         return json(vropsV2().replaceVropsConfiguration(body(request(), VRopsRequest.class), flag("showDetails")));
      });
   }

   public Result updateVropsV2() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         return json(vropsV2().updateVropsConfiguration(body(request(), VRopsRequest.class), flag("showDetails")));
      });
   }

   public Result deleteVropsV2() {
      return call(() -> {
         user(request(), EDIT_VROPS);
         // Unlike the other v2 vROps actions, deletion passes no showDetails flag and answers a
         // bare 200.
         vropsV2().deleteVropsConfiguration();
         return ok();
      });
   }

   public Result vsphere() {
      return call(() -> {
         user(request(), VIEW_VSPHERE);
         return json(VsphereProvider.getInstance().getConfigurations());
      });
   }

   public Result vsphereOne(String id) {
      return call(() -> {
         user(request(), VIEW_VSPHERE);
         return json(VsphereProvider.getInstance().getConfiguration(id));
      });
   }

   public Result addVsphere() {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         return json(VsphereProvider.getInstance().addConfiguration(body(request(), VSphereRequest.class)));
      });
   }

   public Result updateVsphere(String id) {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         return json(VsphereProvider.getInstance().updateConfiguration(body(request(), VSphereRequest.class), id));
      });
   }

   public Result deleteVsphere(String id) {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         // The removeEsxiHostsConfiguration query flag travels with the id, and the provider's
         // result is returned as JSON rather than a bare ok.
         return json(VsphereProvider.getInstance().deleteConfiguration(id, flag("removeEsxiHostsConfiguration")));
      });
   }

   public Result deleteVsphereBatch() {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         // ids is passed on as the raw query string, which is null when the parameter is absent;
         // it is not split or checked here. The same removeEsxiHostsConfiguration flag as in
         // single deletion follows it.
         return json(VsphereProvider.getInstance().batchDeleteConfiguration(request().getQueryString("ids"),
               flag("removeEsxiHostsConfiguration")));
      });
   }

   public Result testVsphere() {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         // Like testVrops, a connection test needs the EDIT capability, and the settings to test
         // come from the body.
         return json(VsphereProvider.getInstance().testVsphereConnection(body(request(), VSphereRequest.class)));
      });
   }

   public Result esxiHosts(String id) {
      return call(() -> {
         user(request(), VIEW_VSPHERE);
         return json(VsphereProvider.getInstance().getHosts(id));
      });
   }

   public Result esxiHostsForNewVc() {
      return call(() -> {
         // Unlike esxiHosts, which looks hosts up by path id under VIEW_VSPHERE, this action takes
         // a VSphereRequest body and needs EDIT_VSPHERE.
         user(request(), EDIT_VSPHERE);
         return json(VsphereProvider.getInstance().getHostsForNewVC(body(request(), VSphereRequest.class)));
      });
   }

   public Result esxiHost(String id, String host) {
      return call(() -> {
         user(request(), VIEW_VSPHERE);
         return json(VsphereProvider.getInstance().getHost(id, host));
      });
   }

   public Result updateEsxiHosts(String id) {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         // The three host writes differ by body type: ConfigureAllEsxiRequest here with a path id,
         // ConfigureEsxiRequest in updateEsxiHost with a path id, and BatchConfigureEsxiRequest in
         // batchEsxiHosts without one.
         return json(VsphereProvider.getInstance().updateHosts(body(request(), ConfigureAllEsxiRequest.class), id));
      });
   }

   public Result updateEsxiHost(String id) {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         return json(VsphereProvider.getInstance().updateHost(body(request(), ConfigureEsxiRequest.class), id));
      });
   }

   public Result batchEsxiHosts() {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         return json(VsphereProvider.getInstance().batchUpdateHosts(body(request(), BatchConfigureEsxiRequest.class)));
      });
   }

   /**
    * The same fully qualified pattern as vropsV2, here for the v2 vSphere provider, which lives in
    * the vSphere package.
    */
   private static com.vmware.loginsight.api.v2.providers.vSphere.VsphereProvider vsphereV2() {
      return com.vmware.loginsight.api.v2.providers.vSphere.VsphereProvider.getInstance();
   }

   public Result addVsphereV2() {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         return json(vsphereV2().addConfiguration(body(request(), VSphereRequest.class), flag("showDetails")));
      });
   }

   public Result updateVsphereV2(String id) {
      return call(() -> {
         user(request(), EDIT_VSPHERE);
         return json(vsphereV2().updateConfiguration(body(request(), VSphereRequest.class), id, flag("showDetails")));
      });
   }

   public Result nsx() {
      return call(() -> {
         user(request(), VIEW_NSX);
         return json(NSXProvider.getInstance().getNSXConfiguration(true));
      });
   }

   public Result addNsx() {
      return call(() -> {
         // The body is the earlier argument, so a malformed NSXServerPostRequest is reported
         // before the EDIT_NSX check; the checked requester is then handed to the provider.
         // updateNsx and deleteNsx pass the requester the same way.
         NSXProvider.getInstance().addNSXServer(body(request(), NSXServerPostRequest.class), user(request(), EDIT_NSX));
         return ok();
      });
   }

   public Result updateNsx() {
      return call(() -> {
         NSXProvider.getInstance().updateNSXServer(body(request(), NSXServerPatchRequest.class), user(request(), EDIT_NSX));
         return ok();
      });
   }

   public Result deleteNsx() {
      return call(() -> {
         NSXProvider.getInstance().deleteNSXServer(user(request(), EDIT_NSX));
         return ok();
      });
   }

   public Result testNsx() {
      return call(() -> {
         // testNsx checks EDIT_NSX before reading the body, the reverse of addNsx's order, and it
         // reuses the POST request type.
         user(request(), EDIT_NSX);
         NSXProvider.getInstance().testNSXServerConnection(body(request(), NSXServerPostRequest.class));
         return ok();
      });
   }

   public Result nsxProviders() {
      return call(() -> {
         user(request(), VIEW_NSX);
         return json(NSXProvider.getInstance().getProviders());
      });
   }

   public Result nsxProvider(String id) {
      return call(() -> {
         user(request(), VIEW_NSX);
         return json(NSXProvider.getInstance().getProvider(id));
      });
   }

   public Result addNsxProvider() {
      // Binding the LogProviderPostRequest comes before the EDIT_NSX check, and the created
      // provider is echoed back as JSON; editNsxProvider keeps the same order with the path id in
      // between.
      return call(() -> json(NSXProvider.getInstance().addProvider(body(request(), LogProviderPostRequest.class),
            user(request(), EDIT_NSX))));
   }

   public Result editNsxProvider(String id) {
      return call(() -> json(NSXProvider.getInstance().editProvider(body(request(), LogProviderPatchRequest.class), id,
            user(request(), EDIT_NSX))));
   }

   public Result deleteNsxProvider(String id) {
      return call(() -> {
         NSXProvider.getInstance().deleteProvider(id, user(request(), EDIT_NSX));
         return ok();
      });
   }

   public Result cloudChannels() {
      return call(() -> {
         user(request(), VIEW_CLOUD);
         return json(CloudChannelsProvider.getInstance().getAll());
      });
   }

   public Result cloudChannel(String id) {
      return call(() -> {
         user(request(), VIEW_CLOUD);
         return json(CloudChannelsProvider.getInstance().get(id));
      });
   }

   public Result addCloudChannel() {
      // cloudChannel() is the first argument, so binding the body and stamping the method both
      // happen before the EDIT_CLOUD check.
      return call(() -> json(CloudChannelsProvider.getInstance().add(cloudChannel(),
            user(request(), EDIT_CLOUD))));
   }

   public Result updateCloudChannel(String id) {
      return call(() -> json(CloudChannelsProvider.getInstance().update(cloudChannel(), id,
            user(request(), EDIT_CLOUD))));
   }

   // The channel checks its fields by the request's method (a PATCH leaves them optional).
   private static CloudChannelRequest cloudChannel() throws ApiProvidersException {
      CloudChannelRequest channel = body(request(), CloudChannelRequest.class);
      // request().method() yields the HTTP verb string, such as "PATCH", and it is stored on the
      // object before the object is returned to the action.
      channel.setMethod(request().method());
      return channel;
   }

   public Result deleteCloudChannel(String id) {
      // Channel deletion returns the provider's answer as JSON, whereas event forwarder deletion
      // answers a bare 200.
      return call(() -> json(CloudChannelsProvider.getInstance().delete(id, user(request(), EDIT_CLOUD))));
   }

   public Result cloudForwarders() {
      return call(() -> {
         user(request(), VIEW_CLOUD);
         // Cloud forwarders are guarded by the cloud capabilities, not by FORWARDING, which the
         // event forwarder actions below use.
         return json(CloudForwardersProvider.getInstance().getAll());
      });
   }

   public Result cloudForwarder(String id) {
      return call(() -> {
         user(request(), VIEW_CLOUD);
         return json(CloudForwardersProvider.getInstance().get(id));
      });
   }

   public Result addCloudForwarder() {
      return call(() -> json(CloudForwardersProvider.getInstance().add(cloudForwarder(), user(request(), EDIT_CLOUD))));
   }

   public Result updateCloudForwarder(String id) {
      return call(() -> json(CloudForwardersProvider.getInstance().update(cloudForwarder(), id, user(request(), EDIT_CLOUD))));
   }

   // The forwarder checks its fields by the request's method (a PATCH leaves them optional).
   private static CloudForwarderRequest cloudForwarder() throws ApiProvidersException {
      CloudForwarderRequest forwarder = body(request(), CloudForwarderRequest.class);
      // This is the same method stamping as in cloudChannel, applied to a CloudForwarderRequest
      // before add or update receive it.
      forwarder.setMethod(request().method());
      return forwarder;
   }

   public Result deleteCloudForwarder(String id) {
      return call(() -> json(CloudForwardersProvider.getInstance().delete(id, user(request(), EDIT_CLOUD))));
   }

   public Result eventForwarders() {
      return call(() -> {
         user(request(), VIEW_FORWARDING);
         // The details query flag is passed to getAll; eventForwarder passes it alongside the id
         // in the same way.
         return json(EventForwarderProvider.getInstance().getAll(flag("details")));
      });
   }

   public Result eventForwarder(String id) {
      return call(() -> {
         user(request(), VIEW_FORWARDING);
         return json(EventForwarderProvider.getInstance().getById(id, flag("details")));
      });
   }

   public Result addEventForwarder() {
      return call(() -> json(EventForwarderProvider.getInstance().add(body(request(), EventForwarderRequest.class),
            user(request(), EDIT_FORWARDING))));
   }

   public Result addEventForwarders() {
      // A single EDIT_FORWARDING check covers the whole EventForwarderRequestBatch, which goes to
      // addBatch in one call.
      return call(() -> json(EventForwarderProvider.getInstance().addBatch(
            body(request(), EventForwarderRequestBatch.class), user(request(), EDIT_FORWARDING))));
   }

   public Result editEventForwarder(String id) {
      // edit and replace bind the same EventForwarderRequest type and differ only in which
      // provider method they call.
      return call(() -> json(EventForwarderProvider.getInstance().edit(id,
            body(request(), EventForwarderRequest.class), user(request(), EDIT_FORWARDING))));
   }

   public Result replaceEventForwarder(String id) {
      return call(() -> json(EventForwarderProvider.getInstance().replace(id,
            body(request(), EventForwarderRequest.class), user(request(), EDIT_FORWARDING))));
   }

   public Result deleteEventForwarder(String id) {
      return call(() -> {
         EventForwarderProvider.getInstance().delete(id, user(request(), EDIT_FORWARDING));
         return ok();
      });
   }

   public Result testEventForwarder() {
      return call(() -> {
         user(request(), EDIT_FORWARDING);
         // The forwarder to test comes entirely from the body; no id is used, and a passing test
         // answers a bare 200.
         EventForwarderProvider.getInstance().test(body(request(), EventForwarderRequest.class));
         return ok();
      });
   }

   public Result resetEventForwarderStats() {
      // The reset request is bound from the body before the EDIT_FORWARDING check, and the
      // provider's result is returned as JSON.
      return call(() -> json(EventForwarderProvider.getInstance().resetEventForwarderStats(
            body(request(), EventForwarderResetRequest.class), user(request(), EDIT_FORWARDING))));
   }

   public Result targets() {
      return call(() -> {
         user(request());
         // Targets can be read by any caller the one-argument user accepts; no capability is
         // named.
         return json(TargetsProvider.getInstance().getTargets());
      });
   }

   public Result hosts() {
      return call(() -> {
         user(request(), VIEW_HOSTS);
         // Host loading takes its criteria from a HostsRequest body under VIEW_HOSTS.
         return json(HostsProvider.getInstance().loadHosts(body(request(), HostsRequest.class)));
      });
   }

   public Result hostsCount() {
      return call(() -> {
         user(request(), VIEW_HOSTS);
         // The missing query flag is handed to getHostsCount, and this action uses the same
         // VIEW_HOSTS capability as hosts.
         return json(HostsProvider.getInstance().getHostsCount(flag("missing")));
      });
   }
}
