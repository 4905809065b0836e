/*
 * Request verbs that ServerGateway.sendRequest maps to the matching Apache request classes.
 */
package com.telveza.ads.core.net;

enum HttpMethod {
	GET, POST, DELETE, PUT
}
