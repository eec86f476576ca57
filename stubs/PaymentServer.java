// Stand-in for the payment service (a billing and sign-in service that can't be had here).
// It answers only the member-id lookup, WebAPI/Mobile/, over https on 127.0.0.1:443 with the
// self-signed key store payment.p12 beside it. Start it from the project's root:
// java stubs/PaymentServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentServer
{
	static final char[] 				PASSWORD 	= "stubpass".toCharArray();

	// MyGameId given to each device, in the order the devices first asked
	static final Map<String, String> 	memberIds 	= new HashMap<String, String>();

	public static void main(String[] args) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/payment.p12"))
		{
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/WebAPI/Mobile/", PaymentServer::lookup);
		server.start();
		System.out.println("Payment stand-in listening on https://127.0.0.1:443");
	}

	// Answers {"ServData":[row]}: "Success" with the device's MyGameId for a device id and a
	// 40-hex-digit VerifyCode, else an error row
	static void lookup(HttpExchange exchange) throws java.io.IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String deviceId 	= query.getOrDefault("DEVICE_ID", "");
		String verifyCode 	= query.getOrDefault("VerifyCode", "");

		String row;
		if (!deviceId.isEmpty() && verifyCode.matches("[0-9a-fA-F]{40}"))
		{
			String myGameId;
			synchronized (memberIds)
			{
				myGameId = memberIds.computeIfAbsent(deviceId, id -> String.valueOf(100001 + memberIds.size()));
			}
			row = "{\"ReturnMsgNo\":\"1\",\"ReturnMsg\":\"Success\",\"MyGameId\":\"" + myGameId
				+ "\",\"VerifyCode\":\"" + verifyCode + "\"}";
		}
		else
		{
			row = "{\"ReturnMsgNo\":\"-1\",\"ReturnMsg\":\"Missing DEVICE_ID or bad VerifyCode\",\"MyGameId\":\"\",\"VerifyCode\":\""
				+ verifyCode.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		}
		byte[] body = ("{\"ServData\":[" + row + "]}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
