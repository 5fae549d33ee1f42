/*
 * Stand-in for two remote servers the program asks for train predictions, which can't be had
 * here: TfL TrackerNet (GET /TrackerNet/PredictionSummary/{line code}, XML ROOT/S/P/T) and WMATA
 * (GET /StationPrediction.svc/GetPrediction/{station codes}, XML with AIMPredictionTrainInfo).
 * It answers those two paths from XML files in a folder it is given:
 * {folder}/PredictionSummary/{line code}.xml and {folder}/GetPrediction/{station codes}.xml;
 * a path or file it doesn't have gets 404. The program's URLs stay as written; the JVM's proxy
 * setting (http.proxyHost, http.proxyPort) points them here.
 */
package predictions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class PredictionServer implements HttpHandler {

    private final File folder;

    private PredictionServer(File folder) {
        this.folder = folder;
    }

    /** Starts the server on the address (port 0: a free one) with the feed files in folder. */
    public static HttpServer start(InetSocketAddress address, File folder) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        PredictionServer handler = new PredictionServer(folder);
        server.createContext("/TrackerNet/PredictionSummary/", handler);
        server.createContext("/StationPrediction.svc/GetPrediction/", handler);
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request names the whole URL; its path picks the feed.
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        String feed = parts.length > 1 ? parts[parts.length - 2] : "";
        String key = parts.length > 0 ? parts[parts.length - 1] : "";
        File file = new File(new File(folder, feed), key + ".xml");
        byte[] body;
        int status;
        if ("GET".equals(exchange.getRequestMethod()) && key.matches("[A-Za-z0-9,]+") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        } else {
            body = ("No data for " + path).getBytes("UTF-8");
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Usage: PredictionServer PORT FOLDER (listens on 127.0.0.1). */
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        start(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), folder);
        System.out.println("Prediction server on 127.0.0.1:" + args[0] + ", feeds from " + folder.getAbsolutePath());
    }
}
