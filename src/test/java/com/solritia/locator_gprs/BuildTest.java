package com.solritia.locator_gprs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solritia.locator_gprs.utils.HttpClientAgent;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class BuildTest {

    @Test
    public void aaptResourcesResolveUnderTheGivenIds() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0x7f060001, R.string.app_name);
        assertEquals("GPRS Locator", ctx.getString(0x7f060001));
    }

    @Test
    public void httpClientAgentPostsTheFormAndReadsTheReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpClientAgent agent = new HttpClientAgent("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            agent.addParams("phoneNo", "+886912345678");
            agent.doHttp();
            assertEquals("phoneNo=%2B886912345678", agent.getHttpResponse());
        } finally {
            server.stop(0);
        }
    }
}
