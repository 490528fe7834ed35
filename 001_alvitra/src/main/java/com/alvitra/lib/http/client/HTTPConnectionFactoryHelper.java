package com.alvitra.lib.http.client;

import com.alvitra.service.osf.clients.ClientFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed view of the HTTP properties of a client factory whose connections are {@link HTTPConnection}s.
 * <p>The values are the factory properties Name, EnableOAuth, ProxyHost, ProxyPort, ProxyUser, ProxyPassword,
 * TrustStore.file, TrustCertificate, TrustAllCertificates, KeyStore.file, KeyStore.password, DefaultAuth, Realms
 * (names separated by commas) and one HttpHeader.&lt;name&gt; property per custom HTTP header.</p>
 */
public class HTTPConnectionFactoryHelper {

    private static final String NAME = "Name";
    private static final String ENABLE_OAUTH = "EnableOAuth";
    private static final String PROXY_HOST = "ProxyHost";
    private static final String PROXY_PORT = "ProxyPort";
    private static final String PROXY_USER = "ProxyUser";
    private static final String PROXY_PASSWORD = "ProxyPassword";
    private static final String TRUST_STORE_FILE = "TrustStore.file";
    private static final String TRUST_CERTIFICATE = "TrustCertificate";
    private static final String TRUST_ALL_CERTIFICATES = "TrustAllCertificates";
    private static final String KEY_STORE_FILE = "KeyStore.file";
    private static final String KEY_STORE_PASSWORD = "KeyStore.password";
    private static final String DEFAULT_AUTH = "DefaultAuth";
    private static final String REALMS = "Realms";
    /** Prefix of the properties that hold custom HTTP headers */
    private static final String HTTP_HEADER_PREFIX = "HttpHeader.";

    /** Client factory */
    private final ClientFactory factory;

    /**
     * @param factory client factory of HTTP connections
     */
    public HTTPConnectionFactoryHelper(ClientFactory factory) {
        this.factory = factory;
    }

    /**
     * @param factory client factory
     * @return true when the connections of the factory are HTTP connections
     */
    public static boolean isHttpFactory(ClientFactory factory) {
        return HTTPConnection.class.getName().equals(factory.getConnectionClassName());
    }

    public String getName() {
        return get(NAME);
    }

    public void setName(String name) {
        set(NAME, name);
    }

    public boolean getEnableOAuth() {
        return Boolean.parseBoolean(get(ENABLE_OAUTH));
    }

    public void setEnableOAuth(boolean enableOAuth) {
        set(ENABLE_OAUTH, String.valueOf(enableOAuth));
    }

    public String getProxyHost() {
        return get(PROXY_HOST);
    }

    public void setProxyHost(String proxyHost) {
        set(PROXY_HOST, proxyHost);
    }

    /**
     * @return proxy port, or null when it is not set
     */
    public Integer getProxyPort() {
        String port = get(PROXY_PORT);
        return (port != null && port.trim().length() > 0) ? Integer.valueOf(port.trim()) : null;
    }

    public void setProxyPort(Integer proxyPort) {
        set(PROXY_PORT, proxyPort != null ? proxyPort.toString() : null);
    }

    public String getProxyUser() {
        return get(PROXY_USER);
    }

    public void setProxyUser(String proxyUser) {
        set(PROXY_USER, proxyUser);
    }

    public String getProxyPassword() {
        return get(PROXY_PASSWORD);
    }

    public void setProxyPassword(String proxyPassword) {
        set(PROXY_PASSWORD, proxyPassword);
    }

    public String getTrustStoreFile() {
        return get(TRUST_STORE_FILE);
    }

    public void setTrustStoreFile(String trustStoreFile) {
        set(TRUST_STORE_FILE, trustStoreFile);
    }

    public String getTrustCertificate() {
        return get(TRUST_CERTIFICATE);
    }

    public void setTrustCertificate(String trustCertificate) {
        set(TRUST_CERTIFICATE, trustCertificate);
    }

    public boolean getTrustAllCertificates() {
        return Boolean.parseBoolean(get(TRUST_ALL_CERTIFICATES));
    }

    public void setTrustAllCertificates(boolean trustAllCertificates) {
        set(TRUST_ALL_CERTIFICATES, String.valueOf(trustAllCertificates));
    }

    public String getKeyStoreFile() {
        return get(KEY_STORE_FILE);
    }

    public void setKeyStoreFile(String keyStoreFile) {
        set(KEY_STORE_FILE, keyStoreFile);
    }

    /**
     * @return key store password, as it is stored in the factory
     */
    public String getKeyStorePasswordEncoded() {
        return get(KEY_STORE_PASSWORD);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        set(KEY_STORE_PASSWORD, keyStorePassword);
    }

    /**
     * @return authorization used when no realm is set ("basic"), or null
     */
    public String getDefaultAuth() {
        return get(DEFAULT_AUTH);
    }

    /**
     * @return realms of the authorizations (a new, modifiable list)
     */
    public List<String> getRealms() {
        List<String> realms = new ArrayList<String>();
        String value = get(REALMS);
        if (value != null) {
            for (String realm : value.split(",")) {
                if (realm.trim().length() > 0) realms.add(realm.trim());
            }
        }
        return realms;
    }

    public void setRealms(List<String> realms) {
        set(REALMS, (realms != null && !realms.isEmpty()) ? String.join(",", realms) : null);
    }

    /**
     * @return custom HTTP headers by name (a new, modifiable map)
     */
    public Map<String, String> getHttpHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        for (Map.Entry<Object, Object> property : factory.getProperties().entrySet()) {
            String name = property.getKey().toString();
            if (name.startsWith(HTTP_HEADER_PREFIX)) headers.put(name.substring(HTTP_HEADER_PREFIX.length()), String.valueOf(property.getValue()));
        }
        return headers;
    }

    /**
     * Replaces the custom HTTP headers.
     */
    public void setHttpHeaders(Map<String, String> headers) {
        factory.getProperties().keySet().removeIf(name -> name.toString().startsWith(HTTP_HEADER_PREFIX));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                set(HTTP_HEADER_PREFIX + header.getKey(), header.getValue());
            }
        }
    }

// -------------------------  private methods -------------------------------------

    private String get(String name) {
        return factory.getProperty(name);
    }

    /** Sets the property, or removes it when the value is null. */
    private void set(String name, String value) {
        if (value != null) factory.getProperties().setProperty(name, value);
        else factory.getProperties().remove(name);
    }
}
