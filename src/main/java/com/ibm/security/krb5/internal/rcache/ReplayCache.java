package com.ibm.security.krb5.internal.rcache;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The replay cache: a hash table in which the replay entries of each client principal hash to one object,
 * the principal's bucket, a PrincipalReplayList; within it the entries are kept as a LIFO stack.
 * This class also holds the methods that insert entries and check for replays.
 */
public class ReplayCache extends Hashtable
{
	private boolean DEBUG = Boolean.getBoolean(
		decode(""));
	/*
	 * Adds a new entry to the replay hash table.
	 *
	 * @param entry the new entry to add.
	 */
	public synchronized void addEntry(String principal,
				ReplayEntry entry) {
		PrincipalReplayList entries =
			(PrincipalReplayList)super.get(principal);
		if (entries == null) {
			if (DEBUG) {
				System.out.println(
					decode("")
					+ principal + decode(""));
			}
			entries = new PrincipalReplayList(principal, this);
			entries.addAndPurge(entry);
			super.put(principal, entries);
		} else {
			entries.addAndPurge(entry);
			if (DEBUG) {
				System.out.println(decode(""));
			}
		}

	}
	/*
	 * Checks whether the given entry is already in the principal's replay cache.
	 *
	 * @param entry the entry to check.
	 * @param principal the principal's name, the hash bucket the entry would be in.
	 *
	 * @return null if the entry is not found, else the entry.
	 */
	public Object find(ReplayEntry entry, String principal) {
		LinkedList entries = (PrincipalReplayList)super.get(
							principal);
		if (entries == null)
			return null;
		if (entries.contains(entry))
			return entry;
		return null;
	}

	// decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 56;
					break;
				default:
					key = 29;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
