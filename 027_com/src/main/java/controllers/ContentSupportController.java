/*
 * Agents (status reports, groups, search, auto-update), content packs and their dashboards, shared
 * dashboard URLs, UI config, support bundles (one node, and streamed), phone-home settings and the
 * Salt minion, each handed to its provider.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.agent.AgentsAutoUpdateRequest;
import com.vmware.loginsight.api.providers.agent.AgentsConfigurationProvider;
import com.vmware.loginsight.api.providers.agent.AgentsGroupRequest;
import com.vmware.loginsight.api.providers.agent.AgentsPackagesProvider;
import com.vmware.loginsight.api.providers.agent.AgentsRequest;
import com.vmware.loginsight.api.providers.content.ContentPackProvider;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeProvider;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeRequest;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeTimeRequestResponse;
import com.vmware.loginsight.api.providers.salt.SaltMinionConfigRequest;
import com.vmware.loginsight.api.providers.salt.SaltMinionProvider;
import com.vmware.loginsight.api.providers.sharedDashboard.SharedDashboardUrlProvider;
import com.vmware.loginsight.api.providers.sharedDashboard.SharedDashboardUrlRequest;
import com.vmware.loginsight.api.providers.support.StreamBundleRequest;
import com.vmware.loginsight.api.providers.support.StreamingFileContext;
import com.vmware.loginsight.api.providers.support.StreamingFileManager;
import com.vmware.loginsight.api.providers.support.SupportBundleProvider;
import com.vmware.loginsight.api.providers.uiConfig.BrowserSessionRequest;
import com.vmware.loginsight.api.providers.uiConfig.LanguageRequest;
import com.vmware.loginsight.api.providers.uiConfig.UiConfigProvider;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Result;

/**
 * Exposes agent, content-pack, dashboard, shared-URL, UI, support-bundle, phone-home and Salt
 * endpoints as thin Play actions. Each one runs inside call (or async for the stream), checks the
 * requester through user, and hands the body or path values to a singleton provider, rendering the
 * answer with json, ok or notFound. Most actions gate on a capability built once from an area and
 * a view or edit access level. The UI, support-bundle, phone-home and Salt actions use the
 * one-argument user with no capability, and setAgentStatus makes no user call at all. Where user
 * is an argument of the provider call, Java's left-to-right evaluation decides whether body
 * parsing or the capability check fails first.
 */
public class ContentSupportController extends ApiController {

   /**
    * Each capability pairs an RBAC area with VIEW or EDIT access and is built once, then shared by
    * every request. In this controller reads take the VIEW one and changes take the EDIT one; for
    * example, agentGroups uses VIEW_AGENTS while deleteAgentGroup uses EDIT_AGENTS.
    */
   private static final Capability VIEW_AGENTS = Capability.fromPermission(Capability.AGENTS,
         Capability.Access.VIEW);
   private static final Capability EDIT_AGENTS = Capability.fromPermission(Capability.AGENTS,
         Capability.Access.EDIT);
   private static final Capability VIEW_CONTENT_PACKS = Capability.fromPermission(Capability.CONTENT_PACKS,
         Capability.Access.VIEW);
   private static final Capability EDIT_CONTENT_PACKS = Capability.fromPermission(Capability.CONTENT_PACKS,
         Capability.Access.EDIT);
   private static final Capability VIEW_CONTENT_PACK_DASHBOARDS = Capability.fromPermission(
         Capability.CONTENT_PACK_DASHBOARDS, Capability.Access.VIEW);
   private static final Capability VIEW_USER_DASHBOARDS = Capability.fromPermission(Capability.USER_DASHBOARDS,
         Capability.Access.VIEW);
   private static final Capability EDIT_USER_DASHBOARDS = Capability.fromPermission(Capability.USER_DASHBOARDS,
         Capability.Access.EDIT);
   private static final Capability VIEW_SHARED_DASHBOARD_URLS = Capability.fromPermission(
         Capability.SHARED_DASHBOARD_URLS, Capability.Access.VIEW);
   private static final Capability EDIT_SHARED_DASHBOARD_URLS = Capability.fromPermission(
         Capability.SHARED_DASHBOARD_URLS, Capability.Access.EDIT);
   private static final Capability VIEW_INTERACTIVE_ANALYTICS = Capability.fromPermission(
         Capability.INTERACTIVE_ANALYTICS, Capability.Access.VIEW);
   private static final Capability EDIT_INTERACTIVE_ANALYTICS = Capability.fromPermission(
         Capability.INTERACTIVE_ANALYTICS, Capability.Access.EDIT);

