package com.ibm.security.krb5.internal.rcache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A LinkedList that keeps, as a stack, the replay entries
 * of a single client principal.
 */
public class PrincipalReplayList extends LinkedList
{
	private String principal;
	private ReplayCache table;
	private boolean DEBUG = Boolean.getBoolean(
		decode(""));
	/**
	 * Constructor.
	 * @param principal the name of the client principal.
	 * @param table the ReplayCache that holds all PrincipalReplayList objects.
	 */

	public PrincipalReplayList(String principal, ReplayCache table) {
		this.principal = principal;
		this.table = table;
	}
	/**
	 * Inserts the given ReplayEntry into the list in descending order.
	 * It also removes the entries outside the time window (from the end of the list and
	 * from the ReplayCache's hash bucket) to save space.
	 */
	public synchronized void addAndPurge(final ReplayEntry entry){
		if (size() == 0)
			addFirst(entry);
		else {
			ReplayEntry tmp = (ReplayEntry)getFirst();
			if (tmp.time < entry.time)
				addFirst(entry);
			else if ((tmp.time == entry.time) && (tmp.usec < entry.usec))
				addFirst(entry);
			else {
				ListIterator it=listIterator(1);
				while(it.hasNext()) {
					tmp = (ReplayEntry)it.next();
					if (tmp.time < entry.time) {
						add(indexOf(tmp), entry);
						break;
					}
					else if((tmp.time==entry.time) &&(tmp.usec < entry.usec)){
						add(indexOf(tmp), entry);
						break;
					}
						
				}
				// not inserted above: older than every entry held
				if (!contains(entry))
					addLast(entry);
			}
		}
		long timeWindow = 300;
		try {
			timeWindow = Config.getInstance().getDefaultIntValue(
			    decode(""), decode(""));
			if (timeWindow == Integer.MIN_VALUE)
				timeWindow = 300;
		} catch (KrbException ke) {
			// keep the default time window
		}
		long ref = System.currentTimeMillis() - timeWindow * 1000L;
		// entries are sorted newest first, so everything from the first expired entry on is dropped
		int expiredIndex = -1;
		ListIterator it = listIterator(0);
		while (it.hasNext()) {
			ReplayEntry e = (ReplayEntry)it.next();
			if (e.time < ref) {
				expiredIndex = indexOf(e) ;
				break;
			}
		}
		if (expiredIndex > -1) {
			for (; ;) {
				removeLast() ;
				if (size() <= expiredIndex)
					break;
			}
			expiredIndex = size(); 
		}
		if (expiredIndex == 0) {
			table.remove(principal);
		}
		if (DEBUG) {
			dump();
		}
	}
	private void dump() {
		Object[] list = toArray();
		for (int i = 0; i < list.length; i++) 
			System.out.println(decode("") + i + decode("") +
					((ReplayEntry)(list[i])).time +
					"" + ((ReplayEntry)(list[i])).usec);
	}

	// decodes an obfuscated string constant
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 108;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 89;
					break;
				default:
					key = 11;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
