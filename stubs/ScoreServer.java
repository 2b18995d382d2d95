/*
 * Stand-in for the game's high score server (www.gamestudio.example), which cannot be had here.
 * Run it with `java stubs/ScoreServer.java PORT` and start the game with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so that the game's HTTP requests reach it.
 * It keeps the scores in memory and serves the two addresses the game uses:
 * POST .../XmasGifts_h2.php with the body "<score>_<name>" keeps that score;
 * GET .../XmasGifts_h.php answers a plain page of the kept scores, highest first.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

	static final String PATH = "/wap/javagames/XmasGifts/XmasGifts_";

	static final List<String[]> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext(PATH + "h2.php", ScoreServer::submit);
		server.createContext(PATH + "h.php", ScoreServer::list);
		server.start();
		System.out.println("ScoreServer listening on 127.0.0.1:" + args[0]);
	}

	static void submit(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		int separator = body.indexOf('_');
		if (!exchange.getRequestMethod().equals("POST") || separator < 1 || !body.substring(0, separator).matches("\\d{1,18}"))
		{
			answer(exchange, 400, "Bad score\n");
			return;
		}
		synchronized (scores)
		{
			scores.add(new String[] { body.substring(0, separator), body.substring(separator + 1) });
		}
		answer(exchange, 200, "OK\n");
	}

	static void list(HttpExchange exchange) throws IOException
	{
		StringBuilder page = new StringBuilder("XmasGifts High Scores\n");
		synchronized (scores)
		{
			scores.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
			for (String[] score : scores)
				page.append(score[0]).append(' ').append(score[1]).append('\n');
		}
		answer(exchange, 200, page.toString());
	}

	static void answer(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
