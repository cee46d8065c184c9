/*
 * Sets the lowercase http field of a SplashActivity from an HttpService provider; injectMembers
 * throws NullPointerException for a null activity and otherwise reads the provider once per call.
 */
package com.velrelix.ui.activity;

import com.velrelix.data.http.HttpService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivityMembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<HttpService> httpService;

  public SplashActivityMembersInjector(Provider<HttpService> httpService) {
    // Checked only with assertions enabled.
    assert httpService != null;
    this.httpService = httpService;
  }

  public static MembersInjector<SplashActivity> create(Provider<HttpService> httpService) {
    return new SplashActivityMembersInjector(httpService);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.http = httpService.get();
  }
}
