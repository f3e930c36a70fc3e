package com.ibm.security.krb5.internal.rcache;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * 此类是重放缓存的实现。重放缓存是一个哈希表，这意味着所有相关客户端委托人的重放条目都散列到一个对象中
 * 委托给该的相应哈希桶PrincipalReplayList;在该对象内的所有条目都保留为在客户端主体的LIFO堆栈中。
 * 此类还封装了插入和检查重放的方法。  
 */
public class ReplayCache extends Hashtable
{
	private boolean DEBUG = Boolean.getBoolean(
		decode(""));
	/*
	 *  * 将新条目添加到重播哈希表中。
	 *  *
	 *  * @param entry要添加的新条目。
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
	 *  * 检查传入的条目是否已存在于该委托人的重放缓存中。
	 *  *
	 *  * @param entry 要检查的条目。
	 *  * @param principal 委托人名称，即该条目所在的哈希桶。
	 *  *
	 *  * @return 如果未找到条目则为null，否则返回该条目。
	 *  */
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
