/*
 * Reads and writes a text file that maps file names to integer ratings, with one
 * ":F:<name>:R:<rating>" line per entry. Each method closes the stream it is given.
 */
package com.bravazo.dropfolio.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Set;

public final class RatingFile
{
	public static final HashMap<String, Integer> read(FileInputStream fileInputStream) throws Throwable
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream), 4096);

		HashMap<String, Integer> ret = new HashMap<String, Integer>();
		
		try
		{
		// Reading stops as soon as ready() reports no input that can be read without blocking.
		while (reader.ready())
		{
			final String line = reader.readLine();
			if (line != null)
			{
				int ratingIndex = line.indexOf(":R:");
				// Example: ":F:a.jpg:R:3" maps "a.jpg" to 3. A line without ":R:" or with a
				// non-numeric rating throws, and the exception reaches the caller after the
				// streams are closed.
				String fileName = line.substring(line.indexOf(":F:")+3, ratingIndex);
				int rating = Integer.valueOf(line.substring(ratingIndex+3, line.length()));
				// A later line with the same name overwrites the earlier rating.
				ret.put(fileName, rating);
			}
		}
		}
		finally
		{
		reader.close();
		fileInputStream.close();
		}
		
		return ret;
	}

	public static final void write(FileOutputStream fileOutputStream, HashMap<String, Integer> ratings) throws Throwable
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
		
		Set<String> files = ratings.keySet();
		// Entries are written in HashMap order, and null ratings are skipped; text uses the
		// platform default charset, as read does.
		for (String file : files)
		{
			Integer rating = ratings.get(file);
			if (rating != null)
			{
				writer.write(":F:" + file + ":R:" + rating + "\n");
			}
		}
		writer.flush();
		writer.close();
	}
}
