/*
 * Fills the Http, locationManager and xmppEndPoint fields of a MainActivity from three providers
 * stored at construction. create is a static shortcut for the constructor, and injectMembers reads
 * each provider once per call.
 */
package com.velrelix.ui.activity;

import android.location.LocationManager;

import com.velrelix.data.http.HttpService;
import com.velrelix.xmpp.XmppManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {
  private final Provider<HttpService> httpService;
  private final Provider<LocationManager> locationManager;
  private final Provider<XmppManager> xmppClient;

  public MainActivityMembersInjector(
      Provider<HttpService> httpService,
      Provider<LocationManager> locationManager,
      Provider<XmppManager> xmppClient) {
    // Asserts run only when assertions are enabled, so without them a null provider is stored and
    // fails at its get() during injection.
    assert httpService != null;
    this.httpService = httpService;
    assert locationManager != null;
    this.locationManager = locationManager;
    assert xmppClient != null;
    this.xmppClient = xmppClient;
  }

  public static MembersInjector<MainActivity> create(
      Provider<HttpService> httpService,
      Provider<LocationManager> locationManager,
      Provider<XmppManager> xmppClient) {
    return new MainActivityMembersInjector(httpService, locationManager, xmppClient);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.Http = httpService.get();
    instance.locationManager = locationManager.get();
    // The xmppClient provider feeds the field named xmppEndPoint.
    instance.xmppEndPoint = xmppClient.get();
  }
}
