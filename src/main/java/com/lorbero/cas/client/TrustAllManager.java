/*
 * An X509 trust manager whose two check methods return without throwing, so every chain passes,
 * and whose issuer list is null.
 */
package com.lorbero.cas.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager 
{

	public final X509Certificate[] getAcceptedIssuers() 
	{
		return null;
	}

	public final void checkClientTrusted( X509Certificate[] chain, String authType ) {}

	public final void checkServerTrusted( X509Certificate[] chain, String authType ) {}	
	
}
