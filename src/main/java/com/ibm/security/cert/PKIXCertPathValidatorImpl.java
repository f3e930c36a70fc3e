package com.ibm.security.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertSelector;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is an implementation of java.security.cert.CertPathValidatorSpi.
 * It follows the PKIX certification path validation algorithm.
 *
 * @see java.security.cert.CertPathValidatorSpi
 *
 */

public class PKIXCertPathValidatorImpl extends CertPathValidatorSpi {

    /**
     * @see java.security.cert.CertPathValidatorSpi#engineValidate(CertPath, CertPathParameters)
     */
    public CertPathValidatorResult engineValidate(CertPath I_cp, CertPathParameters I_params)
        throws CertPathValidatorException,
               InvalidAlgorithmParameterException
    {
        PKIXCertPathValidatorResult vr = null;
        PKIXParameters pr              = null;
        Set trustAnchors               = null;
        List list                      = I_cp.getCertificates();
        int listSize                   = list.size();
        Iterator i                     = null;
        int policyMappingPath          = 0;
        int anyPolicyPath              = 0;
        int explicitPolicyPath         = 0;
        PolicyChecker policyChecker    = null;
        List checkers                  = null;

        // 1st step - Initialization

        // Check if the cert path type is specified for the CertPath specified
        if (!(I_cp.getType().equals("X.509") || I_cp.getType().equals("X509"))) {
            throw new InvalidAlgorithmParameterException("inappropriate certification path type specified, must be X.509 or X509");
        }

        // 1. Check for the necessary parameters for PKIX validation
        // these parameters are passed as a PKIXParameters type object
        if (I_params instanceof PKIXParameters) {
            // 1.a Retrieve the required objects to perform validation
            pr = (PKIXParameters)I_params;
        } else {
            throw new InvalidAlgorithmParameterException("Parameter type unsupported - " + I_params.getClass().getName());
        }

        // get the user-specified set of initial policies; use the special policy "any policy" if none is given
        Set userInitialPolicySet = new HashSet(pr.getInitialPolicies());
        if (userInitialPolicySet.isEmpty()) {
            userInitialPolicySet.add(PolicyTree.ANY_POLICY);
        }

        trustAnchors = pr.getTrustAnchors();
        CertSelector targetConstraints = pr.getTargetCertConstraints();
        boolean revocationEnabled = pr.isRevocationEnabled();

        // Each counter is 0 when the restriction applies from the start, otherwise path length +
        // 1. For a 3-certificate path that is 4, which the path alone cannot count down to 0.
        if (pr.isPolicyMappingInhibited()) {
            policyMappingPath = 0;
        } else {
            policyMappingPath = listSize + 1;
        }

        if (pr.isAnyPolicyInhibited()) {
            anyPolicyPath = 0;
        } else {
            anyPolicyPath = listSize + 1;
        }
        if (pr.isExplicitPolicyRequired()) {
            explicitPolicyPath = 0;
        } else {
             explicitPolicyPath = listSize + 1;
        }

        Date testDate = pr.getDate();
        if (testDate == null) {
            testDate = new Date();
        }

        // certstores
         List certStores = pr.getCertStores();

        // certpathchecker
        checkers = pr.getCertPathCheckers();

        String sigProvider = pr.getSigProvider();

        // 1.c Check for target certificate constraints
        if ((targetConstraints != null) &&
            !targetConstraints.match((X509Certificate)list.get(0)))
          throw new CertPathValidatorException(
                        "Certain certificate select criteria don't match",null,
                          I_cp,0);

        // 1.d Create the various certificate path checkers
        // basic checker
        BasicChecker basicChecker = new BasicChecker(I_cp, trustAnchors, testDate, sigProvider);

        // revocation checker
        CRSChecker crsChecker = null;
        // crsChecker stays null unless revocation is enabled, so every use of it is guarded by
        // this flag.
        if (revocationEnabled) {
            crsChecker = new CRSChecker(
                I_cp,
                certStores,
                true,
                false,
                trustAnchors,
                testDate,
                true,
                sigProvider);
        }

        // policy checker
        policyChecker = new PolicyChecker(
            I_cp,
            pr.getPolicyQualifiersRejected(),
            userInitialPolicySet,
            explicitPolicyPath,
            policyMappingPath,
            anyPolicyPath);


        NameChecker nameChecker = new NameChecker(I_cp, sigProvider);

        // 1.e Initialize the state of the various checkers created above
        basicChecker.init(false);
        if (revocationEnabled) {
            crsChecker.init(false);
        }
        policyChecker.init(false);
        nameChecker.init(false);

        // initCheckers is a method that "Initializes" the PKIXCertPathChecker
        // objects specified by the <code>List</code> checkers
        initCheckers(checkers);

        // each checker removes the critical extensions it has processed

        Set extSet;                         // temp object
        X509Certificate tmpCert = null;      // temp object

        // check the certificates, starting from the one closest to the trust anchor

        for (int index = listSize-1; index >= 0; index--) {
            tmpCert = (X509Certificate)list.get(index);
            extSet = tmpCert.getCriticalExtensionOIDs();

            // A certificate with no extensions yields null. An empty mutable set lets every
            // checker remove the OIDs it handles.
            if (extSet == null) {
                extSet = new HashSet();
            }

            // perform basic checks manually for various critical extensions
            basicChecker.check(tmpCert, extSet);


            if (revocationEnabled) {
                crsChecker.check(tmpCert, extSet);
            }

            policyChecker.check(tmpCert, extSet);

            nameChecker.check(tmpCert, extSet);

            moreChecks(tmpCert, checkers, extSet);

            // Any critical extension still left after all checkers makes the path fail, reported
            // at this certificate's index.
            if (extSet.isEmpty()) {
                // The result is built only at index 0, the end-entity, using its public key.
                if (index == 0) {
                    PublicKey key = tmpCert.getPublicKey();
                    TrustAnchor tAnchor = basicChecker.getTrustAnchor();
                    PolicyTree pTree = policyChecker.getPolicyTree();
                    //use no policy tree root if the tree is invalid
                    PolicyNode rootNode = null;
                    // PKIXCertPathValidatorResult allows a null policy tree, which is used when
                    // the tree is no longer valid.
                    if (pTree.isValid())
                        rootNode = pTree.getRoot();
                    vr = new PKIXCertPathValidatorResult(
                                    tAnchor,
                                    rootNode,
                                    key);
                }
            } else {
                //throw exception
                StringBuffer sb = new StringBuffer();
                i = extSet.iterator();
                while (i.hasNext()) {
                    // OIDs are appended without a separator.
                    sb.append((String) i.next());
                }
                throw new CertPathValidatorException(
                                " The following critical extensions were not processed: " +
                                  sb,null,I_cp,index);
            }

        }
        return vr;
    }

