package com.belnonor.sync.backend.sync;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;
import com.belnonor.sync.backend.sync.model.QueryResponse;
import com.belnonor.sync.backend.sync.model.SauceUser;
import com.belnonor.sync.backend.sync.model.SaveRequest;
import com.belnonor.sync.backend.sync.model.SaveResponse;
import com.belnonor.sync.backend.sync.model.SyncResponse;

import java.io.IOException;

/**
 * Service definition for Sync (v1).
 *
 * <p>
 * This service uses {@link SyncRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class Sync extends AbstractGoogleJsonClient {

  static {
    // Runs once when the class loads. On a 1.x library older than 1.15, or on any other major
    // version, checkState throws IllegalStateException and the class cannot be used.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.22.0 of the sync library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service. This is determined when the library is generated
   * and normally should not be changed.
   *
   */
  public static final String DEFAULT_ROOT_URL = "https://sauce-agile.appspot.com/_ah/api/";

  /**
   * The default encoded service path of the service. This is determined when the library is
   * generated and normally should not be changed.
   *
   */
  public static final String DEFAULT_SERVICE_PATH = "sync/v1/";

  /**
   * The default encoded base URL of the service. This is determined when the library is generated
   * and normally should not be changed.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport, which should normally be:
   *        <ul>
   *        <li>Google App Engine:
   *        {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
   *        <li>Android: {@code newCompatibleTransport} from
   *        {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
   *        <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport}
   *        </li>
   *        </ul>
   * @param jsonFactory JSON factory, which may be:
   *        <ul>
   *        <li>Jackson: {@code com.google.api.client.json.jackson2.JacksonFactory}</li>
   *        <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
   *        <li>Android Honeycomb or higher:
   *        {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
   *        </ul>
   * @param httpRequestInitializer HTTP request initializer or {@code null} for none
   */
  public Sync(HttpTransport transport, JsonFactory jsonFactory,
      HttpRequestInitializer httpRequestInitializer) {
    // Delegates to the Builder, so both construction paths apply the same root URL, service path
    // and defaults.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Sync(Builder builder) {
    // The builder's root URL, service path, initializers and check flags are fixed into this
    // client.
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    // The base implementation applies any request initializer registered on the builder. The
    // factory methods below rely on this running before a request is handed out.
    super.initialize(httpClientRequest);
  }

  /**
   * Create a request for the method "getUserInfo".
   *
   * This request holds the parameters needed by the sync server.  After setting any optional
   * parameters, call the {@link GetUserInfo#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public GetUserInfo getUserInfo() throws IOException {
    GetUserInfo result = new GetUserInfo();
    // Initialized here so callers never receive a request that lacks the builder's common
    // parameters.
    initialize(result);
    return result;
  }

  public class GetUserInfo extends SyncRequest<SauceUser> {

    /**
     * Relative to the base URL, so it resolves to the root URL + "sync/v1/" + "userinfo". A
     * leading "/" would drop the service path.
     */
    private static final String REST_PATH = "userinfo";

    /**
     * Create a request for the method "getUserInfo".
     *
     * This request holds the parameters needed by the the sync server.  After setting any optional
     * parameters, call the {@link GetUserInfo#execute()} method to invoke the remote operation. <p>
     * {@link
     * GetUserInfo#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     */
    protected GetUserInfo() {
      // GET with no body. The response is parsed into SauceUser.
      super(Sync.this, "GET", REST_PATH, null, SauceUser.class);
    }

    @Override
    public HttpResponse executeUsingHead() throws IOException {
      // Made public on this GET request so callers can send it as HEAD. The result is the raw
      // response, not a parsed SauceUser.
      return super.executeUsingHead();
    }

    @Override
    public HttpRequest buildHttpRequestUsingHead() throws IOException {
      return super.buildHttpRequestUsingHead();
    }

    @Override
    public GetUserInfo setAlt(String alt) {
      // Each setter override only narrows the return type so that chained calls keep the
      // GetUserInfo type. The cast holds because the base setter returns this.
      return (GetUserInfo) super.setAlt(alt);
    }

    @Override
    public GetUserInfo setFields(String fields) {
      return (GetUserInfo) super.setFields(fields);
    }

    @Override
    public GetUserInfo setKey(String key) {
      return (GetUserInfo) super.setKey(key);
    }

    @Override
    public GetUserInfo setOauthToken(String oauthToken) {
      return (GetUserInfo) super.setOauthToken(oauthToken);
    }

    @Override
    public GetUserInfo setPrettyPrint(Boolean prettyPrint) {
      return (GetUserInfo) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public GetUserInfo setQuotaUser(String quotaUser) {
      return (GetUserInfo) super.setQuotaUser(quotaUser);
    }

    @Override
    public GetUserInfo setUserIp(String userIp) {
      return (GetUserInfo) super.setUserIp(userIp);
    }

    @Override
    public GetUserInfo set(String parameterName, Object value) {
      // Sets any query parameter by its wire name, including ones that have no typed setter.
      return (GetUserInfo) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "purge".
   *
   * This request holds the parameters needed by the sync server.  After setting any optional
   * parameters, call the {@link Purge#execute()} method to invoke the remote operation.
   *
   * @return the request
   */
  public Purge purge() throws IOException {
    Purge result = new Purge();
    // As with every factory method here, the request is initialized before it is returned.
    initialize(result);
    return result;
  }

  public class Purge extends SyncRequest<Void> {

    /**
     * Resolves under the service path, like every REST_PATH in this client.
     */
    private static final String REST_PATH = "sauce/purge";

    /**
     * Create a request for the method "purge".
     *
     * This request holds the parameters needed by the the sync server.  After setting any optional
     * parameters, call the {@link Purge#execute()} method to invoke the remote operation. <p>
     * {@link
     * Purge#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     */
    protected Purge() {
      // DELETE with no body. Void means no response value is parsed.
      super(Sync.this, "DELETE", REST_PATH, null, Void.class);
    }

    @Override
    public Purge setAlt(String alt) {
      return (Purge) super.setAlt(alt);
    }

    @Override
    public Purge setFields(String fields) {
      return (Purge) super.setFields(fields);
    }

    @Override
    public Purge setKey(String key) {
      return (Purge) super.setKey(key);
    }

    @Override
    public Purge setOauthToken(String oauthToken) {
      return (Purge) super.setOauthToken(oauthToken);
    }

    @Override
    public Purge setPrettyPrint(Boolean prettyPrint) {
      return (Purge) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public Purge setQuotaUser(String quotaUser) {
      return (Purge) super.setQuotaUser(quotaUser);
    }

    @Override
    public Purge setUserIp(String userIp) {
      return (Purge) super.setUserIp(userIp);
    }

    @Override
    public Purge set(String parameterName, Object value) {
      return (Purge) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "query".
   *
   * This request holds the parameters needed by the sync server.  After setting any optional
   * parameters, call the {@link Query#execute()} method to invoke the remote operation.
   *
   * @param content the {@link com.belnonor.sync.backend.sync.model.Query}
   * @return the request
   */
  public Query query(com.belnonor.sync.backend.sync.model.Query content) throws IOException {
    // content becomes the JSON body of the POST.
    Query result = new Query(content);
    initialize(result);
    return result;
  }

  public class Query extends SyncRequest<QueryResponse> {

    private static final String REST_PATH = "sauce/query";

    /**
     * Create a request for the method "query".
     *
     * This request holds the parameters needed by the the sync server.  After setting any optional
     * parameters, call the {@link Query#execute()} method to invoke the remote operation. <p>
     * {@link
     * Query#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
     * be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link com.belnonor.sync.backend.sync.model.Query}
     */
    protected Query(com.belnonor.sync.backend.sync.model.Query content) {
      // POST whose body is the query model, answered by a QueryResponse.
      super(Sync.this, "POST", REST_PATH, content, QueryResponse.class);
    }

    @Override
    public Query setAlt(String alt) {
      return (Query) super.setAlt(alt);
    }

    @Override
    public Query setFields(String fields) {
      return (Query) super.setFields(fields);
    }

    @Override
    public Query setKey(String key) {
      return (Query) super.setKey(key);
    }

    @Override
    public Query setOauthToken(String oauthToken) {
      return (Query) super.setOauthToken(oauthToken);
    }

    @Override
    public Query setPrettyPrint(Boolean prettyPrint) {
      return (Query) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public Query setQuotaUser(String quotaUser) {
      return (Query) super.setQuotaUser(quotaUser);
    }

    @Override
    public Query setUserIp(String userIp) {
      return (Query) super.setUserIp(userIp);
    }

    @Override
    public Query set(String parameterName, Object value) {
      return (Query) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "save".
   *
   * This request holds the parameters needed by the sync server.  After setting any optional
   * parameters, call the {@link Save#execute()} method to invoke the remote operation.
   *
   * @param content the {@link com.belnonor.sync.backend.sync.model.SaveRequest}
   * @return the request
   */
  public Save save(SaveRequest content) throws IOException {
    Save result = new Save(content);
    initialize(result);
    return result;
  }

  public class Save extends SyncRequest<SaveResponse> {

    private static final String REST_PATH = "sauce/save";

    /**
     * Create a request for the method "save".
     *
     * This request holds the parameters needed by the the sync server.  After setting any optional
     * parameters, call the {@link Save#execute()} method to invoke the remote operation. <p> {@link
     * Save#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)} must
     * be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link com.belnonor.sync.backend.sync.model.SaveRequest}
     */
    protected Save(SaveRequest content) {
      // POST that sends the SaveRequest as JSON and parses a SaveResponse.
      super(Sync.this, "POST", REST_PATH, content, SaveResponse.class);
    }

    @Override
    public Save setAlt(String alt) {
      return (Save) super.setAlt(alt);
    }

    @Override
    public Save setFields(String fields) {
      return (Save) super.setFields(fields);
    }

    @Override
    public Save setKey(String key) {
      return (Save) super.setKey(key);
    }

    @Override
    public Save setOauthToken(String oauthToken) {
      return (Save) super.setOauthToken(oauthToken);
    }

    @Override
    public Save setPrettyPrint(Boolean prettyPrint) {
      return (Save) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public Save setQuotaUser(String quotaUser) {
      return (Save) super.setQuotaUser(quotaUser);
    }

    @Override
    public Save setUserIp(String userIp) {
      return (Save) super.setUserIp(userIp);
    }

    @Override
    public Save set(String parameterName, Object value) {
      return (Save) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "sync".
   *
   * This request holds the parameters needed by the sync server.  After setting any optional
   * parameters, call the {@link SyncOperation#execute()} method to invoke the remote operation.
   *
   * @param content the {@link com.belnonor.sync.backend.sync.model.SyncRequest}
   * @return the request
   */
  public SyncOperation sync(com.belnonor.sync.backend.sync.model.SyncRequest content) throws IOException {
    // The model's SyncRequest is written in full because the simple name refers to the request
    // base class in this package.
    SyncOperation result = new SyncOperation(content);
    initialize(result);
    return result;
  }

  /**
   * Named SyncOperation because a member class cannot share the simple name of its enclosing class
   * Sync.
   */
  public class SyncOperation extends SyncRequest<SyncResponse> {

    private static final String REST_PATH = "sauce/sync";

    /**
     * Create a request for the method "sync".
     *
     * This request holds the parameters needed by the the sync server.  After setting any optional
     * parameters, call the {@link SyncOperation#execute()} method to invoke the remote operation.
     * <p> {@link SyncOperation#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link com.belnonor.sync.backend.sync.model.SyncRequest}
     */
    protected SyncOperation(com.belnonor.sync.backend.sync.model.SyncRequest content) {
      // POST carrying the sync model, answered by a SyncResponse.
      super(Sync.this, "POST", REST_PATH, content, SyncResponse.class);
    }

    @Override
    public SyncOperation setAlt(String alt) {
      return (SyncOperation) super.setAlt(alt);
    }

    @Override
    public SyncOperation setFields(String fields) {
      return (SyncOperation) super.setFields(fields);
    }

    @Override
    public SyncOperation setKey(String key) {
      return (SyncOperation) super.setKey(key);
    }

    @Override
    public SyncOperation setOauthToken(String oauthToken) {
      return (SyncOperation) super.setOauthToken(oauthToken);
    }

    @Override
    public SyncOperation setPrettyPrint(Boolean prettyPrint) {
      return (SyncOperation) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public SyncOperation setQuotaUser(String quotaUser) {
      return (SyncOperation) super.setQuotaUser(quotaUser);
    }

    @Override
    public SyncOperation setUserIp(String userIp) {
      return (SyncOperation) super.setUserIp(userIp);
    }

    @Override
    public SyncOperation set(String parameterName, Object value) {
      return (SyncOperation) super.set(parameterName, value);
    }
  }

  /**
   * Builder for {@link Sync}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport, which should normally be:
     *        <ul>
     *        <li>Google App Engine:
     *        {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
     *        <li>Android: {@code newCompatibleTransport} from
     *        {@code com.google.api.client.extensions.android.http.AndroidHttp}</li>
     *        <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
     *        </li>
     *        </ul>
     * @param jsonFactory JSON factory, which may be:
     *        <ul>
     *        <li>Jackson: {@code com.google.api.client.json.jackson2.JacksonFactory}</li>
     *        <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
     *        <li>Android Honeycomb or higher:
     *        {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
     *        </ul>
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // false means responses are not unwrapped from a legacy "data" envelope. The root URL and
      // service path start at the defaults, and the setters below can replace them before build.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link Sync}. */
    @Override
    public Sync build() {
      // Each call returns a new client with this builder's current settings.
      return new Sync(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      // Turns off validation of parameter patterns when requests are built.
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      // Sets pattern and required-parameter suppression together.
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link SyncRequestInitializer}.
     */
    public Builder setSyncRequestInitializer(
        SyncRequestInitializer syncRequestInitializer) {
      // Typed alias of setGoogleClientRequestInitializer. Both write the same slot, so whichever
      // is called later wins.
      return (Builder) super.setGoogleClientRequestInitializer(syncRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
