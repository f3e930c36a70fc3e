/*
 * Carries the RFC 3280 policy state across calls. init resets the three counters to the values
 * given at construction and starts a new tree with an anyPolicy root. check must then run once per
 * certificate, from the one next to the anchor to the target. Each call adds the certificate's
 * policies one level down in the tree and then updates the counters. The call for the target also
 * narrows the tree to the user's initial policies and makes the final explicit-policy test.
 * getPolicyTree returns the result after the last call.
 */
package com.ibm.security.cert;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.OIDMap;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXReason;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Certificate policy processing of RFC 3280 section 6.1 (without policy mappings): builds the
 * valid policy tree from the certificate policies of each certificate, and applies the
 * explicit-policy and inhibit-anyPolicy counters, policy constraints and inhibit anyPolicy
 * extensions. The counters start at the values PKIXCertPathValidatorImpl hands in.
 */
class PolicyChecker {

	/**
	 * These are the OIDs of the certificate policies, policy constraints and inhibit anyPolicy
	 * extensions, which are taken off the unresolved critical set after each check.
	 */
	static final String[] myExtensions = {
		OIDMap.getOID("x509.info.extensions.CertificatePolicies").toString(),
		OIDMap.getOID("x509.info.extensions.PolicyConstraints").toString(),
		OIDMap.getOID("x509.info.extensions.InhibitAnyPolicy").toString() };

	private final CertPath certPath;
	private final boolean rejectQualifiers;
	private final Set initialPolicies;
	private final int numberOfCerts;
	private final int initialExplicitPolicy;
	private final int initialPolicyMapping;
	private final int initialInhibitAnyPolicy;
	private int explicitPolicy;
	private int policyMapping;
	private int inhibitAnyPolicy;
	/**
	 * This counts the certificates checked since init. It is also the tree depth at which their
	 * policies are added.
	 */
	private int depth;
	private PolicyTree tree;

	PolicyChecker(CertPath cp, boolean rejectPolicyQualifiers, Set userInitialPolicySet,
			int explicitPolicyPath, int policyMappingPath, int anyPolicyPath) {
		certPath = cp;
		rejectQualifiers = rejectPolicyQualifiers;
		initialPolicies = userInitialPolicySet;
		numberOfCerts = cp.getCertificates().size();
		initialExplicitPolicy = explicitPolicyPath;
		initialPolicyMapping = policyMappingPath;
		initialInhibitAnyPolicy = anyPolicyPath;
	}

	void init(boolean forward) throws CertPathValidatorException {
		if (forward)
			throw new CertPathValidatorException("The direction of forward is not supported");
		explicitPolicy = initialExplicitPolicy;
		policyMapping = initialPolicyMapping;
		inhibitAnyPolicy = initialInhibitAnyPolicy;
		depth = 0;
		tree = new PolicyTree();
	}

	PolicyTree getPolicyTree() {
		return tree;
	}

	void check(Certificate cert, Collection unresCritExts) throws CertPathValidatorException {
		X509Certificate x509Cert = (X509Certificate) cert;
		depth++;
		// This is the path position that exceptions report: with three certificates the calls get
		// 2, 1 and 0, the target being 0.
		int index = numberOfCerts - depth;
		boolean last = depth == numberOfCerts;
		boolean selfIssued = x509Cert.getIssuerDN().equals(x509Cert.getSubjectDN());

		List policies = new ArrayList();
		Extension cpe = CertPathUtil.getPolicyInformation(x509Cert, policies, false);
		// A certificate without a policies extension leaves the tree invalid from then on. Later
		// certificates then only update the counters.
		if (cpe == null) {
			tree.setInvalid();
		} else if (tree.isValid()) {
			// Self-issued intermediates are flagged so that anyPolicy in them is honoured even
			// after inhibitAnyPolicy has reached 0.
			processPolicies(policies, cpe.isCritical(), !last && selfIssued, index);
		}

		int[] constraints = CertPathUtil.getPolicyConstraints(x509Cert);
		if (!last) {
			// The test comes before the counters drop, so the value left by the previous
			// certificate decides it. For example, with explicitPolicy already 0 and an invalid
			// tree, this certificate fails.
			checkExplicitPolicy(index);
			// Self-issued intermediates leave the three counters unchanged.
			if (!selfIssued) {
				if (explicitPolicy > 0)
					explicitPolicy--;
				if (policyMapping > 0)
					policyMapping--;
				if (inhibitAnyPolicy > 0)
					inhibitAnyPolicy--;
			}
			if (constraints != null) {
				// The two constraint values, applied to explicitPolicy and policyMapping, can only
				// lower these counters.
				explicitPolicy = Math.min(explicitPolicy, constraints[0]);
				policyMapping = Math.min(policyMapping, constraints[1]);
			}
			// The certificate's inhibit anyPolicy value is always applied through min, so it can
			// only lower the counter.
			inhibitAnyPolicy = Math.min(inhibitAnyPolicy, CertPathUtil.getInhibitAnyPolicy(x509Cert));
		} else {
			// For the target, the counter drops whether or not the certificate is self-issued, and
			// a first constraint value of 0 forces it to 0.
			if (explicitPolicy > 0)
				explicitPolicy--;
			if (constraints != null && constraints[0] == 0)
				explicitPolicy = 0;
			// When anyPolicy is not in the user's initial set, target-level nodes outside that set
			// are removed. An anyPolicy node at that level is kept. The prune that follows may
			// leave the tree invalid.
			if (tree.isValid() && !initialPolicies.contains(PolicyTree.ANY_POLICY))
				tree.retain(depth, initialPolicies);
			// This final test runs after the narrowing, so if explicit policy is required and no
			// policy is left, the path fails at the target.
			checkExplicitPolicy(index);
		}
		CertPathUtil.removeExtensions(unresCritExts, myExtensions);
	}

