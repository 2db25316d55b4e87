/*
 * Starts a private smbd for tests and removes it again on close. The constructor writes an
 * smb.conf and the folders it names under a new temp directory, adds the current user to a passdb
 * with smbpasswd, then starts smbd in the foreground and waits until its port accepts connections.
 * tool looks up each samba program. close stops smbd and everything it started, then deletes the
 * temp directory, so one instance owns its process and folder.
 */
package com.bravazo.sharedlibrary;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Debian's samba (smbd) run by a test: a private configuration in a temp folder, a free loopback
 * port, one share ("photos") of the folder the test filled, and the user running the tests with
 * the given password in a passdb made here. Fails when samba is missing or does not start.
 */
public final class SambaServer implements AutoCloseable
{
	/**
	 * The share name clients connect to, set in the config section below.
	 */
	public static final String SHARE = "photos";

	/** The server as a user types it: address and port. */
	public final String host;
	/**
	 * Only this user may use the share ("valid users"), and it is the one added to the passdb.
	 */
	public final String user = System.getProperty("user.name");
	public final String password;
	/**
	 * Holds the config, log, passdb and samba's working folders; close deletes all of it.
	 */
	private final Path dir;
	private final Process smbd;

	public SambaServer(Path share, String password) throws Exception
	{
		this.password = password;
		dir = Files.createTempDirectory("samba");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port;
		// Binding port 0 on loopback gets a free port; the socket is closed so smbd can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, loopback))
		{
			port = socket.getLocalPort();
		}
		host = loopback.getHostAddress() + ":" + port;
		// A standalone server bound to loopback only, with NetBIOS, guest access and printing
		// turned off. The log file and passdb are kept inside dir.
		List<String> conf = new ArrayList<>(Arrays.asList("[global]", "server role = standalone server",
				"smb ports = " + port, "interfaces = " + loopback.getHostAddress(), "bind interfaces only = yes",
				"disable netbios = yes", "map to guest = never", "load printers = no", "printing = bsd",
				"printcap name = /dev/null", "disable spoolss = yes", "log file = " + dir.resolve("log"),
				"passdb backend = tdbsam:" + dir.resolve("private/passdb.tdb")));
		for (String folder : new String[] {"private", "lock", "state", "cache", "pid", "ncalrpc"})
		{
			Files.createDirectories(dir.resolve(folder));
			// Two of the settings use "dir" and the others "directory", so "lock" becomes "lock
			// directory = …".
			conf.add((folder.equals("ncalrpc") ? "ncalrpc dir" : folder.equals("private") ? "private dir" : folder + " directory") + " = " + dir.resolve(folder));
		}
		// The share is writable because the delete test removes a file from it.
		conf.addAll(Arrays.asList("[" + SHARE + "]", "path = " + share, "read only = no", "valid users = " + user, ""));
		Path config = Files.write(dir.resolve("smb.conf"), conf);

		// -s makes smbpasswd read the new password from stdin, twice, the way it would prompt for
		// it.
		Process add = new ProcessBuilder(tool("smbpasswd"), "-c", config.toString(), "-a", "-s", user).redirectErrorStream(true).start();
		// Closing stdin after the two lines lets smbpasswd finish reading.
		try (OutputStream in = add.getOutputStream())
		{
			in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
		}
		// The output is read before waitFor, so a full pipe cannot keep the process from exiting.
		String added = new String(add.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (add.waitFor() != 0)
			throw new IllegalStateException("smbpasswd failed: " + added);

		File out = dir.resolve("smbd.out").toFile();
		// -F keeps smbd in the foreground, so this Process is the server itself and close can stop
		// it.
		smbd = new ProcessBuilder(tool("smbd"), "-F", "--debug-stdout", "-s", config.toString())
				.redirectErrorStream(true).redirectOutput(out).start();
		long end = System.currentTimeMillis() + 20000;
		// Polls every 100 ms until a connection to the port succeeds, for up to 20 seconds.
		while (true)
		{
			try (Socket socket = new Socket(loopback, port))
			{
				break;
			}
			catch (IOException notYet)
			{
				if (!smbd.isAlive() || System.currentTimeMillis() > end)
				{
					// The log is read before close() because close deletes the folder it lives in.
					String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
					close();
					throw new IllegalStateException("smbd did not start: " + log);
				}
				Thread.sleep(100);
			}
		}
	}

	/** A samba program from PATH or Debian's sbin. */
	private static String tool(String name)
	{
		// PATH comes first; the sbin folders are added because smbd and smbpasswd are often
		// installed there. The first executable match wins.
		List<String> dirs = new ArrayList<>(Arrays.asList(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)));
		dirs.addAll(Arrays.asList("/usr/sbin", "/usr/bin", "/sbin"));
		for (String folder : dirs)
		{
			File file = new File(folder, name);
			if (file.canExecute())
				return file.getPath();
		}
		throw new IllegalStateException(name + " not found: Debian's samba package must be installed");
	}

	@Override
	public void close() throws Exception
	{
		if (smbd != null)
		{
			// Child processes are destroyed first and smbd itself after them, with up to 10
			// seconds to exit.
			smbd.descendants().forEach(ProcessHandle::destroy);
			smbd.destroy();
			smbd.waitFor(10, TimeUnit.SECONDS);
		}
		try (Stream<Path> files = Files.walk(dir))
		{
			// Reverse order puts a folder's contents before the folder, so each folder is already
			// empty when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