    /**
     * A method that "Initializes" the PKIXCertPathChecker objects specified by
     * the <code>List</code> <code>checkers</code>.
     * <p>
     * @param checkers List of checkers that needs to be initialized.
     * @exception CertPathValidatorException if <code>init()</code>
     *            of a checker fails.
     */

    static void initCheckers (Collection checkers)
        throws CertPathValidatorException
    {
        // User checkers are also put in reverse order. A checker that does not support that order
        // throws from init and stops validation.
        Iterator i = checkers.iterator();
        while (i.hasNext()) {
            PKIXCertPathChecker checker = (PKIXCertPathChecker)i.next();
            checker.init(false);
        }
    }

    /**
     * A method that invokes the check method of each <code>PKIXCertPathChecker</code>
     * in the List <code>checkers</code>.
     * <p>
     * @param x509Cert the <code>X509Certificate</code> to be checked
     * @param checkers List of checkers that need to be processed on the Certificate.
     * @param unresCriticalExts the unresolvedCriticalExtensions for the cert.
     * @exception CertPathValidatorException if a check fails.
     */

    static void moreChecks (X509Certificate x509Cert, List checkers, Collection unresCriticalExts)
        throws CertPathValidatorException
    {
        PKIXCertPathChecker checker = null;
        Iterator i = checkers.iterator();
        // Checkers run in list order, and the first failure aborts validation of the whole path.
        while (i.hasNext()) {
            checker = (PKIXCertPathChecker)i.next();
            checker.check(x509Cert, unresCriticalExts);
        }
    }

}