   /**
    * PUT api/v1/agent/status/:agentId, as an agent reports (no session): the answer carries the
    * agent's config and its hash when the report holds a config_hash.
    */
   public Result setAgentStatus(String agentId) {
      // The agent id and the report, bound as a JsonNode, go straight to AgentManager, and
      // whatever node it returns becomes the 200 body; no user or capability check runs in this
      // action.
      return call(() -> ok(AgentManager.INSTANCE.setStatus(agentId, body(request(), JsonNode.class))));
   }

   /** GET api/v1/agent/status/:agentId: what the agent last reported. */
   public Result agentStatus(String agentId) {
      return call(() -> {
         user(request(), VIEW_AGENTS);
         ObjectNode status = AgentManager.INSTANCE.getStatus(agentId);
         // A missing status is turned into a NOT_FOUND ApiProvidersException carrying that code's
         // standard message, instead of an ok with a null body.
         if (status == null) {
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, HttpResponseCode.NOT_FOUND.getErrorMessage());
         }
         return ok(status);
      });
   }

   public Result agents() {
      return call(() -> {
         user(request(), VIEW_AGENTS);
         return json(AgentsConfigurationProvider.getInstance().getAgentsList());
      });
   }

   public Result searchAgents() {
      return call(() -> {
         user(request(), VIEW_AGENTS);
         // user runs first, so a caller without VIEW_AGENTS is refused before the body is bound as
         // an AgentsRequest.
         return json(AgentsConfigurationProvider.getInstance().searchAgents(body(request(), AgentsRequest.class)));
      });
   }

   public Result agentGroups() {
      return call(() -> {
         user(request(), VIEW_AGENTS);
         return json(AgentsConfigurationProvider.getInstance().getAgentsGroups());
      });
   }

   public Result addAgentGroup() {
      return call(() -> {
         user(request(), EDIT_AGENTS);
         // Adding answers a bare 200 with no body, whereas upsertAgentGroup below returns the
         // provider's result as JSON.
         AgentsConfigurationProvider.getInstance().addAgentsGroup(body(request(), AgentsGroupRequest.class));
         return ok();
      });
   }

   public Result upsertAgentGroup() {
      return call(() -> {
         user(request(), EDIT_AGENTS);
         return json(AgentsConfigurationProvider.getInstance().upsertAgentsGroup(body(request(), AgentsGroupRequest.class)));
      });
   }

   public Result deleteAgentGroup(String name) {
      return call(() -> {
         user(request(), EDIT_AGENTS);
         // The namespace query parameter is optional: when it is absent, getQueryString yields
         // null and Objects.toString turns it into the empty string, so a request for group name
         // web with no namespace calls deleteAgentsGroup("web", "").
         AgentsConfigurationProvider.getInstance().deleteAgentsGroup(name, Objects.toString(request().getQueryString("namespace"), ""));
         return ok();
      });
   }

   public Result autoUpdate() {
      return call(() -> {
         user(request(), VIEW_AGENTS);
         return json(AgentsPackagesProvider.getInstance().isAutoUpdateEnabled());
      });
   }

   public Result setAutoUpdate() {
      return call(() -> {
         user(request(), EDIT_AGENTS);
         // The auto-update setting is read under VIEW_AGENTS but changed only under EDIT_AGENTS,
         // with the new value taken from an AgentsAutoUpdateRequest body.
         AgentsPackagesProvider.getInstance().enableAutoUpdate(body(request(), AgentsAutoUpdateRequest.class));
         return ok();
      });
   }

   public Result contentPacks() {
      return call(() -> {
         user(request(), VIEW_CONTENT_PACKS);
         return json(ContentPackProvider.getInstance().getContentPacksMetadata());
      });
   }

   public Result importContentPack() {
      return call(() -> {
         // The pack is parsed from the raw JSON body before the EDIT_CONTENT_PACKS check runs, so
         // a malformed pack fails on parsing first. The checked RBACUser is then passed twice:
         // once converted to a User and once as itself.
         ContentPack cp = ContentPack.fromJsonString(request().body().asJson().toString());
         RBACUser requester = user(request(), EDIT_CONTENT_PACKS);
         ContentPackProvider.getInstance().importContentForUser(cp, User.fromRBACUser(requester), true, requester);
         return ok();
      });
   }

   public Result bookmarks() {
      // The VIEW_INTERACTIVE_ANALYTICS check runs first, and its RBACUser is converted with
      // User.fromRBACUser, because the bookmark and dashboard provider methods take a User.
      return call(() -> json(ContentPackProvider.getInstance().getBookmarkedQueriesMetadata(
            User.fromRBACUser(user(request(), VIEW_INTERACTIVE_ANALYTICS)))));
   }

   public Result deleteBookmark(String id) {
      // removeBookmarkedQuery reports its outcome as a boolean: true gives 200 and false gives a
      // 404 with no body.
      return call(() -> ContentPackProvider.getInstance().removeBookmarkedQuery(User.fromRBACUser(user(request(), EDIT_INTERACTIVE_ANALYTICS)), id)
            ? ok() : notFound());
   }

   public Result dashboards() {
      return call(() -> json(ContentPackProvider.getInstance().getDashboardsMetadata(User.fromRBACUser(user(request(), VIEW_USER_DASHBOARDS)))));
   }

   public Result deleteDashboard(String id) {
      // Arguments evaluate left to right, so the EDIT_USER_DASHBOARDS check runs before
      // UUID.fromString. A malformed id such as "abc" then throws IllegalArgumentException before
      // the provider is reached, while a false from removeDashboard yields 404.
      return call(() -> ContentPackProvider.getInstance().removeDashboard(User.fromRBACUser(user(request(), EDIT_USER_DASHBOARDS)),
            UUID.fromString(id)) ? ok() : notFound());
   }

   public Result contentPack(String namespace) {
      return call(() -> {
         user(request(), VIEW_CONTENT_PACKS);
         return json(ContentPackProvider.getInstance().getContentPack(namespace));
      });
   }

   public Result deleteContentPack(String namespace) {
      return call(() -> {
         // The provider is called only after the EDIT_CONTENT_PACKS check returns, and it receives
         // that RBACUser together with the namespace.
         ContentPackProvider.getInstance().deleteContentPack(namespace, user(request(), EDIT_CONTENT_PACKS));
         return ok();
      });
   }

   public Result contentPackDashboards() {
      return call(() -> {
         user(request(), VIEW_CONTENT_PACK_DASHBOARDS);
         return json(ContentPackProvider.getInstance().getAllContentPackDashboardsMetadata());
      });
   }

   public Result contentPackDashboardsOf(String namespace) {
      return call(() -> {
         user(request(), VIEW_CONTENT_PACK_DASHBOARDS);
         return json(ContentPackProvider.getInstance().getContentPackDashboardsMetadata(namespace));
      });
   }

   public Result sharedDashboards() {
      // The RBACUser returned by the VIEW_SHARED_DASHBOARD_URLS check is what getAllByUser is
      // given.
      return call(() -> json(SharedDashboardUrlProvider.getInstance().getAllByUser(user(request(), VIEW_SHARED_DASHBOARD_URLS))));
   }

   public Result sharedDashboard(String shortName) {
      return call(() -> {
         user(request(), VIEW_SHARED_DASHBOARD_URLS);
         return json(SharedDashboardUrlProvider.getInstance().getSharedDashboardUrl(shortName));
      });
   }

   public Result addSharedDashboard() {
      // The body is the earlier argument, so it is deserialized before the
      // EDIT_SHARED_DASHBOARD_URLS check and a bad body is reported ahead of a missing capability.
      // updateSharedDashboard keeps the same order.
      return call(() -> json(SharedDashboardUrlProvider.getInstance().createSharedDashboardUrl(
            body(request(), SharedDashboardUrlRequest.class), user(request(), EDIT_SHARED_DASHBOARD_URLS))));
   }

   public Result updateSharedDashboard(String shortName) {
      return call(() -> json(SharedDashboardUrlProvider.getInstance().updateSharedDashboardUrl(shortName,
            body(request(), SharedDashboardUrlRequest.class), user(request(), EDIT_SHARED_DASHBOARD_URLS))));
   }

   public Result deleteSharedDashboard(String shortName) {
      return call(() -> {
         SharedDashboardUrlProvider.getInstance().deleteSharedDashboardUrl(shortName, user(request(), EDIT_SHARED_DASHBOARD_URLS));
         return ok();
      });
   }

   public Result browserSession() {
      return call(() -> {
         // Only the one-argument user runs here, with no capability named, so any caller it
         // accepts can read the browser-session settings.
         user(request());
         return json(UiConfigProvider.getInstance().getBrowserSessionConfig());
      });
   }

   public Result setBrowserSession() {
      return call(() -> {
         user(request());
         BrowserSessionRequest setting = body(request(), BrowserSessionRequest.class);
         // validate is called on the bound setting before updateBrowserSessionConfig, so any
         // exception it raises stops the request before the provider is reached.
         setting.validate();
         UiConfigProvider.getInstance().updateBrowserSessionConfig(setting);
         return ok();
      });
   }

   public Result language() {
      return call(() -> {
         user(request());
         return json(UiConfigProvider.getInstance().getLanguageConfig());
      });
   }

   public Result setLanguage() {
      return call(() -> {
         user(request());
         LanguageRequest setting = body(request(), LanguageRequest.class);
         // The same validate-then-update order applies to the language setting.
         setting.validate();
         UiConfigProvider.getInstance().updateLanguageConfig(setting);
         return ok();
      });
   }

   public Result supportBundle() {
      return call(() -> {
         user(request());
         // Only the bundle named by LATEST_BUNDLE is served. A null File from the provider becomes
         // a 404; otherwise the file itself is the 200 body.
         File bundle = SupportBundleProvider.getInstance().getSupportBundle(SupportBundleProvider.LATEST_BUNDLE);
         return bundle == null ? notFound() : ok(bundle);
      });
   }

   public CompletionStage<Result> streamSupportBundle() {
      return async(() -> {
         // The future is created empty and handed inside a StreamingFileContext to the streaming
         // manager. The action returns it still pending and never completes it itself, so the
         // response goes out only when something holding the context completes it.
         CompletableFuture<Result> result = new CompletableFuture<>();
         StreamingFileManager.getInstance().startStream(
               new StreamingFileContext(result, body(request(), StreamBundleRequest.class), user(request())));
         return result;
      });
   }

   public Result phoneHome() {
      return call(() -> {
         user(request());
         return json(PhoneHomeProvider.getInstance().getConfig());
      });
   }

   public Result setPhoneHome() {
      return call(() -> {
         user(request());
         // The body goes to updateConfig with no capability beyond the one-argument user. The time
         // settings use their own PhoneHomeTimeRequestResponse type and a separate pair of
         // actions.
         PhoneHomeProvider.getInstance().updateConfig(body(request(), PhoneHomeRequest.class));
         return ok();
      });
   }

   public Result phoneHomeTime() {
      return call(() -> {
         user(request());
         return json(PhoneHomeProvider.getInstance().getTimeConfig());
      });
   }

   public Result setPhoneHomeTime() {
      return call(() -> {
         user(request());
         PhoneHomeProvider.getInstance().updateTimeConfig(body(request(), PhoneHomeTimeRequestResponse.class));
         return ok();
      });
   }

   public Result salt() {
      return call(() -> {
         user(request());
         return json(SaltMinionProvider.getInstance().getSaltConfig());
      });
   }

   public Result configureSalt() {
      return call(() -> {
         user(request());
         // configure's result is rendered as JSON, unlike the phone-home and UI setters, which
         // answer with a bare ok.
         return json(SaltMinionProvider.getInstance().configure(body(request(), SaltMinionConfigRequest.class)));
      });
   }

   public Result deleteSalt() {
      return call(() -> {
         user(request());
         // Deletion also returns the provider's answer as JSON instead of a bare ok.
         return json(SaltMinionProvider.getInstance().deleteSaltConfig());
      });
   }
}
