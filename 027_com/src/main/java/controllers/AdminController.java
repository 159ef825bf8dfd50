/*
 * Administration settings: FIPS mode (api/v1/fips), limits (api/v1/limits), the UI watermark
 * (api/v1/watermark), outgoing proxies (api/v1/proxy) and the configuration export and import
 * (api/v1/config-data), each handed to its provider.
 */
package controllers;

import com.vmware.loginsight.api.providers.config.data.ConfigDataProvider;
import com.vmware.loginsight.api.providers.config.data.ConfigDataRequest;
import com.vmware.loginsight.api.providers.fips.FipsModeRequestAndResponse;
import com.vmware.loginsight.api.providers.fips.FipsProvider;
import com.vmware.loginsight.api.providers.limits.LimitsProvider;
import com.vmware.loginsight.api.providers.limits.LimitsRequestResponse;
import com.vmware.loginsight.api.providers.proxy.ProxyProvider;
import com.vmware.loginsight.api.providers.proxy.ProxyRequest;
import com.vmware.loginsight.api.providers.watermark.WatermarkProvider;
import com.vmware.loginsight.api.providers.watermark.WatermarkRequestAndResponse;
import com.vmware.loginsight.rbac.Capability;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import play.mvc.Result;

/**
 * Every endpoint runs inside call. An ApiProvidersException from the session check, body parsing
 * or a provider becomes its own HTTP status, and any other exception becomes a 500 carrying the
 * exception message.
 */
public class AdminController extends ApiController {

   /**
    * Each area has a VIEW and an EDIT capability, and user(request(), cap) admits a session only
    * when it holds the given one, so reading and changing the same setting can be granted
    * separately.
    */
   private static final Capability VIEW_LIMITS = Capability.fromPermission(Capability.LIMITS,
         Capability.Access.VIEW);
   private static final Capability EDIT_LIMITS = Capability.fromPermission(Capability.LIMITS,
         Capability.Access.EDIT);
   private static final Capability VIEW_PROXY = Capability.fromPermission(Capability.PROXY,
         Capability.Access.VIEW);
   private static final Capability EDIT_PROXY = Capability.fromPermission(Capability.PROXY,
         Capability.Access.EDIT);
   private static final Capability VIEW_GENERAL = Capability.fromPermission(Capability.GENERAL_CONFIG,
         Capability.Access.VIEW);
   private static final Capability EDIT_GENERAL = Capability.fromPermission(Capability.GENERAL_CONFIG,
         Capability.Access.EDIT);

   public Result fips() {
      return call(() -> {
         // Any valid session may read the FIPS mode. user(request()) is called only for its check,
         // which throws UNAUTHORIZED without a session, and no capability is required.
         user(request());
         return json(FipsProvider.getInstance().getFipsMode());
      });
   }

   public Result changeFips() {
      return call(() -> {
         // Arguments are evaluated left to right, so the body is parsed before the session is
         // checked: a non-JSON body gives 400 even to a caller without a session. No capability is
         // checked here; the user is passed on to the provider.
         FipsProvider.getInstance().changeFipsMode(body(request(), FipsModeRequestAndResponse.class), user(request()));
         return ok();
      });
   }

   public Result limits() {
      return call(() -> {
         user(request(), VIEW_LIMITS);
         return json(LimitsProvider.getInstance().getAll());
      });
   }

   public Result limit(String name) {
      return call(() -> {
         user(request(), VIEW_LIMITS);
         // If the provider returns null for the name, the response is a 200 with an empty body,
         // because json maps null to ok().
         return json(LimitsProvider.getInstance().getConfigByName(name));
      });
   }

   public Result editLimit(String name) {
      // The EDIT_LIMITS check is the later argument, so it runs after the body is parsed; the
      // provider's answer is returned as JSON.
      return call(() -> json(LimitsProvider.getInstance().edit(body(request(), LimitsRequestResponse.class), name,
            user(request(), EDIT_LIMITS))));
   }