	private void checkExplicitPolicy(int index) throws CertPathValidatorException {
		if (explicitPolicy == 0 && !tree.isValid())
			throw new CertPathValidatorException("The certificate policy requirements are not met",
					null, certPath, index, PKIXReason.INVALID_POLICY);
	}

	/**
	 * Adds the certificate's policies to the tree at the current depth and prunes the tree.
	 * anyPolicy in the certificate counts while inhibitAnyPolicy allows it, or always in a
	 * self-issued intermediate certificate.
	 */
	private void processPolicies(List policies, boolean critical, boolean selfIssuedIntermediate, int index)
			throws CertPathValidatorException {
		// The parents are the nodes at the previous level; for the first certificate that is the
		// root alone.
		List parents = tree.getNodes(depth - 1);
		Set anyQualifiers = null;
		for (Iterator i = policies.iterator(); i.hasNext();) {
			Object[] pair = (Object[]) i.next();
			ObjectIdentifier policy = (ObjectIdentifier) pair[0];
			Set qualifiers = (Set) pair[1];
			// With rejection on, any qualifier in a critical extension fails the path, including
			// one on anyPolicy.
			if (rejectQualifiers && critical && !qualifiers.isEmpty())
				throw new CertPathValidatorException("Policy qualifiers are rejected in a critical policies extension",
						null, certPath, index, PKIXReason.INVALID_POLICY);
			// anyPolicy is held back until the specific policies have been placed, so it only
			// fills in expected policies that no child covers yet.
			if (PolicyTree.ANY_POLICY.equals(policy.toString())) {
				anyQualifiers = qualifiers;
				continue;
			}
			boolean matched = false;
			// A child is first added under every parent whose expected set matches the policy.
			// Only when no parent matches is the policy hung under parents whose own policy is
			// anyPolicy.
			for (Iterator p = parents.iterator(); p.hasNext();) {
				PolicyNodeImpl parent = (PolicyNodeImpl) p.next();
				if (parent.match(policy)) {
					PolicyTree.addChild(parent, policy, qualifiers, critical);
					matched = true;
				}
			}
			for (Iterator p = parents.iterator(); !matched && p.hasNext();) {
				PolicyNodeImpl parent = (PolicyNodeImpl) p.next();
				if (PolicyTree.ANY_POLICY.equals(parent.getValidPolicy())) {
					PolicyTree.addChild(parent, policy, qualifiers, critical);
					matched = true;
				}
			}
		}
		// Example: a parent expects {P, Q} and the certificate lists P and anyPolicy. P already
		// got a child above, so only Q gets a new child, carrying anyPolicy's qualifiers.
		if (anyQualifiers != null && (inhibitAnyPolicy > 0 || selfIssuedIntermediate)) {
			for (Iterator p = parents.iterator(); p.hasNext();) {
				PolicyNodeImpl parent = (PolicyNodeImpl) p.next();
				List present = new ArrayList();
				for (Iterator c = parent.getChildren(); c.hasNext();)
					present.add(((PolicyNodeImpl) c.next()).getValidPolicy());
				for (Iterator e = parent.getExpectedPolicies().iterator(); e.hasNext();) {
					String expected = (String) e.next();
					if (!present.contains(expected)) {
						PolicyTree.addChild(parent, PolicyTree.toOID(expected), anyQualifiers, critical);
					}
				}
			}
		}
		// Childless nodes are removed from depth - 1 up to the root, so parents that gained no
		// child drop out, and the tree becomes invalid if the root goes.
		tree.prune(depth);
	}
}
