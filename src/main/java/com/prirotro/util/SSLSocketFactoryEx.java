/*
 * Builds an HTTP client and posts form-encoded bodies to the push server named by the system
 * property push.server.url, or to a local default when the property is unset. post joins the
 * server address with a path, wraps the body as UTF-8 form data and runs it on a fresh client from
 * getNewHttpClient. postRegisterId and postBinding only build that body. The class is also the
 * socket factory that getNewHttpClient registers for https, and it creates those sockets from its
 * own TLS context.
 */
package com.prirotro.util;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Talks to the push server, whose certificate is its own: the socket factory accepts it. The
 * server's address is the system property "push.server.url".
 */
public class SSLSocketFactoryEx extends SSLSocketFactory
{
	public static final String PUSH_SERVER_URL = "push.server.url";
	private static final String DEFAULT_PUSH_SERVER = "http://127.0.0.1:8090";
	/**
	 * Created together with the object, so a missing TLS provider makes the constructor throw
	 * NoSuchAlgorithmException.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");
	
	public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(truststore);
		TrustManager tm = new X509TrustManager()
		{
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
			
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}
			
			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}
		};
		// The context must be initialised here, because getSocketFactory on an uninitialised
		// SSLContext throws IllegalStateException.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException
	{
		// Layers TLS over an already connected socket, using this object's context instead of the
		// parent's.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
	
	@Override
	public Socket createSocket() throws IOException
	{
		// Returns an unconnected socket from the same context, which the HTTP client then connects
		// itself.
		return sslContext.getSocketFactory().createSocket();
	}
	
	static DefaultHttpClient getNewHttpClient()
	{
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Connecting and each read wait at most 10000 ms.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		SchemeRegistry registry = new SchemeRegistry();
		// Plain http on port 80 is always registered. https on 443 is added only when the factory
		// below can be built.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null yields an empty keystore. A keystore that was never loaded cannot
			// be used by the factory.
			trustStore.load(null, null);
			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", sf, 443));
		}
		catch (Exception e)
		{
			// The failure is only logged. The client then has no https scheme, so https requests
			// fail when they are executed.
			Util.trace("https unavailable: " + e);
		}
		// Each call makes a new client with a single-connection manager, so no two requests share
		// a connection.
		return new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
	}
	
	static HttpResponse post(String path, String body) throws URISyntaxException,
			ClientProtocolException, IOException
	{
		// The path is appended as it is, so "/register" joins the server address directly.
		String server = System.getProperty(PUSH_SERVER_URL, DEFAULT_PUSH_SERVER);
		HttpPost request = new HttpPost(new URI(server + path));
		StringEntity entity = new StringEntity(body, "UTF-8");
		// Replaces StringEntity's text/plain default so the server reads the body as form fields.
		entity.setContentType("application/x-www-form-urlencoded");
		request.setEntity(entity);
		return getNewHttpClient().execute(request);
	}
	
	/**
	 * Uploads the push id that channel appId was given.
	 */
	public static HttpResponse postRegisterId(String regId, String appId) throws URISyntaxException,
			ClientProtocolException, IOException
	{
		// Both values are URL-encoded, so an id "a b" is sent as reg_id=a+b.
		return post("/register", "reg_id=" + encode(regId) + "&app_id=" + encode(appId));
	}
	
	/**
	 * Binds the cameras in params (did=...&alias=...&dev_keys=...) to the push id.
	 */
	public static HttpResponse postBinding(String regId, String params, String appId)
			throws URISyntaxException, ClientProtocolException, IOException
	{
		// params is appended after an ampersand exactly as given, without encoding.
		return post("/bind", "reg_id=" + encode(regId) + "&app_id=" + encode(appId) + "&" + params);
	}
	
	private static String encode(String value) throws IOException
	{
		// A null value is sent as an empty field, for example reg_id= with nothing after it.
		return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
