package com.ibm.security.krb5.internal.rcache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 *该类是Linked List的特定实现，协助维护所有客户端条目
 *堆栈中特定于单个委托人的重放。 
 */
public class PrincipalReplayList extends LinkedList
{
	private String principal;
	private ReplayCache table;
	private boolean DEBUG = Boolean.getBoolean(
		decode(""));
	/**
	 * 构造函数。
	 * @param principal客户端委托人的名字。
	 * @param table包含所有PrincipalReplayList对象的ReplayCache。
	 */

	public PrincipalReplayList(String principal, ReplayCache table) {
		this.principal = principal;
		this.table = table;
	}
	/**
	 * 此方法负责将传入的ReplayEntry按降序插入到LinkedList中。
	 * 它还会删除超出时间窗口的条目（从列表的末尾以及
	 * ReplayCache的Hash桶中）以节省空间。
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
