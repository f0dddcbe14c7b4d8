/*
 * Stand-in for the backend's scan call: java stubs/ScanServer.java PORT CODE=INVITE_CODE...
 * GET /mobile/scan?code=CODE answers code 0 with data.invite_code for an issued code, else code 1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ScanServer {
    public static void main(String[] args) throws IOException {
        final Map<String, String> issued = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            issued.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/mobile/scan", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String code = null;
                for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                    if (param.startsWith("code=")) {
                        code = URLDecoder.decode(param.substring(5), "UTF-8");
                    }
                }
                String body = issued.containsKey(code)
                        ? "{\"code\":0,\"data\":{\"invite_code\":\"" + issued.get(code) + "\"}}"
                        : "{\"code\":1,\"msg\":\"unknown code\"}";
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }
}
