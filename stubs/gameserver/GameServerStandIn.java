// Stand-in for the game server (not served here): a plain file server on localhost that serves the
// documents GenInAppPurchaseManager downloads from one folder (stubs/gameserver/files). It computes nothing.
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GameServerStandIn {
    private final HttpServer server;

    private GameServerStandIn(HttpServer server) { this.server = server; }

    public static GameServerStandIn start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return new GameServerStandIn(server);
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseURL() { return "http://localhost:" + getPort() + "/"; }

    public void stop() { server.stop(0); }
}
