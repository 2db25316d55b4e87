/*
 * Stand-in for the map tile service the slideshow's map overlay uses (OpenStreetMap's standard
 * tiles, tile.openstreetmap.org), which can't be reached here: a plain HTTP server on loopback
 * that answers GET /Z/X/Y.png with a 256x256 PNG tile drawn from the request: a land colour
 * derived from X and Y, a grid, and the tile's name.
 *
 * The app reaches it through its setting: the "sharedlibrary.map" system property, or
 * OverlayHelper.MAP_HOST, set to "http://localhost:PORT".
 * Start: java standin.MapStandIn PORT (runs until killed), or start(port) from a test.
 * Only JDK 17 classes are used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MapStandIn
{
	private static final Pattern TILE = Pattern.compile("^/(\\d{1,2})/(\\d+)/(\\d+)\\.png$");
	private static final int SIZE = 256;

	private final HttpServer mServer;

	private MapStandIn(HttpServer server)
	{
		mServer = server;
	}

	/** Starts the server on loopback; port 0 takes a free one (see getPort). */
	public static MapStandIn start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", MapStandIn::tile);
		server.start();
		return new MapStandIn(server);
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private static void tile(HttpExchange exchange) throws IOException
	{
		Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
		long tiles = m.matches() ? 1L << Integer.parseInt(m.group(1)) : 0;
		if (!m.matches() || Long.parseLong(m.group(2)) >= tiles || Long.parseLong(m.group(3)) >= tiles)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long x = Long.parseLong(m.group(2));
		long y = Long.parseLong(m.group(3));
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(150 + (int) (x * 7 % 60), 190 + (int) (y * 5 % 40), 140 + (int) ((x + y) % 50)));
		g.fillRect(0, 0, SIZE, SIZE);
		g.setColor(new Color(120, 120, 120));
		for (int i = 0; i < SIZE; i += SIZE / 4)
		{
			g.drawLine(i, 0, i, SIZE);
			g.drawLine(0, i, SIZE, i);
		}
		g.setColor(Color.DARK_GRAY);
		g.drawString(m.group(1) + "/" + x + "/" + y, 8, 20);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody())
		{
			png.writeTo(out);
		}
	}

	public static void main(String[] args) throws IOException
	{
		MapStandIn standIn = start(Integer.parseInt(args[0]));
		System.out.println("map stand-in on http://localhost:" + standIn.getPort());
	}
}
