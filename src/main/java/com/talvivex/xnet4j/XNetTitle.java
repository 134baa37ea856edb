/*
 * Holds a set of dot-separated titles and tests incoming titles against them as patterns. The
 * constructor and append parse ';'-separated lists, remove drops entries, and they update
 * patterns, the pre-split segment arrays that match reads instead of titles. append, remove and
 * match are synchronized on the instance; toString and getTitles read titles without locking, and
 * getTitles returns the live array rather than a copy.
 */
package com.talvivex.xnet4j;

import java.util.ArrayList;
import java.util.List;

public class XNetTitle {

	/**
	 * SPLIT_CHAR separates whole titles and DOMAIN_CHAR the segments of one title; in a pattern, a
	 * segment starting with START_CHAR matches any one segment and one starting with LEFT_CHAR
	 * matches everything from there on.
	 */
	public static final char SPLIT_CHAR = ';';
	public static final char DOMAIN_CHAR = '.';
	public static final char START_CHAR = '*';
	public static final char LEFT_CHAR = '>';

	private String[] titles;
	private List<String[]> patterns = new ArrayList<String[]>();

	/**
	 * 
	 * @param titles
	 *            如 first.second1.3;last.>
	 */
	public XNetTitle(String titles) {
		split(titles);
	}

	/**
	 * The text before the first NUL character and, if present, the text after it are each split on
	 * ';' and concatenated; anything after a second NUL is dropped. Null, empty or NUL-led input
	 * leaves titles null.
	 */
	private void split(String titles) {
		if (titles == null || titles.length() == 0) {
			this.titles = null;
			return;
		}
		String[] strs = split(titles, (char) 0);
		if (strs[0].length() == 0) {
			this.titles = null;
			return;
		}
		String[] _t = split(strs[0], SPLIT_CHAR);
		if (strs.length == 2) {
			String[] nstrs = split(strs[1], SPLIT_CHAR);
			this.titles = new String[_t.length + nstrs.length];
			System.arraycopy(_t, 0, this.titles, 0, _t.length);
			System.arraycopy(nstrs, 0, this.titles, _t.length, nstrs.length);
		} else {
			this.titles = new String[_t.length];
			System.arraycopy(_t, 0, this.titles, 0, _t.length);
		}

		for (String t : this.titles) {
			patterns.add(split(t, DOMAIN_CHAR));
		}
	}

	/**
	 * With no titles yet, data is parsed as in the constructor; otherwise each trimmed entry not
	 * already present is appended.
	 */
	public synchronized void append(String data) {

		List<String> list = new ArrayList<String>();
		if (titles == null) {
			split(data);
			return;
		}
		if (data == null || data.trim().length() < 1) {
			return;
		}

		String[] ds = split(data, SPLIT_CHAR);
		for (int i = 0; i < ds.length; i++) {
			boolean flag = false;
			for (int i2 = 0; i2 < titles.length; i2++) {
				if (ds[i].trim().equals(titles[i2])) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				list.add(ds[i].trim());
			}

		}

		if (list.size() > 0) {
			String[] nts = new String[this.titles.length + list.size()];
			System.arraycopy(this.titles, 0, nts, 0, this.titles.length);
			System.arraycopy(list.toArray(), 0, nts, this.titles.length,
					list.size());
			this.titles = null;
			this.titles = nts;
			for (String t : titles) {
				patterns.add(split(t, DOMAIN_CHAR));
			}
		}
	}

	/**
	 * String.split drops trailing empty entries; patterns is rebuilt only when something was
	 * removed, e.g. removing 'c.>' from 'a.b;c.>' leaves titles and patterns holding just 'a.b'.
	 */
	public synchronized void remove(String data) {

		List<String> list = new ArrayList<String>();
		if (titles == null || titles.length < 1) {
			return;
		}
		if (data == null || data.trim().length() < 1) {
			return;
		}

		String[] ds = data.split(";");
		for (int i = 0; i < titles.length; i++) {
			boolean flag = false;
			for (int j = 0; j < ds.length; j++) {
				if (titles[i].trim().equals(ds[j].trim())) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				list.add(titles[i]);
			}
		}

		if (list.size() == titles.length) {
			return;
		}

		patterns.clear();

		titles = null;
		titles = list.toArray(new String[list.size()]);

		for (String t : titles) {
			patterns.add(split(t, DOMAIN_CHAR));
		}
	}

	public String toString() {
		if (titles == null || titles.length < 1)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < titles.length; i++) {
			sb.append(titles[i]);
			if (i < titles.length - 1) {
				sb.append(';');
			}
		}
		return sb.toString();
	}

	public String[] getTitles() {
		return titles;
	}

	/**
	 * title must be non-null. A pattern matches when its segments up to the shorter length equal
	 * the title's, '*'-led ones matching anything, and the lengths are equal unless a '>' segment
	 * is reached first: 'last.>' matches 'last.x.y' but not 'last', and 'a.*.c' matches 'a.b.c'
	 * but not 'a.b'.
	 */
	public synchronized boolean match(String title) {
		if (titles == null || titles.length < 1 || titles[0] == null) {
			return false;
		}

		String[] source = split(title, DOMAIN_CHAR);

		for (String[] pl : patterns) {

			int len = pl.length > source.length ? source.length : pl.length;
			boolean flag = false;
			for (int j = 0; j < len; j++) {
				if (pl[j].length() > 0 && pl[j].charAt(0) == LEFT_CHAR) {
					return true;
				}
				if (pl[j].length() <= 0 || pl[j].charAt(0) != START_CHAR) {
					if (!pl[j].equals(source[j])) {
						flag = true;
						break;
					}
				}
			}
			if (!flag) {
				if (pl.length == source.length) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Keeps empty tokens, including a trailing one, so 'a..b.' gives [a, '', b, ''] and an empty
	 * string gives one empty token; the result is never an empty array.
	 */
	public static String[] split(String s, char ch) {
		List<String> list = new ArrayList<String>();
		int begin = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ch) {
				list.add(s.substring(begin, i));
				begin = i + 1;
			}
		}
		if (begin <= s.length()) {
			list.add(s.substring(begin));
		}
		return list.toArray(new String[list.size()]);
	}
}
