package com.alvitra.lib.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Response of a request sent by {@link HTTPClient}.
 * <p>The request runs in the background. The first call that reads the status, a header or the data waits for the
 * whole response, as long as the server keeps sending within the timeout of the request. When the server stays
 * silent longer, the call throws {@link SocketTimeoutException} and the response stays pending: a later call waits
 * for the same response again.</p>
 */
public class HTTPClientResponse {

    /** URI the request was sent to */
    private final URI originalURI;

    /** Longest silence of the server while waiting (milliseconds, 0 = no limit) */
    private final long timeout;

    /** Time the server last sent something (connection, headers or data) */
    private volatile long lastActivity = System.currentTimeMillis();

    /** Exchange in progress (the request, an authorized resend or an OAuth token request) */
    private volatile CompletableFuture<?> current = null;

    /** Set when the request was aborted */
    private volatile boolean aborted = false;

    /** Final response of the request, authorization resends included */
    private CompletableFuture<HttpResponse<byte[]>> future = null;

    /** The response, once received */
    private HttpResponse<byte[]> response = null;

    HTTPClientResponse(URI originalURI, long timeout) {
        this.originalURI = originalURI;
        this.timeout = timeout;
    }

    /**
     * @return status code of the response
     * @throws IOException transport error, or SocketTimeoutException when the server is silent longer than the timeout
     * @throws ModuleException the response could not be processed
     */
    public int getStatusCode() throws IOException, ModuleException {
        return getResponse().statusCode();
    }

    /**
     * The JDK client does not pass the reason phrase of the status line on, so this is the standard phrase of the
     * status code (RFC 9110), or an empty string for a code without one.
     *
     * @return reason phrase of the status code
     * @throws IOException transport error
     * @throws ModuleException the response could not be processed
     */
    public String getReasonLine() throws IOException, ModuleException {
        return getReasonPhrase(getResponse().statusCode());
    }

    /**
     * @param name header name (case insensitive)
     * @return first value of the header, or null when the response has no such header
     * @throws IOException transport error
     * @throws ModuleException the response could not be processed
     */
    public String getHeader(String name) throws IOException, ModuleException {
        return getResponse().headers().firstValue(name).orElse(null);
    }

    /**
     * @return all headers of the response by name
     * @throws IOException transport error
     * @throws ModuleException the response could not be processed
     */
    public Map<String, List<String>> getHeaders() throws IOException, ModuleException {
        return getResponse().headers().map();
    }

    /**
     * @return body of the response, or null when it has none
     * @throws IOException transport error, or SocketTimeoutException when the server is silent longer than the timeout
     * @throws ModuleException the response could not be processed
     */
    public byte[] getData() throws IOException, ModuleException {
        byte[] data = getResponse().body();
        return (data != null && data.length > 0) ? data : null;
    }

    /**
     * @return protocol version of the response, such as "HTTP/1.1"
     * @throws IOException transport error
     * @throws ModuleException the response could not be processed
     */
    public String getVersion() throws IOException, ModuleException {
        return getResponse().version() == HttpClient.Version.HTTP_2 ? "HTTP/2" : "HTTP/1.1";
    }

    /**
     * @return URI the request was sent to
     */
    public URI getOriginalURI() {
        return originalURI;
    }

    /**
     * @return URI the response came from, after redirections
     * @throws IOException transport error
     * @throws ModuleException the response could not be processed
     */
    public URI getEffectiveURI() throws IOException, ModuleException {
        return getResponse().uri();
    }

// -------------------------  package methods (HTTPClient) -------------------------------------

    void setFuture(CompletableFuture<HttpResponse<byte[]>> future) {
        this.future = future;
    }

    /**
     * Registers the exchange in progress, which abort cancels.
     * @return false when the request was aborted already
     */
    boolean setCurrent(CompletableFuture<?> current) {
        this.current = current;
        if (aborted) current.cancel(true);
        return !aborted;
    }

    boolean isAborted() {
        return aborted;
    }

    /** Records that the server sent something. */
    void touch() {
        lastActivity = System.currentTimeMillis();
    }

    /** Aborts the request: the exchange in progress is cancelled and readers get an IOException. */
    void abort() {
        aborted = true;
        CompletableFuture<?> exchange = current;
        if (exchange != null) exchange.cancel(true);
        if (future != null) future.completeExceptionally(new IOException("Request aborted."));
    }

// -------------------------  private methods -------------------------------------

    /**
     * Waits for the response while the server keeps sending within the timeout.
     */
    private synchronized HttpResponse<byte[]> getResponse() throws IOException, ModuleException {
        if (response != null) return response;
        long start = System.currentTimeMillis();
        while (true) {
            long wait = 0;
            if (timeout > 0) {
                wait = timeout - (System.currentTimeMillis() - Math.max(start, lastActivity));
                if (wait <= 0) throw new SocketTimeoutException("Read timed out");
            }
            try {
                response = (timeout > 0) ? future.get(wait, TimeUnit.MILLISECONDS) : future.get();
                return response;
            } catch (TimeoutException e) {
                // the server may have sent something meanwhile; the loop checks
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the response.");
            } catch (CancellationException e) {
                throw new IOException("Request aborted.");
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                if (cause instanceof IOException) throw (IOException) cause;
                if (cause instanceof ModuleException) throw (ModuleException) cause;
                if (cause instanceof CancellationException) throw new IOException("Request aborted.");
                throw new ModuleException("Request to " + originalURI + " failed: " + cause, cause);
            }
        }
    }

    /**
     * @param statusCode status code
     * @return standard reason phrase of the status code (RFC 9110), or an empty string
     */
    private static String getReasonPhrase(int statusCode) {
        switch (statusCode) {
            case 100: return "Continue";
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-Authoritative Information";
            case 204: return "No Content";
            case 205: return "Reset Content";
            case 206: return "Partial Content";
            case 300: return "Multiple Choices";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 305: return "Use Proxy";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Content Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 421: return "Misdirected Request";
            case 422: return "Unprocessable Content";
            case 426: return "Upgrade Required";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            default: return "";
        }
    }

    /**
     * Collects the body of a response and records when its bytes arrive. It is created when the headers arrive.
     */
    static final class ActivitySubscriber implements HttpResponse.BodySubscriber<byte[]> {

        private final HttpResponse.BodySubscriber<byte[]> body = HttpResponse.BodySubscribers.ofByteArray();
        private final HTTPClientResponse response;

        ActivitySubscriber(HTTPClientResponse response) {
            this.response = response;
            response.touch();
        }

        @Override
        public CompletionStage<byte[]> getBody() {
            return body.getBody();
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            body.onSubscribe(subscription);
        }

        @Override
        public void onNext(List<ByteBuffer> item) {
            response.touch();
            body.onNext(item);
        }

        @Override
        public void onError(Throwable throwable) {
            body.onError(throwable);
        }

        @Override
        public void onComplete() {
            body.onComplete();
        }
    }
}
