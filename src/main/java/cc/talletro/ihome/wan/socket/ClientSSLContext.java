package cc.talletro.ihome.wan.socket;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Create a SSLContext to be use in SSLSocket.
 * The X509TrustManager implementation validates server certificates with the platform default trust manager and rejects client certificates.
 */
public class ClientSSLContext 
{
	/**
	 * Creates the client SSLContext with the key store bundled as a resource.
	 */
	public SSLContext getSSLContext()
	{
		SSLContext sslContext = null;
		try
		{
			sslContext = SSLContext.getInstance("TLS");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
			TrustManager trustManager[] = {new ServerTrustManager()};
			KeyStore keyStore = KeyStore.getInstance("BKS");
			keyStore.load(getClass().getClassLoader().getResourceAsStream("clientCert_ANDROID.bks"), "keystore-password".toCharArray());
			keyManagerFactory.init(keyStore, "keystore-password".toCharArray());
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManager, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sslContext;
	}
	
}
/**
 * Validates server certificates with the platform default trust manager; client certificates are always rejected.
 */
final class ServerTrustManager implements X509TrustManager
{
	private final X509TrustManager defaultTrustManager;

	ServerTrustManager() throws GeneralSecurityException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		X509TrustManager found = null;
		for (TrustManager tm : factory.getTrustManagers())
		{
			if (tm instanceof X509TrustManager)
			{
				found = (X509TrustManager) tm;
				break;
			}
		}
		if (found == null)
		{
			throw new GeneralSecurityException("No X509TrustManager available.");
		}
		defaultTrustManager = found;
	}

	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		throw new CertificateException("Client is not trusted.");
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		return defaultTrustManager.getAcceptedIssuers();
	}
}
