/*
 * Stand-in for the weather service the slideshow overlays use (Open-Meteo: place search on
 * geocoding-api.open-meteo.com, forecast on api.open-meteo.com), which can't be reached here: a
 * plain HTTP server on loopback answering both routes in the JSON shapes the service sends,
 * every answer computed from the request.
 *
 * Routes: GET /v1/search?name=N&count=C: up to C (at most 5) places named N, one per country of a
 * fixed list, their coordinates derived from the name; GET /v1/forecast?latitude&longitude
 * [&temperature_unit=fahrenheit][&wind_speed_unit=mph][&forecast_days=D]: the weather now and for D
 * days (at most 7), from the coordinates and the day (temperature(), windSpeed(), weatherCode()).
 *
 * The app reaches it through its setting: the "sharedlibrary.weather" system property, or
 * SnapWeatherOperations.WEATHER_HOST, set to "http://localhost:PORT".
 * Start: java standin.WeatherStandIn PORT (runs until killed), or start(port) from a test.
 * Only JDK 17 classes are used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherStandIn
{
	private static final String[][] COUNTRIES = {
		{ "US", "United States", "Texas" }, { "FR", "France", "Normandie" }, { "DE", "Germany", "Bayern" },
		{ "GB", "United Kingdom", "England" }, { "CA", "Canada", "Ontario" } };
	/** The WMO codes the forecast cycles through. */
	private static final int[] CODES = { 0, 1, 2, 3, 45, 61, 71, 95 };

	private final HttpServer mServer;

	private WeatherStandIn(HttpServer server)
	{
		mServer = server;
	}

	/** Starts the server on loopback; port 0 takes a free one (see getPort). */
	public static WeatherStandIn start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		WeatherStandIn standIn = new WeatherStandIn(server);
		server.createContext("/v1/search", standIn::search);
		server.createContext("/v1/forecast", standIn::forecast);
		server.start();
		return standIn;
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** Degrees Celsius at (lat, lon) on day (0: today): warmer towards the equator, a little warmer each day. */
	public static double temperature(double lat, double lon, int day)
	{
		return round1(28 - Math.abs(lat) * 0.4 + Math.sin(Math.toRadians(lon)) * 3 + day);
	}

	/** Wind in km/h at (lat, lon). */
	public static double windSpeed(double lat, double lon)
	{
		return round1(5 + Math.abs(lon) % 20);
	}

	/** The WMO weather code at (lat, lon) on day. */
	public static int weatherCode(double lat, double lon, int day)
	{
		return CODES[(int) (Math.abs(Math.floor(lat) + Math.floor(lon)) + day) % CODES.length];
	}

	private void search(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange);
		String name = query.getOrDefault("name", "").trim();
		int count = Math.min(5, parseInt(query.get("count"), 5));
		StringBuilder json = new StringBuilder("{\"generationtime_ms\":0.1");
		if (name.length() >= 2)
		{
			String place = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			int hash = name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff;
			json.append(",\"results\":[");
			for (int i = 0; i < count; i++)
			{
				String[] country = COUNTRIES[i];
				double lat = round1(((hash >> i) % 1200) / 10.0 - 60);
				double lon = round1(((hash >> (i + 3)) % 3600) / 10.0 - 180);
				if (i > 0)
					json.append(',');
				json.append("{\"id\":").append(hash % 100000 * 10 + i)
					.append(",\"name\":").append(quote(place))
					.append(",\"latitude\":").append(lat).append(",\"longitude\":").append(lon)
					.append(",\"country_code\":").append(quote(country[0]))
					.append(",\"country\":").append(quote(country[1]))
					.append(",\"admin1\":").append(quote(country[2])).append('}');
			}
			json.append(']');
		}
		send(exchange, 200, json.append('}').toString());
	}

	private void forecast(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange);
		double lat;
		double lon;
		try
		{
			lat = Double.parseDouble(query.get("latitude"));
			lon = Double.parseDouble(query.get("longitude"));
		}
		catch (RuntimeException e)
		{
			send(exchange, 400, "{\"error\":true,\"reason\":\"latitude and longitude are required\"}");
			return;
		}
		boolean fahrenheit = "fahrenheit".equals(query.get("temperature_unit"));
		boolean mph = "mph".equals(query.get("wind_speed_unit"));
		int days = Math.max(1, Math.min(7, parseInt(query.get("forecast_days"), 7)));
		StringBuilder json = new StringBuilder("{\"latitude\":").append(lat).append(",\"longitude\":").append(lon)
			.append(",\"timezone\":\"GMT\",\"current\":{\"time\":")
			.append(quote(LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES).toString()))
			.append(",\"temperature_2m\":").append(unit(temperature(lat, lon, 0), fahrenheit))
			.append(",\"weather_code\":").append(weatherCode(lat, lon, 0))
			.append(",\"wind_speed_10m\":").append(mph ? round1(windSpeed(lat, lon) / 1.609344) : windSpeed(lat, lon))
			.append("},\"daily\":{");
		StringBuilder time = new StringBuilder();
		StringBuilder code = new StringBuilder();
		StringBuilder max = new StringBuilder();
		StringBuilder min = new StringBuilder();
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		for (int day = 0; day < days; day++)
		{
			String comma = day > 0 ? "," : "";
			time.append(comma).append(quote(today.plusDays(day).toString()));
			code.append(comma).append(weatherCode(lat, lon, day));
			max.append(comma).append(unit(temperature(lat, lon, day) + 4, fahrenheit));
			min.append(comma).append(unit(temperature(lat, lon, day) - 6, fahrenheit));
		}
		json.append("\"time\":[").append(time).append("],\"weather_code\":[").append(code)
			.append("],\"temperature_2m_max\":[").append(max).append("],\"temperature_2m_min\":[").append(min).append("]}}");
		send(exchange, 200, json.toString());
	}

	private static double unit(double celsius, boolean fahrenheit)
	{
		return fahrenheit ? round1(celsius * 9 / 5 + 32) : round1(celsius);
	}

	private static double round1(double value)
	{
		return Math.round(value * 10) / 10.0;
	}

	private static int parseInt(String value, int otherwise)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (RuntimeException e)
		{
			return otherwise;
		}
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> map = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null)
			return map;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		WeatherStandIn standIn = start(Integer.parseInt(args[0]));
		System.out.println("weather stand-in on http://localhost:" + standIn.getPort());
	}
}
