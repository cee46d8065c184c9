/*
 * Sets the Http field of a BaseActivity from an HttpService provider kept at construction. Each
 * injectMembers call reads the provider once and rejects a null activity.
 */
package com.velrelix.ui.activity;

import com.velrelix.data.http.HttpService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HttpServiceMembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<HttpService> httpService;

  public HttpServiceMembersInjector(Provider<HttpService> httpService) {
    // The assert checks only when assertions are enabled; otherwise a null provider is kept and
    // fails at get().
    assert httpService != null;
    this.httpService = httpService;
  }

  public static MembersInjector<BaseActivity> create(Provider<HttpService> httpService) {
    return new HttpServiceMembersInjector(httpService);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.Http = httpService.get();
  }
}