   public Result watermark() {
      return call(() -> {
         // As with fips, only a valid session is needed to read the watermark.
         user(request());
         return json(WatermarkProvider.getInstance().getWatermark());
      });
   }

   /**
    * Set, update and delete check no capability here; each passes the session's user on to
    * WatermarkProvider.
    */
   public Result setWatermark() {
      return call(() -> {
         WatermarkProvider.getInstance().setWatermark(body(request(), WatermarkRequestAndResponse.class), user(request()));
         return ok();
      });
   }

   public Result updateWatermark() {
      return call(() -> {
         WatermarkProvider.getInstance().updateWatermark(body(request(), WatermarkRequestAndResponse.class), user(request()));
         return ok();
      });
   }

   public Result deleteWatermark() {
      return call(() -> {
         WatermarkProvider.getInstance().deleteWatermark(user(request()));
         return ok();
      });
   }

   public Result proxies() {
      return call(() -> {
         user(request(), VIEW_PROXY);
         return json(ProxyProvider.getInstance().getAllProxies());
      });
   }

   public Result proxy(String id) {
      return call(() -> {
         user(request(), VIEW_PROXY);
         // A malformed id makes UUID.fromString throw IllegalArgumentException, which is not an
         // ApiProvidersException, so call answers 500 with its message rather than 400.
         return json(ProxyProvider.getInstance().getProxy(UUID.fromString(id)));
      });
   }

   public Result addProxy() {
      return call(() -> {
         ProxyProvider.getInstance().add(body(request(), ProxyRequest.class), user(request(), EDIT_PROXY));
         return ok();
      });
   }

   public Result editProxy(String id) {
      return call(() -> {
         ProxyProvider.getInstance().edit(body(request(), ProxyRequest.class), UUID.fromString(id), user(request(), EDIT_PROXY));
         return ok();
      });
   }

   public Result deleteProxy(String id) {
      return call(() -> {
         // flag uses Boolean.parseBoolean, so ?force=true in any letter case means true, and an
         // absent or other value means false.
         ProxyProvider.getInstance().delete(UUID.fromString(id), user(request(), EDIT_PROXY),
               flag("force"));
         return ok();
      });
   }

   public Result testProxy() {
      return call(() -> {
         // Here the capability is checked before the body is read, and the proxy is validated with
         // both flags set before the provider's test is run.
         user(request(), EDIT_PROXY);
         ProxyRequest proxy = body(request(), ProxyRequest.class);
         proxy.validateRequest(true, true);
         return json(ProxyProvider.getInstance().test(proxy));
      });
   }

   public Result exportConfig() {
      return call(() -> {
         // Exporting needs only the general-config view capability, while upload and import need
         // the edit capability.
         user(request(), VIEW_GENERAL);
         return json(ConfigDataProvider.getInstance().exportConfig());
      });
   }

   /**
    * The request body is the exported archive; it is stored where the import reads it.
    */
   public Result uploadConfig() {
      return call(() -> {
         user(request(), EDIT_GENERAL);
         // createTempFile gives each upload a fresh, uniquely named file in the JVM temporary
         // directory, so concurrent uploads do not overwrite each other's archive.
         File file = File.createTempFile("config-data", ".tar.gz");
         // The body is taken as raw bytes rather than through body(), because the archive is not
         // JSON.
         Files.write(file.toPath(), request().body().asBytes().toArray());
         ConfigDataProvider.getInstance().storeConfigFile(file);
         return ok();
      });
   }

   public Result importConfig() {
      // Import is a separate call from upload. It takes a JSON request and needs EDIT_GENERAL,
      // which is checked after the body is parsed.
      return call(() -> json(ConfigDataProvider.getInstance().importConfig(body(request(), ConfigDataRequest.class),
            user(request(), EDIT_GENERAL))));
   }
}
