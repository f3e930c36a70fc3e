package com.ibm.security.cert;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.cert.PolicyNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The valid policy tree of RFC 3280 section 6.1: a root node of anyPolicy at depth 0 and, at
 * depth i, the policies valid for the path up to its i-th certificate. Once no policy is valid
 * the tree is invalid (the NULL tree of the RFC).
 */
class PolicyTree {

	static final String ANY_POLICY = "2.5.29.32.0";

	private PolicyNodeImpl root;

	/**
	 * The root holds anyPolicy at depth 0, has no parent and expects anyPolicy, so the first
	 * certificate's policies can hang under it.
	 */
	PolicyTree() {
		Set expected = new HashSet();
		expected.add(ANY_POLICY);
		root = new PolicyNodeImpl(toOID(ANY_POLICY), Collections.EMPTY_SET, false, expected, null);
	}

	/**
	 * Meant for dotted strings known to parse; a parse failure becomes an unchecked
	 * IllegalStateException.
	 */
	static ObjectIdentifier toOID(String dotted) {
		try {
			return new ObjectIdentifier(dotted);
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	boolean isValid() {
		return root != null;
	}

	PolicyNode getRoot() {
		return root;
	}

	void setInvalid() {
		root = null;
	}

	/** The nodes at the given depth. */
	List getNodes(int depth) {
		// Empty once the tree is invalid.
		List nodes = new ArrayList();
		if (root != null)
			collect(root, depth, nodes);
		return nodes;
	}

	/**
	 * Stops descending at the wanted depth, since no node below it can be at that depth.
	 */
	private static void collect(PolicyNode node, int depth, List nodes) {
		if (node.getDepth() == depth) {
			nodes.add(node);
			return;
		}
		for (Iterator i = node.getChildren(); i.hasNext();)
			collect((PolicyNode) i.next(), depth, nodes);
	}

	/** Adds a child of parent for the policy, expecting that policy. */
	static PolicyNodeImpl addChild(PolicyNodeImpl parent, ObjectIdentifier policy, Set qualifiers,
			boolean critical) {
		Set expected = new HashSet();
		expected.add(policy.toString());
		PolicyNodeImpl child = new PolicyNodeImpl(policy, qualifiers, critical, expected, parent);
		parent.addChild(child);
		return child;
	}

	/** Removes the nodes above the given depth that have no children; the tree becomes invalid when the root goes. */
	void prune(int depth) {
		// Walks upward from depth - 1 so that a parent left childless by the removals at d goes in
		// the same call at d - 1.
		for (int d = depth - 1; d >= 0 && root != null; d--) {
			// getNodes returns a new list, so removing nodes from the tree does not disturb this
			// iteration.
			for (Iterator i = getNodes(d).iterator(); i.hasNext();) {
				PolicyNodeImpl node = (PolicyNodeImpl) i.next();
				if (node.getChildren().hasNext())
					continue;
				if (node == root)
					root = null;
				else
					((PolicyNodeImpl) node.getParent()).removeChild(node);
			}
		}
	}

	/** Removes the nodes at depth whose valid policy is not one of the given set. */
	void retain(int depth, Set policies) {
		for (Iterator i = getNodes(depth).iterator(); i.hasNext();) {
			PolicyNodeImpl node = (PolicyNodeImpl) i.next();
			// anyPolicy nodes always stay.
			if (!policies.contains(node.getValidPolicy()) && !ANY_POLICY.equals(node.getValidPolicy()))
				((PolicyNodeImpl) node.getParent()).removeChild(node);
		}
		// Parents whose every child was removed go too; this can end in an invalid tree.
		prune(depth);
	}
}
