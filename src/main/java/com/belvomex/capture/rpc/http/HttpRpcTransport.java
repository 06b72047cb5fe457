/*
 * Carries JSON request text to one HTTP endpoint by POST, in two ways. send() enqueues an
 * asynchronous call on one OkHttp client, resends after failures using a counter shared by the
 * whole transport, and reports to the caller's callback. subscribe() starts polling on a second
 * client: a single-thread scheduler runs a task that asks the subscriber for the next request,
 * executes it blocking, and hands the body or the failure back to the current listener.
 * unsubscribe() clears that listener, cancels the polling client's calls and shuts the scheduler
 * down.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.utils.LogExceptionRunnable;
import com.belvomex.utils.StringUtils;
import com.belvomex.utils.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okio.Buffer;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class HttpRpcTransport implements RpcTransport {

  private static final Logger log = Logger.getLogger(HttpRpcTransport.class.getName());

  /**
   * makeUrl turns a malformed string into a RuntimeException, so a bad default would fail as soon
   * as the class is initialised.
   */
  private static final URL DEFAULT_API_ENDPOINT = makeUrl("http://localhost:18481/capture/v1/api");
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * Both clients use these values: 600 ms to connect and 60 * 1000 = 60 000 ms to read.
   */
  private static final int CONNECTION_TIMEOUT_MS = 600;
  private static final int READ_TIMEOUT_MS = 60 * 1000;

  /**
   * After a failed send, up to 3 resends follow, so there are at most 4 attempts. The counter is
   * kept per transport, not per request, and is reset when the resends run out or a send succeeds.
   */
  private static final int retrySendCount = 3;
  /**
   * Guarded by the transport's monitor: retrySend is synchronized, and the success path resets the
   * counter inside a synchronized block on the same object.
   */
  private int retrySendCounter = 0;

  private final URL apiEndpoint;
  private final OkHttpClient okClient;
  private final PollingSubscriber consumer;

  public static class Builder {

    private URL endpoint;

    public HttpRpcTransport build() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
      if (endpoint == null) endpoint = DEFAULT_API_ENDPOINT;
      return new HttpRpcTransport(endpoint);
    }

    public Builder setEndpoint(URL endpoint) {
      this.endpoint = endpoint;
      return this;
    }
  }

  private static URL makeUrl(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT");
    }
  }

  /**
   * Runs on OkHttp's callback thread after a failure. With retrySendCount 3, counter values 0, 1
   * and 2 each allow one more send and raise the counter to 1, 2 and 3. The next failure finds 3,
   * resets the counter to 0 and reports onError.
   */
  private synchronized void retrySend(final String requestData, final Callback callback) {
    if(retrySendCounter < retrySendCount) {
      retrySendCounter ++;
      send(requestData, callback);
    } else {
      retrySendCounter = 0;
      callback.onError();
    }
  }

  @Override
  public void send(final String requestData, final Callback callback) {
    log.finer(StringUtils.format("\u25b6\ufe0e REQ: \u0020%s", requestData));
    this.okClient
            .newCall(new Request.Builder()
                    .url(apiEndpoint)
                    .post(RequestBody.create(JSON, requestData))
                    .build())
            .enqueue(new okhttp3.Callback() {
              @Override
              public void onFailure(final Call call, final IOException e) {
                log.finer(StringUtils.format("\u25c0\ufe0e RES: onFailure %s", e.getMessage()));
                // A failure whose message contains "CLEARTEXT" ends in onError without resends.
                if (e.getMessage() != null && e.getMessage().contains("CLEARTEXT")) {
                  log.severe("Cleartext traffic to localhost is not enabled");
                  callback.onError();
                  return;
                }
                // The resend calls send again with the same text and callback, so the caller gets
                // one final onResponse or onError after all attempts.
                retrySend(requestData, callback);
              }

              @Override
              public void onResponse(final Call call, final Response response) {
                // only a successful response with a non-empty body is passed on; a failed status
                // or an empty body ends in onError, with no resend.
                if (response.isSuccessful()) {
                  // string() consumes the body. A read IOException yields "", which then ends in
                  // onError.
                  String body = ResponseBodies.readResponseBody(response);
                  log.finer(StringUtils.format("\u25c0\ufe0e RES: %s", body));
                  if(!TextUtils.isEmpty(body)) {
                    // Reset only once a usable body arrives, so earlier failures stop counting
                    // against later sends.
                    synchronized (HttpRpcTransport.this) { retrySendCounter = 0; }
                    callback.onResponse(body);
                    return;
                  }
                }
                response.close();
                callback.onError();
              }
            });
  }

  @Override
  public void subscribe(RpcPollingRequestGenerator requestGenerator, Listener listener) {
    log.finer("subscribe() called with: RequestGenerator listener = [" + listener + "]");
    // A second subscribe while polling keeps the first generator and listener.
    if (!consumer.isSubscribed()) {
      consumer.start(requestGenerator, listener);
    }
  }

  @Override
  public void unsubscribe() {
    log.finer("unsubscribe() called");
    consumer.stop();
  }

  private HttpRpcTransport(final URL endpoint) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    this.apiEndpoint = endpoint;

    // retryOnConnectionFailure(false) keeps OkHttp from repeating the request on its own, so the
    // only resends are the ones retrySend counts.
    this.okClient = new OkHttpClient.Builder()
            .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    // Polling uses its own client, so what stop() does to it through dispatcher() leaves the client used by
    // send() alone.
    final OkHttpClient subscriberClient = new OkHttpClient.Builder()
            .dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()))
            .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    // No scheduler exists until subscribe() reaches start().
    this.consumer = new PollingSubscriber(endpoint, subscriberClient);
  }

  /**
   * Supplies the next call to execute, or null when there is nothing to send. PollingTask skips
   * that round on null without reporting anything.
   */
  protected interface HttpCallGenerator {
    Call getNextCall();
  }

  // Polls the endpoint every 50 ms and forwards the results to the listener.
  private static class PollingSubscriber implements PollingTask.PollingCallback, HttpCallGenerator {
    private final URL endpoint;
    private final OkHttpClient client;

    private RpcPollingRequestGenerator generator;
    private Listener listener;
    /**
     * Non-null exactly while subscribed; isSubscribed() checks only this field.
     */
    private ScheduledFuture pollingFuture;
    private ScheduledExecutorService service;

    PollingSubscriber(URL endpoint, OkHttpClient client) {
      this.endpoint = endpoint;
      this.client = client;
    }

    boolean isSubscribed() {
      return pollingFuture != null;
    }

    void start(RpcPollingRequestGenerator requestGenerator, Listener listener) {
      // Repeated starts are ignored until stop() clears pollingFuture.
      if(isSubscribed() )return;
      this.listener = listener;
      this.generator = requestGenerator;

      service =  Executors.newSingleThreadScheduledExecutor();
      // A fixed delay means the 50 ms pause starts when a poll ends, so polls never overlap. Each
      // start() creates a new scheduler, which stop() shuts down.
      pollingFuture = service.scheduleWithFixedDelay(new LogExceptionRunnable(new PollingTask(this, this)), 0, 50, TimeUnit.MILLISECONDS);
    }

    void stop() {
      // Clearing the listener first means a poll that ends during stop() reports nothing, because
      // onError and onResponse skip a null listener.
      this.listener = null;
      // Cancelling the calls makes a blocked execute() throw an IOException. That leads to
      // onError, which the now-null listener ignores. This runs even when not subscribed.
      this.client.dispatcher().cancelAll();
      if (isSubscribed()) {
        // cancel(true) interrupts a running poll, and shutdown() lets no further runs start.
        pollingFuture.cancel(true);
        pollingFuture = null;
        service.shutdown();
      }
    }

    @Override
    public Call getNextCall() {
      // Each non-null request text becomes a new POST to the same endpoint on the polling client.
      if(generator != null) {
        String requestData = generator.getPollingRequest();
        if(requestData != null) {
          return client.newCall(new Request.Builder()
                  .url(endpoint)
                  .post(RequestBody.create(JSON, requestData))
                  .build());
        }
      }

      return null;
    }

    @Override
    public void onError() {
      // The listener is read once into a local, so a concurrent stop() cannot null it between the
      // check and the call.
      Listener current = listener;
      if (current != null) {
        current.transportConnectionFailure();
      }
    }

    @Override
    public void onResponse(String data) {
      Listener current = listener;
      if (current != null) {
        current.transportReceivedNotification(data);
      }
    }
  }

  private abstract static class ResponseBodies {
    // Returns the request body of the call as text, or an empty string.
    static String readRequestBody(final Call call) {
      final Buffer b = new Buffer();
      try {
        RequestBody body = call.request().body();
        if (body != null) {
          body.writeTo(b);
          return b.readUtf8();
        }
      } catch (IOException e) {}
      return "";
    }

    /**
     * Returns "" both for a missing body and for a read failure, so callers treat errors and empty
     * bodies the same way.
     */
    static String readResponseBody(final Response response) {
      ResponseBody body = response.body();
      if (body != null) {
        try {
          return body.string();
        } catch (IOException e) {
          return "";
        }
      }
      return "";
    }
  }

  private static class PollingTask implements Runnable {
    private final PollingCallback callback;
    private final HttpCallGenerator generator;

    PollingTask(HttpCallGenerator generator, PollingCallback callback) {
      this.callback = callback;
      this.generator = generator;
    }

    @Override
    public void run() {
      // Each run makes one blocking call, or none when there is no request to send. Only a
      // successful status with a non-empty body reaches onResponse. A failed status, an empty body
      // or an IOException all end in onError.
      if(generator != null) {
        Call call = generator.getNextCall();
        if (call == null) {
          return;
        }
        // The text is only used for the log line below.
        final String requestData = ResponseBodies.readRequestBody(call);
        try {
          log.finest(StringUtils.format("\u25b8 REQ: %s", requestData));
          // Blocks the scheduler thread for up to the connect and read timeouts.
          Response response = call.execute();
          if (response.isSuccessful()) {
            String body = ResponseBodies.readResponseBody(response);
            log.finest(StringUtils.format("\u25c2 RES: %s", body));
            if(!TextUtils.isEmpty(body)) {
              callback.onResponse(body);
              return;
            }
          }
          response.close();
        } catch (IOException e) {}
      }
      // Also reached when no generator is set. A null call, by contrast, returns earlier without
      // reporting.
      callback.onError();
    }

    interface PollingCallback {
      void onError();
      void onResponse(String data);
    }
  }
}
