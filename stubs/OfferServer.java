// Stand-in for the driver backend, which cannot be had here. It serves only what OfferApi calls,
// POST /api/driver/offers/respond, on 127.0.0.1, and prints each decision it records.
// Run: java stubs/OfferServer.java PORT TOKEN
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfferServer {
  static Matcher field(String body, String name, String value) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*" + value).matcher(body);
    return m.find() ? m : null;
  }

  public static void main(String[] args) throws Exception {
    String bearer = "Bearer " + args[1];
    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/driver/offers/respond", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Matcher offer = field(body, "offerId", "\"([^\"]*)\"");
      Matcher accept = field(body, "accept", "(true|false)");
      Matcher eta = field(body, "etaMinutes", "(\\d+)");
      int code = 200;
      if (!ex.getRequestMethod().equals("POST")) {
        code = 405;
      } else if (!bearer.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        code = 401;
      } else if (offer == null || accept == null) {
        code = 400;
      } else if (accept.group(1).equals("true")) {
        System.out.println("offer " + offer.group(1) + ": accepted, eta "
            + (eta == null ? "none" : eta.group(1) + " min"));
      } else {
        System.out.println("offer " + offer.group(1) + ": declined");
      }
      System.out.println("answered " + code);
      ex.sendResponseHeaders(code, -1);
      ex.close();
    });
    server.start();
    System.out.println("offer backend stand-in on 127.0.0.1:" + args[0]);
  }
}
