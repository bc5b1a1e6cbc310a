// Stand-in for the device web service (www.device-service.example), which can't be had here.
// It answers the SOAP call QueryDvrFullInfo at POST /webservice/webservice.php from the devices
// in stubs/devices.tsv. Start it with: java stubs/DeviceService.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DeviceService {

	public static void main(String[] args) throws Exception {
		final List<String> rows = Files.readAllLines(Paths.get("stubs", "devices.tsv"), StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/webservice/webservice.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] data;
				try {
					data = answer(rows, deviceId(exchange)).getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					exchange.sendResponseHeaders(400, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		});
		server.start();
	}

	// the text of the one element inside QueryDvrFullInfo; a request without it fails here
	static String deviceId(HttpExchange exchange) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node call = factory.newDocumentBuilder().parse(exchange.getRequestBody())
				.getElementsByTagNameNS("*", "QueryDvrFullInfo").item(0);
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return n.getTextContent().trim();
			}
		}
		throw new IllegalArgumentException("no device ID");
	}

	static String answer(List<String> rows, String id) {
		String[] names = rows.get(0).split("\t");
		StringBuilder info = new StringBuilder();
		for (String row : rows.subList(1, rows.size())) {
			String[] values = row.split("\t");
			if (values[0].equals(id)) {
				for (int i = 1; i < names.length; i++) {
					info.append("\n<").append(names[i]).append('>').append(escape(values[i]))
							.append("</").append(names[i]).append('>');
				}
				break;
			}
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<QueryDvrFullInfoResponse xmlns=\"http://www.device-service.example/webservice/\"><DvrFullInfo>"
				+ info + "\n</DvrFullInfo></QueryDvrFullInfoResponse></soap:Body></soap:Envelope>";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
