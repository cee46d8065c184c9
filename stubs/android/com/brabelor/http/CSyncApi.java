// Stand-in for the offerwall SDK's server settings (com.brabelor.http.CSyncApi; the ad service can't be had
// here). The hosts are settings: system properties brabelor.api.url and brabelor.api.url.dev (a base URL
// ending in "/"), which the start and the tests point at the loopback backend stand-in's /adsync/ prefix.
package com.brabelor.http;

public class CSyncApi {
    public static String API_HOST = System.getProperty("brabelor.api.url", "http://127.0.0.1:8080/adsync/");
    public static String API_HOST_DEV = System.getProperty("brabelor.api.url.dev", API_HOST);
    public static boolean isTest;
}
