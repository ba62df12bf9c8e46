package com.obbelio.map.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a static map request for a client id: an HMAC-SHA1 of the URL's path and query, keyed by
 * the client's private key (web-safe Base64), appended as the "signature" parameter.
 */
class UrlSigner {
	private final byte[] key;

	UrlSigner(String keyString) {
		this.key = Base64.getUrlDecoder().decode(keyString);
	}

	String signRequest(String urlString) throws MalformedURLException, GeneralSecurityException {
		URL url = new URL(urlString);
		String resource = url.getPath() + '?' + url.getQuery();
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] signature = mac.doFinal(resource.getBytes(StandardCharsets.UTF_8));
		return url.getProtocol() + "://" + url.getHost() + resource + "&signature="
				+ Base64.getUrlEncoder().encodeToString(signature);
	}
}
