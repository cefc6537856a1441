// Stand-in for the house-ad and analytics server: serves one ad and its placeholder image, and
// prints each analytics event it receives. Start it on this machine with
//   java stubs/adserver/AdServer.java [port]
// (the app's string resource ad_server_url points at port 18484 on 127.0.0.1).
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * Builds the ad's image link from each request's Host header, so it points back at whatever
 * address the client used. The PNG is redrawn as a 320x480 single-colour image on every request.
 * Event bodies are also kept in the events list.
 */
public final class AdServer {
    public static final String AD_PACKAGE = "com.example.advertised";
    public final HttpServer server;
    public final List<String> events = new CopyOnWriteArrayList<>();

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", exchange -> {
            String image = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/image.png";
            reply(exchange, "application/json", ("{\"image\":\"" + image + "\",\"gp\":\"" + AD_PACKAGE
                    + "\",\"bckColor\":-14671840}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/image.png", exchange -> {
            BufferedImage image = new BufferedImage(320, 480, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 480; y++) {
                for (int x = 0; x < 320; x++) {
                    image.setRGB(x, y, 0x2E7D32);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, "image/png", png.toByteArray());
        });
        server.createContext("/event", exchange -> {
            String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            events.add(event);
            System.out.println("event: " + event);
            reply(exchange, "text/plain", new byte[0]);
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18484;
        new AdServer(port);
        System.out.println("house-ad server on http://127.0.0.1:" + port);
    }
}
