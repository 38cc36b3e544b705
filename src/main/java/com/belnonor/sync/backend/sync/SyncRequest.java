package com.belnonor.sync.backend.sync;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Base class for all Sync requests.
 */
public abstract class SyncRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL. If it starts with a "/"
   *          the base path from the base URL will be stripped out. The URI template can also be a
   *          full URL. URI template expansion is done using
   *          {@link com.google.api.client.http.UriTemplate#expand(String, String, Object, boolean)}
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public SyncRequest(Sync client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    // uriTemplate is one of the relative REST paths, resolved against the client's base URL.
    super(client, method, uriTemplate, content, responseClass);
  }

  /**
   * Final and narrowed to Sync. The cast holds because the only constructor takes a Sync.
   */
  @Override
  public final Sync getAbstractGoogleClient() {
    return (Sync) super.getAbstractGoogleClient();
  }

  @Override
  public SyncRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // The cast holds because the base method returns this. The override keeps chained calls typed
    // as SyncRequest.
    return (SyncRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public SyncRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (SyncRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public SyncRequest<T> set(String parameterName, Object value) {
    return (SyncRequest<T>) super.set(parameterName, value);
  }

  /** Data format for the response. */
  @Key
  private String alt;

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private String fields;

  /** API key. Your API key identifies your project and provides you with API access, quota, and reports. Required unless you provide an OAuth 2.0 token. */
  @Key
  private String key;

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  /** Available to use for quota purposes for server-side applications. Can be any arbitrary string assigned to a user, but should not exceed 40 characters. Overrides userIp if both are provided. */
  @Key
  private String quotaUser;

  /** IP address of the site where the request originates. Use this if you want to enforce per-user limits. */
  @Key
  private String userIp;

  /** Data format for the response. */
  public String getAlt() {
    // Fields marked @Key travel as URL query parameters under their field name, or under the name
    // given in the annotation.
    return alt;
  }

  /** Data format for the response. */
  public SyncRequest<T> setAlt(String alt) {
    this.alt = alt;
    // Returns this, so subclasses can override with a narrowed return type and a plain cast.
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  public String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public SyncRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. Your API key identifies your project and provides you with API access, quota, and reports. Required unless you provide an OAuth 2.0 token. */
  public String getKey() {
    return key;
  }

  /** API key. Your API key identifies your project and provides you with API access, quota, and reports. Required unless you provide an OAuth 2.0 token. */
  public SyncRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  public String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public SyncRequest<T> setOauthToken(String oauthToken) {
    // Sent as the oauth_token query parameter, not as a request header.
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public SyncRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Available to use for quota purposes for server-side applications. Can be any arbitrary string assigned to a user, but should not exceed 40 characters. Overrides userIp if both are provided. */
  public String getQuotaUser() {
    return quotaUser;
  }

  /** Available to use for quota purposes for server-side applications. Can be any arbitrary string assigned to a user, but should not exceed 40 characters. Overrides userIp if both are provided. */
  public SyncRequest<T> setQuotaUser(String quotaUser) {
    // Per its own description, this overrides userIp on the server when both are set.
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates. Use this if you want to enforce per-user limits. */
  public String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. Use this if you want to enforce per-user limits. */
  public SyncRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

}
