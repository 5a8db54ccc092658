/*
 * Wraps the platform's default X509 trust manager, built from a given keystore, and forwards
 * client checks and issuer lists to it unchanged. Server checks first run the default manager and
 * then reject a null or empty chain or an empty auth type. After that, a chain longer than one is
 * checked by the default manager again, while a single certificate only has its validity dates
 * checked.
 */
package com.lorsara.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager {
	private X509TrustManager standardTrustManager = null;

	/**
	 * A null keystore makes the factory use the platform's default trust store, and only the first
	 * manager it returns is kept.
	 */
	public EasyX509TrustManager(KeyStore keystore)throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		if (trustmanagers.length == 0) 
			throw new NoSuchAlgorithmException("no trust manager found");

		this.standardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates,String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(certificates, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates,	String authType) throws CertificateException {
		standardTrustManager.checkServerTrusted(certificates, authType);
		// These checks are reached only after the default manager has accepted the chain, because
		// any rejection there throws first.
		if (certificates == null) 
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
		
		if (certificates.length <= 0) 
			throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
		
		if (null == authType || authType.length() == 0) 
			throw new CertificateException("checkServerTrusted: AuthType is null or empty");
		
		if(certificates == null || certificates.length !=1){
			standardTrustManager.checkServerTrusted(certificates, authType);
		}else{
			// checkValidity throws when the current time falls outside the certificate's
			// not-before and not-after dates.
			certificates[0].checkValidity(); 
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}
}
