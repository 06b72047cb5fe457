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

import E4.b_2;

import r4.A_2;
import r4.B_2;
import r4.C_2;
import r4.e_2;
import r4.f_2;
import r4.p_2;
import r4.w_2;
import r4.x_2;
import r4.z_2;

public final class HttpRpcTransport implements RpcTransport {

  private static final Logger log = Logger.getLogger(HttpRpcTransport.class.getName());

  /**
   * Plain http to localhost; used whenever the transport builder is given no endpoint.
   */
  private static final URL DEFAULT_API_ENDPOINT = makeUrl("http://localhost:18481/capture/v1/api");
  private static final w_2 JSON = w_2.f("application/json; charset=utf-8");

  /**
   * The connection timeout is short at 600 ms, while a read may wait 60 * 1000 = 60000 ms, that is
   * 60 s.
   */
  private static final int CONNECTION_TIMEOUT_MS = 600;
  private static final int READ_TIMEOUT_MS = 60 * 1000;

  /**
   * After a failed send, up to 3 resends follow, so there are at most 4 attempts. The counter is
   * kept per transport, not per request, and is reset only when the resends run out.
   */
  private static final int retrySendCount = 3;
  private int retrySendCounter = 0;

  private final URL apiEndpoint;
  private final x_2 okClient;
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

  /**
   * Turns the checked exception into an unchecked one so the static field can be set up. A
   * malformed constant makes class initialization fail.
   */
  private static URL makeUrl(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT");
    }
  }

  /**
   * Once the limit is reached, the counter goes back to 0 before onError, so a later failure
   * starts a fresh series of resends.
   */
  private void retrySend(final String requestData, final Callback callback) {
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
            .A(new z_2.a_2()
                    .l(apiEndpoint)
                    .f(A_2.c(JSON, requestData))
                    .a())
            .p(new f_2() {
              @Override
              public void b(final e_2 call, final IOException e) {
                log.finer(StringUtils.format("\u25c0\ufe0e RES: onFailure %s", e.getMessage()));
                // A failure whose message contains "CLEARTEXT" throws instead of retrying, and the
                // callback is never told.
                if (e.getMessage().contains("CLEARTEXT")) {
                  throw new IllegalArgumentException("Cleartext traffic to localhost is not enabled");
                }
                retrySend(requestData, callback);
              }

              @Override
              public void a(final e_2 call, final B_2 response) {
                // only a successful response with a non-empty body is passed on
                if (response.G()) {
                  String body = ResponseBodies.readResponseBody(response);
                  log.finer(StringUtils.format("\u25c0\ufe0e RES: %s", body));
                  // A failed status or an empty body gives neither onResponse nor onError, and no
                  // resend.
                  if(!TextUtils.isEmpty(body)) {
                    callback.onResponse(body);
                  }
                }
              }
            });
  }

  @Override
  public void subscribe(RpcPollingRequestGenerator requestGenerator, Listener listener) {
    log.finer("subscribe() called with: RequestGenerator listener = [" + listener + "]");
    // Only the first subscription takes effect. Later calls, even with another listener, are
    // ignored until unsubscribe().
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

    this.okClient = new x_2.a_2()
            .b(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .I(false)
            .H(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .a();

    // Polling uses its own client, so what stop() does to it through o() leaves the client used by
    // send() alone.
    final x_2 subscriberClient = new x_2.a_2()
            .c(new p_2(Executors.newSingleThreadExecutor()))
            .b(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .H(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .a();

    this.consumer = new PollingSubscriber(endpoint, subscriberClient);
  }

  protected interface HttpCallGenerator {
    e_2 getNextCall();
  }

  // Polls the endpoint every 50 ms and forwards the results to the listener.
  private static class PollingSubscriber implements PollingTask.PollingCallback, HttpCallGenerator {
    private final URL endpoint;
    private final x_2 client;

    private RpcPollingRequestGenerator generator;
    private Listener listener;
    private ScheduledFuture pollingFuture;

    PollingSubscriber(URL endpoint, x_2 client) {
      this.endpoint = endpoint;
      this.client = client;
    }

    /**
     * The future doubles as the subscribed flag, so it must be set to null whenever polling ends.
     */
    boolean isSubscribed() {
      return pollingFuture != null;
    }

    void start(RpcPollingRequestGenerator requestGenerator, Listener listener) {
      if(isSubscribed() )return;
      this.listener = listener;
      this.generator = requestGenerator;

      ScheduledExecutorService service =  Executors.newSingleThreadScheduledExecutor();
      // A fixed delay means the 50 ms pause starts when a poll ends, so polls never overlap. Each
      // start() creates a new scheduler.
      pollingFuture = service.scheduleWithFixedDelay(new LogExceptionRunnable(new PollingTask(this, this)), 0, 50, TimeUnit.MILLISECONDS);
    }

    void stop() {
      // The listener is cleared first so results still in flight are dropped rather than
      // delivered.
      this.listener = null;
      this.client.o().a();
      if (isSubscribed()) {
        // Passing true interrupts a poll that is running and stops any further ones.
        pollingFuture.cancel(true);
        pollingFuture = null;
      }
    }

    @Override
    public e_2 getNextCall() {
      // Returns null when there is no generator or the generator has no request to send.
      if(generator != null) {
        String requestData = generator.getPollingRequest();
        if(requestData != null) {
          return client.A(new z_2.a_2()
                  .l(endpoint)
                  .f(A_2.c(JSON, requestData))
                  .a());
        }
      }

      return null;
    }

    @Override
    public void onError() {
      // A local copy stops a stop() on another thread from nulling the listener between the check
      // and the call.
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
    static String readRequestBody(final e_2 call) {
      final b_2 b = new b_2();
      try {
        A_2 body = call.a().a();
        if (body != null) {
          body.f(b);
          return b.v0();
        }
      } catch (IOException e) {}
      return "";
    }

    /**
     * A missing body and a read failure both give "", which callers treat as an empty response.
     */
    static String readResponseBody(final B_2 response) {
      C_2 opt = response.a();
      if (opt != null) {
        try {
          return opt.m();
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
      // Each run makes one blocking call. Only a successful status with a non-empty body reaches
      // onResponse. A failed status, an empty body or an IOException all end in onError.
      if(generator != null) {
        e_2 call = generator.getNextCall();
        final String requestData = ResponseBodies.readRequestBody(call);
        try {
          log.finest(StringUtils.format("\u25b8 REQ: %s", requestData));
          B_2 response = call.i().execute();
          if (response.G()) {
            String body = ResponseBodies.readResponseBody(response);
            log.finest(StringUtils.format("\u25c2 RES: %s", body));
            if(!TextUtils.isEmpty(body)) {
              callback.onResponse(body);
              return;
            }
          }
        } catch (IOException e) {}
      }
      callback.onError();
    }

    interface PollingCallback {
      void onError();
      void onResponse(String data);
    }
  }
}
