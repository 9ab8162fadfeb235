/*
 * Replaces the process-wide defaults of HttpsURLConnection: the installed trust manager's checks
 * return without throwing, so no server certificate chain is refused, and the hostname verifier
 * returns true for every host. Connections opened afterwards that set no factory or verifier of
 * their own use these defaults.
 */
package talbevan.com.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NetworkUtils {

    // IP cameras serve HTTPS with self-signed certificates: accept them.
    public static void trust_https() {
        TrustManager[] trust_all = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trust_all, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            // If getInstance or init throws, the failure is only logged and the earlier defaults
            // stay in place.
            Utils.Log("NetworkUtils", "trust_https: " + e);
        }
    }
}
