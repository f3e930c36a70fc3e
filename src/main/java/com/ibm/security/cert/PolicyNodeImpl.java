package com.ibm.security.cert;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * This is an implementation of the PolicyNode interface as defined in the
 * PKIX standard. It represents a node in the valid_policy tree returned to
 * the caller.
 *
 * @see java.security.cert.PolicyNode
 */


class PolicyNodeImpl implements PolicyNode {

    private ObjectIdentifier validPolicy;
    private Set qualifiers;
    private boolean criticality;
    private Set expectedPolicySet;
    private PolicyNode parent;
    private Set children;
    private int depth;

    PolicyNodeImpl(ObjectIdentifier I_validPolicy, Set I_qualifiers, 
        boolean I_criticality, Set I_expectedPolicySet, PolicyNode I_parent) {
        validPolicy = I_validPolicy;
        qualifiers = I_qualifiers;
        criticality = I_criticality;
        expectedPolicySet = I_expectedPolicySet;
        parent = I_parent;
        // Children are kept in a HashSet, so iteration order is unspecified and equal nodes are
        // stored once.
        children = new HashSet();

        if (parent == null) {
            depth = 0;
        } else {
            // Depth is fixed at construction from the parent's depth: the root is 0 and each child
            // is one more.
            depth = parent.getDepth() + 1;
        }
    }

    /**
     * @see java.security.cert.PolicyNode#getParent()
     */
    public PolicyNode getParent() {
        return parent;
    }

    /**
     * @see java.security.cert.PolicyNode#getChildren()
     */
    public Iterator getChildren() {
        return (children.iterator());
    }

    /**
     * @see java.security.cert.PolicyNode#getDepth()
     */
    public int getDepth() {
        return depth;
    }

    /**
     * @see java.security.cert.PolicyNode#getValidPolicy()
     */
    public String getValidPolicy() {
        return validPolicy.toString();
    }

    /**
     * @see java.security.cert.PolicyNode#getPolicyQualifiers()
     */
    public Set getPolicyQualifiers() {
        Iterator iter;
        Set tmpQualifierSet = null;

        // The root, at depth 0, always reports no qualifiers and never reads the field, so only
        // non-root nodes need a non-null qualifier set.
        if (depth == 0) {
            tmpQualifierSet = new HashSet();
        } else {
            // A new set is returned on every call, so callers cannot change the node's qualifiers.
            tmpQualifierSet = new HashSet();

            for (iter = qualifiers.iterator(); iter.hasNext();) {
                PolicyQualifierInfo pqi = (PolicyQualifierInfo)iter.next();
                tmpQualifierSet.add(pqi);
            } // for qualifiers
        }

        return (tmpQualifierSet);
    }

    /**
     * @see java.security.cert.PolicyNode#getExpectedPolicies()
     */
    public Set getExpectedPolicies() {
        // return a copy of the expected policies

        HashSet tmpExpectedSet = new HashSet(expectedPolicySet);

        tmpExpectedSet = (HashSet)tmpExpectedSet.clone();

        return tmpExpectedSet;
    }

    /**
     * @see java.security.cert.PolicyNode#isCritical()
     */
    public boolean isCritical() {
        return criticality;
    }


    /**
     * Methods not part of the PolicyNode interface
     */


    /**
     * Adds the specified node (child) to the current list of children.
     */
    void addChild(PolicyNode I_child) {
        children.add(I_child);
    }

    /**
     * Removes the specified node (child) from the current list of children
     */
    void removeChild(PolicyNode I_child) {
        children.remove(I_child);
    }

    /**
     * Checks if the object id specified is found in the expected_policy_set
     * of the current policy.
     *
     * @param I_oi the object identifier to be matched against the
     * expected_policy_set of the current policy
     *
     * @return <code>true</code> if I_oi is found; <code>false</code> otherwise
     */
    public boolean match(ObjectIdentifier I_oi) {
        // Expected policies are held as Strings and compared with the OID's dotted string form.
        // Any other element type causes a ClassCastException.
        Iterator oidIter = new HashSet(expectedPolicySet).iterator();
        while (oidIter.hasNext()) {
            String tmpStr = (String)oidIter.next();
            if (tmpStr.equals(I_oi.toString())) {
                   return true;
            }
        }
        return false;
    }

    /**
     * Sets the expected policy set
     */
    void setExpectedPolicySet(Set I_eps) {
        // A copy is stored so later changes to the caller's set do not affect this node. A null
        // argument throws NullPointerException.
        HashSet tmpSet = new HashSet(I_eps);

        expectedPolicySet = new HashSet();
        expectedPolicySet = (HashSet)tmpSet.clone();
    }

    /**
     * Debug method
     */
    public void print() {
          System.out.println("PolicyNodeImpl [");
          System.out.println("    valid policy: " + validPolicy.toString());
          System.out.print("    qualifier set: ");
          for (Iterator i = qualifiers.iterator(); i.hasNext();) {
              System.out.print(i.next());
          }
          System.out.println("    criticality: " + criticality);
          System.out.print("    expected policy set: " + expectedPolicySet.size());
          System.out.println("]");
    }
}
