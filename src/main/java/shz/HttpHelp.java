package shz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import shz.msg.FailureMsg;

/**
 * Http工具类
 */
public final class HttpHelp {
    private HttpHelp() {
        throw new IllegalStateException();
    }

    /**
     * url参数自动拼接
     *
     * @param url    url
     * @param params 参数
     * @return 拼接后url
     */
    public static String jointUrl(String url, Map<String, ?> params) {
        // A null or empty params map returns url unchanged.
        if (Validator.isEmpty(params)) return url;
        StringBuilder sb = new StringBuilder();
        // Every pair is prefixed with "&" and both parts are URL-encoded. A null value is written
        // as "null" by String.valueOf.
        params.forEach((k, v) -> sb.append("&").append(Coder.urlEncode(k)).append("=").append(Coder.urlEncode(String.valueOf(v))));
        // If url already has a query, the leading "&" is kept. Otherwise it is replaced by "?".
        // For example, "a?x=1" plus {y=2} gives "a?x=1&y=2", and "a" plus {y=2} gives "a?y=2".
        return url.contains("?")
                ? url + sb.toString()
                : url + "?" + sb.substring(1);
    }

    /**
     * 请求数据 InputStream
     *
     * @param url          url
     * @param sslContext   ssl上下文提供器
     * @param header       请求头
     * @param method       请求方法
     * @param body         请求体
     * @param proxyHost    代理对象
     * @param proxyPort    代理端口
     * @param connTimeout  超时时间
     * @param readTimeout  读取超时时间
     * @return InputStream
     */
    public static InputStream requestIs(String url, Supplier<SSLContext> sslContext, Map<String, String> header,
                                        String method, byte[] body, String proxyHost, int proxyPort, int connTimeout, int readTimeout) {
        try {
            URL uri = new URL(url);
            HttpURLConnection conn;
            // A proxy is used only when the host is non-blank and the port is positive.
            if (Validator.nonBlank(proxyHost) && proxyPort > 0) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                conn = (HttpURLConnection) uri.openConnection(proxy);
            } else
                conn = (HttpURLConnection) uri.openConnection();
            // The custom socket factory is applied only to https connections and only when the
            // supplier returns non-null. getDefaultSSLContext returns null on failure, which
            // leaves the default factory in place.
            if (sslContext != null && conn instanceof HttpsURLConnection) {
                SSLContext ssl = sslContext.get();
                if (ssl != null) {
                    HttpsURLConnection sc = (HttpsURLConnection) conn;
                    sc.setSSLSocketFactory(ssl.getSocketFactory());
                }
            }
            // Headers must be set before connecting. setRequestProperty replaces any earlier value
            // for the same key.
            if (Validator.nonEmpty(header)) header.forEach(conn::setRequestProperty);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            try {
                conn.setRequestMethod(method);
            } catch (ProtocolException e) {
                //HttpURLConnection不接受的方法(PATCH, CONNECT)直接写入method字段, https连接写入其委托连接
                Object target = conn instanceof HttpsURLConnection
                        ? AccessibleHelp.accessible(conn.getClass().getDeclaredField("delegate")).get(conn) : conn;
                AccessibleHelp.accessible(HttpURLConnection.class.getDeclaredField("method")).set(target, method);
            }
            // Both timeouts are in milliseconds. Zero means wait indefinitely.
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            // The body is written only when non-empty. setDoOutput must come before
            // getOutputStream, and getOutputStream already opens the connection, so connect()
            // below then has no further effect.
            if (Validator.nonEmpty(body)) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success. Any other status, including other 2xx codes, is thrown
            // with the server's response message.
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw PRException.of(FailureMsg.fail(responseCode, conn.getResponseMessage()));
            // The caller owns the returned stream and must close it.
            return conn.getInputStream();
        } catch (Throwable t) {
            // Every failure, including the status failure above, leaves this method through
            // PRException.of.
            throw PRException.of(t);
        }
    }

    /**
     * 请求数据 InputStream
     *
     * @param url    url
     * @param header 请求头
     * @param method 请求方法
     * @param body   请求体
     * @return InputStream
     */
    public static InputStream requestIs(String url, Map<String, String> header, String method, byte[] body) {
        // No proxy and 10-second connect and read timeouts. getDefaultSSLContext is called with no
        // certificates, so the JVM trust store is used.
        return requestIs(url, HttpHelp::getDefaultSSLContext, header, method, body, null, 0, 10000, 10000);
    }

    /**
     * 获取默认ssl上下文
     *
     * @param certificates 信任证书 作为根校验服务端证书链, 为空时使用JVM的信任库
     * @return SSLContext
     */
    public static SSLContext getDefaultSSLContext(Certificate... certificates) {
        try {
            // Null key managers mean no client certificate is sent. Null trust managers fall back
            // to the JVM trust store. A null SecureRandom uses the default source.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, Validator.isEmpty(certificates) ? null
                    : new SSL509TrustManager[]{new SSL509TrustManager(certificates)}, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Returns null rather than throwing. requestIs treats null as "keep the default socket
            // factory".
            return null;
        }
    }

    /**
     * Trusts only the given certificates as roots. The JVM trust store is not consulted.
     */
    private static final class SSL509TrustManager implements X509TrustManager {
        private final Certificate[] certificates;

        SSL509TrustManager(Certificate[] certificates) {
            this.certificates = certificates;
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        //以任一信任证书为根, 按PKIX校验整条证书链
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Date validity of every certificate is checked first. Expired or not-yet-valid
            // certificates fail with their own CertificateException.
            for (X509Certificate cert : chain) cert.checkValidity();
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty in-memory key store that holds only the given
                // certificates.
                keyStore.load(null, null);
                // Aliases are the array indices "0", "1" and so on, so duplicate certificates
                // cannot collide.
                for (int i = 0; i < certificates.length; i++) keyStore.setCertificateEntry(String.valueOf(i), certificates[i]);
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
            } catch (NoSuchAlgorithmException | KeyStoreException | IOException e) {
                // Setup errors are thrown unchecked rather than as CertificateException, so they
                // are not reported as a trust failure.
                throw PRException.of(e);
            }
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * 请求数据
     *
     * @param url         url
     * @param sslContext  ssl上下文提供器
     * @param header      请求头
     * @param method      请求方法
     * @param body        请求体
     * @param proxyHost   代理对象
     * @param proxyPort   代理端口
     * @param connTimeout 超时时间
     * @param readTimeout 读取超时时间
     * @return 结果
     */
    public static String request(String url, Supplier<SSLContext> sslContext, Map<String, String> header,
                                 String method, byte[] body, String proxyHost, int proxyPort, int connTimeout, int readTimeout, Charset charset) {
        InputStream is = requestIs(url, sslContext, header, method, body, proxyHost, proxyPort, connTimeout, readTimeout);
        StringWriter sw = new StringWriter();
        // Reads the whole response into memory as one string using the given charset.
        IOHelp.read(IOHelp.getBr(is, charset), sw);
        return sw.toString();
    }

    /**
     * 请求数据
     *
     * @param url    url
     * @param header 请求头
     * @param method 请求方法
     * @param body   请求体
     * @return 结果
     */
    public static String request(String url, Map<String, String> header, String method, byte[] body) {
        // UTF-8 decoding, with the same defaults as requestIs.
        return request(url, HttpHelp::getDefaultSSLContext, header, method, body, null, 0, 10000, 10000, StandardCharsets.UTF_8);
    }

    /**
     * <pre>
     * GET
     *   The GET method requests a  representation of the  specified resource. Requests using
     *   GET should only retrieve data.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @return 结果
     */
    public static String get(String url, Map<String, String> header) {
        return request(url, header, "GET", null);
    }

    /**
     * <pre>
     * HEAD
     *  The HEAD method asks for a response identical to that of a GET request, but without the response
     *  body.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @return 结果
     */
    public static String head(String url, Map<String, String> header) {
        return request(url, header, "HEAD", null);
    }

    /**
     * <pre>
     * POST
     *  The POST method requests that the server accept the entity enclosed in the request
     *  as a new subordinate of the web resource identified by the URI. The data POSTed might be, for
     *  example,  an annotation for  existing  resources; a message for a bulletin board, newsgroup, mailing list,
     *  or  comment thread; a block of data to be added to a database; or a file to be uploaded.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @param body   请求体
     * @return 结果
     */
    public static String post(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "POST", body);
    }

    /**
     * <pre>
     * PUT
     *  The PUT method requests that the enclosed entity be stored under the supplied URI. If the URI
     *  refers to an already existing resource, it is modified; if the URI does not point to an existing
     *  resource, then the server can create the resource with that URI.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @param body   请求体
     * @return 结果
     */
    public static String put(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "PUT", body);
    }

    /**
     * <pre>
     * PATCH
     *  The PATCH method applies partial modi cations to a resource.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @param body   请求体
     * @return 结果
     */
    public static String patch(String url, Map<String, String> header, byte[] body) {
        // setRequestMethod rejects PATCH, so this call always takes the reflective path in
        // requestIs.
        return request(url, header, "PATCH", body);
    }

    /**
     * <pre>
     * DELETE
     *  The DELETE method deletes the specified resource.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @return 结果
     */
    public static String delete(String url, Map<String, String> header) {
        return request(url, header, "DELETE", null);
    }

    /**
     * <pre>
     * OPTIONS
     *  This method allows a client to query a web server for a list of the HTTP methods supported by a
     *  resource.
     *  The response contains a field labeled Allow which includes the list of supported HTTP methods. For
     *  example:
     *  Allow: GET, HEAD, POST, PUT, PATCH, DELETE, TRACE, OPTIONS, CONNECT
     *  When it is not actually sending requests, Google Chrome sends OPTIONS requests to determine
     *  whether a cross-site request to a server is allowed.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @return 结果
     */
    public static String options(String url, Map<String, String> header) {
        return request(url, header, "OPTIONS", null);
    }

    /**
     * <pre>
     * TRACE
     *   This instructs the web server to return the same request that it received. Currently, this
     *   function is not supported by most browsers due to a lack of use for the function. However, this
     *   does make it very convenient for testing and verifying intermediary responses. The debugger makes
     *   use of this query.
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @param body   请求体
     * @return 结果
     */
    public static String trace(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "TRACE", body);
    }

    /**
     * <pre>
     * CONNECT
     *  The CONNECT method establishes a tunnel to the server identified by the target resource. It is usually
     *  used to create an SSL tunnel through an unencrypted HTTP proxy. A CONNECT request contains
     *  the IP and port number for the server in the request line:
     *  CONNECT www.server.com:80 HTTP/1.1
     * </pre>
     *
     * @param url    url
     * @param header 请求头
     * @return 结果
     */
    public static String connect(String url, Map<String, String> header) {
        // CONNECT also takes the reflective path in requestIs.
        return request(url, header, "CONNECT", null);
    }

    /**
     * 上传文件
     *
     * @param url      请求地址
     * @param name     多部分表单名
     * @param bytes    文件字节数组
     * @param filename 文件名
     * @return 响应body
     */
    public static String uploadMultipartFile(String url, String name, byte[] bytes, String filename) {
        // A random boundary makes it unlikely that the marker occurs inside the file bytes.
        String boundary = Help.uuid();
        Map<String, String> headers = ToMap.<String, String>get(4)
                .put("Accept", "*/*")
                .put("Transfer-Encoding", "gzip,deflate,binary")
                .put("Connection", "keep-alive")
                .put("Content-Type", "multipart/form-data; boundary=" + boundary)
                .build();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Layout: an opening boundary, a Content-Disposition line, a blank line, the raw
            // bytes, a CRLF, and a closing boundary ending in "--". getBytes uses the platform
            // charset, so non-ASCII names depend on it.
            baos.write(("--" + boundary + "\r\n").getBytes());
            baos.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes());
            baos.write("\r\n".getBytes());
            baos.write(bytes);
            baos.write("\r\n".getBytes());
            baos.write(("--" + boundary + "--\r\n").getBytes());
        } catch (IOException e) {
            throw PRException.of(e);
        }
        // Sent through post, so the 10-second timeouts and 200-only success rule apply.
        return post(url, headers, baos.toByteArray());
    }

    /**
     * 上传文件
     *
     * @param url      请求地址
     * @param bytes    文件字节数组
     * @param filename 文件名
     * @return 响应body
     */
    public static String uploadMultipartFile(String url, byte[] bytes, String filename) {
        // The form field name defaults to "file".
        return uploadMultipartFile(url, "file", bytes, filename);
    }
}
