/*
 * Caps the pool at 20 connections for every route, whatever its host or port.
 */
package com.telveza.ads.net;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

final class MaxConnPerRoute implements ConnPerRoute {


    final HttpClientFactory factory;

    MaxConnPerRoute(HttpClientFactory factory) {
        this.factory = factory;
    }

    @Override
    public int getMaxForRoute(HttpRoute httpRoute) {
        return 20;
    }
}
