/* Stand-in for Google Drive and its token server, files held in memory. */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class GoogleDriveStub
{
	private static class DriveFile
	{
		String	id	= UUID.randomUUID().toString(), name, parent;
		byte[]	data	= new byte[0];
		long	modified;

		String json()
		{
			return "{\"id\":\"" + id + "\",\"size\":\"" + data.length + "\",\"modifiedTime\":\"" + Instant.ofEpochMilli(modified) + "\"}";
		}
	}

	private final Map<String, DriveFile>	files	= new LinkedHashMap<>();
	private final Map<String, String>		tokens	= new LinkedHashMap<>();

	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), Path.of(args[1]));
	}

	/** Serves on localhost:port (0: any free port), writing a key for it. */
	public static HttpServer start(int port, Path keyFile) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new GoogleDriveStub()::handle);
		server.start();
		String pem = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
		Files.writeString(keyFile, "{\"type\":\"service_account\",\"client_id\":\"1\",\"client_email\":\"wagon@stub\",\"private_key_id\":\"1\",\"private_key\":\"-----BEGIN PRIVATE KEY-----\\n" + pem
				+ "\\n-----END PRIVATE KEY-----\\n\",\"token_uri\":\"http://localhost:" + server.getAddress().getPort() + "/token\"}");
		return server;
	}

	private static String find(String regex, String text)
	{
		return text.replaceAll("(?s).*?" + regex + ".*", "$1");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		var headers = exchange.getRequestHeaders();
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(headers.getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		byte[] body = in.readAllBytes();
		String text = new String(body, UTF_8), method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath(), id = path.replaceAll(".*/files/?", "");
		String scope = tokens.get(String.valueOf(headers.getFirst("Authorization")).replace("Bearer ", ""));
		if (path.equals("/token"))
		{
			String token = UUID.randomUUID().toString();
			tokens.put(token, find("\"scope\":\"([^\"]*)\"", new String(Base64.getUrlDecoder().decode(find("assertion=[^.]*\\.([^.&]*)", text)))));
			send(exchange, 200, ("{\"access_token\":\"" + token + "\"}").getBytes(UTF_8));
		}
		else if (scope == null || scope.endsWith(".readonly") && !method.equals("GET"))
			send(exchange, scope == null ? 401 : 403, ("{\"error\":{\"message\":\"" + (scope == null ? "Invalid Credentials" : "Insufficient Permission") + "\"}}").getBytes(UTF_8));
		else if (path.equals("/drive/v3/files"))
		{
			String q = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), UTF_8);
			String name = find("name = '([^']*)'", q), parent = find("'([^']*)' in parents", q);
			send(exchange, 200, ("{\"files\":[" + files.values().stream().filter(f -> f.name.equals(name) && f.parent.equals(parent)).map(DriveFile::json).collect(Collectors.joining(",")) + "]}").getBytes(UTF_8));
		}
		else if (method.equals("POST"))
		{
			if (id.isEmpty())
			{
				DriveFile file = new DriveFile();
				file.name = find("\"name\":\"([^\"]*)\"", text);
				file.parent = find("\"parents\":\\[\"([^\"]*)\"", text);
				files.put(id = file.id, file);
			}
			exchange.getResponseHeaders().set("Location", "http://" + headers.getFirst("Host") + "/upload/drive/v3/files/" + id);
			send(exchange, 200, new byte[0]);
		}
		else if (method.equals("PUT"))
		{
			DriveFile file = files.get(id);
			file.data = body;
			file.modified = System.currentTimeMillis();
			send(exchange, 200, file.json().getBytes(UTF_8));
		}
		else
			send(exchange, 200, files.get(id).data);
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
