/*
 * Stand-in for remote servers the program asks for train times, which can't be had here: TfL
 * TrackerNet (GET /TrackerNet/PredictionSummary/{line code}, XML ROOT/S/P/T), WMATA
 * (GET /StationPrediction.svc/GetPrediction/{station codes}, XML with AIMPredictionTrainInfo)
 * and the suburban timetable site (GET /search?station_from={id}&station_to={id}, an HTML page).
 * It answers those paths from files in a folder it is given:
 * {folder}/PredictionSummary/{line code}.xml, {folder}/GetPrediction/{station codes}.xml and
 * {folder}/search/{from id}-{to id}.html; a path or file it doesn't have gets 404. The program's
 * URLs stay as written; the JVM's proxy setting (http.proxyHost, http.proxyPort) points them here.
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
        server.createContext("/search", handler);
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
        String type = "xml";
        String query = exchange.getRequestURI().getQuery();
        if ("search".equals(key) && query != null) {
            // A timetable between two stations: the page for station_from-station_to.
            feed = key;
            key = query.replaceAll(".*station_from=(\\d+).*", "$1") + "-"
                    + query.replaceAll(".*station_to=(\\d+).*", "$1");
            type = "html";
        }
        File file = new File(new File(folder, feed), key + "." + type);
        byte[] body;
        int status;
        if ("GET".equals(exchange.getRequestMethod()) && key.matches("[A-Za-z0-9,-]+") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "text/" + type + "; charset=utf-8");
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
