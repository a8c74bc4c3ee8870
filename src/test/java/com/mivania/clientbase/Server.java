package com.mivania.clientbase;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The app's server on 127.0.0.1:8765, where the manifest's INDEXURL and ADINFOURL and the bundled
 * index's cover and download urls point: /index, /adinfo, /cover/*, /down/* (basic auth of the
 * index's down section).
 */
public class Server extends Dispatcher implements AutoCloseable {
    public final MockWebServer web = new MockWebServer();
    public volatile String index = null;
    public volatile String adinfo = null;
    public volatile byte[] track = App.wav(1);
    public volatile int downloadCode = 200;
    /** bytes a second of a download, 0 for full speed */
    public volatile long downloadRate = 0;

    public Server() throws IOException {
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), 8765);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            // While index or adinfo is still null, the request falls through to the 404 at the
            // end, so a test can leave either endpoint unanswered.
            if (path.equals("/index") && index != null)
                return new MockResponse().setBody(index);
            if (path.equals("/adinfo") && adinfo != null)
                return new MockResponse().setBody(adinfo);
            if (path.startsWith("/cover/"))
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/play.png"))));
            if (path.startsWith("/down/")) {
                // The credentials are checked before downloadCode and downloadRate apply, so a
                // wrong or missing Authorization header always gives 401.
                if (!Credentials.basic("listener", "secret").equals(request.getHeader("Authorization")))
                    return new MockResponse().setResponseCode(401);
                MockResponse response = new MockResponse().setResponseCode(downloadCode).setBody(new Buffer().write(track));
                // throttleBody sends downloadRate / 10 bytes every 100 ms, ten steps a second; for
                // example, 8000 gives 800 bytes per step.
                return downloadRate > 0 ? response.throttleBody(downloadRate / 10, 100, TimeUnit.MILLISECONDS) : response;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return new MockResponse().setResponseCode(404);
    }

    @Override
    public void close() throws IOException {
        web.shutdown();
    }
}
