/*
 * Stand-in for the wall's download server, which can't be had here: a small file server
 * bound to 127.0.0.1 that serves the files of one folder. A "Range: bytes=a-b" request
 * gets 206 and that slice; a missing file gets 404.
 * Run by hand: java stubs/wallserver/WallFileServer.java PORT FOLDER
 */
package wallserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class WallFileServer
{
    public static HttpServer start(int port, final File folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            int from = 0, to = data.length - 1, status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", 2);
                // Only the "bytes=a-b" and "bytes=a-" forms are read. A suffix range such as
                // "bytes=-500", which HTTP servers answer with the last 500 bytes, makes parseInt
                // throw on the empty first part in this stub.
                from = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty()) to = Math.min(Integer.parseInt(parts[1]), to);
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.sendResponseHeaders(status, to - from + 1);
            OutputStream out = exchange.getResponseBody();
            out.write(data, from, to - from + 1);
            out.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving " + args[1] + " on http://127.0.0.1:" + args[0] + "/");
    }
}
