package com;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort key for natural ("human") order: "img2" comes before "img10". The text is split into runs
 * of digits and runs of other characters; digit runs compare by their number value, other runs as
 * text. Folders come before everything else, whatever their names. The item the key sorts is kept
 * in {@link #image}.
 */
public class NaturalKey implements Comparable<NaturalKey>
{
	/** The item sorted by this key. */
	public final Object image;

	private final String m_text;
	private final boolean m_caseSensitive;
	private final boolean m_folder;
	private final List<String> m_chunks;

	/**
	 * @param text the name to sort by; null sorts as ""
	 * @param caseSensitive false: letters compare without regard to case, with case deciding only
	 *                      between otherwise equal names
	 * @param image the item this key sorts
	 * @param folder true for a folder: folders sort before all other items
	 */
	public NaturalKey(String text, boolean caseSensitive, Object image, boolean folder)
	{
		this.image = image;
		m_text = text == null ? "" : text;
		m_caseSensitive = caseSensitive;
		m_folder = folder;
		m_chunks = split(m_text);
	}

	@Override
	public int compareTo(NaturalKey other)
	{
		if (m_folder != other.m_folder)
			return m_folder ? -1 : 1;

		int count = Math.min(m_chunks.size(), other.m_chunks.size());
		for (int i = 0; i < count; i++)
		{
			int compare = compareChunks(m_chunks.get(i), other.m_chunks.get(i));
			if (compare != 0)
				return compare;
		}
		if (m_chunks.size() != other.m_chunks.size())
			return m_chunks.size() < other.m_chunks.size() ? -1 : 1;

		// Equal in natural order ("a01" and "a1", "A" and "a"): the plain text decides, so the
		// order stays total and stable.
		return m_text.compareTo(other.m_text);
	}

	private int compareChunks(String a, String b)
	{
		boolean digitsA = Character.isDigit(a.charAt(0));
		boolean digitsB = Character.isDigit(b.charAt(0));
		if (digitsA && digitsB)
		{
			// Compare the numbers without leading zeros: the longer one is larger, and equal
			// lengths compare digit by digit, so any length of number works.
			String na = stripZeros(a);
			String nb = stripZeros(b);
			if (na.length() != nb.length())
				return na.length() < nb.length() ? -1 : 1;
			return na.compareTo(nb);
		}
		if (digitsA != digitsB)
			return digitsA ? -1 : 1;
		return m_caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
	}

	private static String stripZeros(String digits)
	{
		int i = 0;
		while (i < digits.length() - 1 && digits.charAt(i) == '0')
			i++;
		return digits.substring(i);
	}

	private static List<String> split(String text)
	{
		List<String> chunks = new ArrayList<String>();
		int start = 0;
		while (start < text.length())
		{
			boolean digits = Character.isDigit(text.charAt(start));
			int end = start + 1;
			while (end < text.length() && Character.isDigit(text.charAt(end)) == digits)
				end++;
			chunks.add(text.substring(start, end));
			start = end;
		}
		return chunks;
	}
}
