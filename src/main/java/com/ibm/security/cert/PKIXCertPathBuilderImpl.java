package com.ibm.security.cert;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AuthorityKeyIdentifierExtension;
import com.ibm.security.x509.KeyIdentifier;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * <P>This class is an implementation of java.security.CertPathBuilderSpi
 * following the PKIX standard.
 *
 * @see java.security.cert.CertPathBuilder
 * @see java.security.cert.PKIXCertPathBuilderResult
 * @see java.security.cert.CertPathValidatorResult
 *
 */
public class PKIXCertPathBuilderImpl extends CertPathBuilderSpi {
    private static final Debug debug = Debug.getInstance("certpath");

    private static final String x509String = "X.509";

    /**
     * Attempts to construct a valid certification path starting from the
     * end-entity certificate. A self-signed certificate at the end of the
     * chain is removed from the returned path.
     * <p>
     * See the {@link java.security.cert.CertPathBuilder.build}.
     * method for details.
     *
     * @param   I_params  contains certificates, certstores, max path length,
     *                    and the end-entity
     *
     */
    public CertPathBuilderResult engineBuild(CertPathParameters I_params)
        throws CertPathBuilderException,
               InvalidAlgorithmParameterException
    {
        if (debug != null) {
            System.out.println("PKIXCertPathBuilderImpl.engineBuild(" +
                               I_params + ")");
        }

        CertPathBuilderResult res = null;
        PKIXBuilderParameters params = null;
        Collection eeColl = new LinkedList();
        List certStores = new ArrayList();
        LinkedList tmpPathCerts = new LinkedList();
        int maxPathLen = 0;


        // tmp vars
        Object[] tmpObj = {null, null};

        X509CertSelector caSelector = null;
        X509Certificate cert = null;
        boolean validated = false;


        // Only PKIXBuilderParameters are accepted. Anything else is rejected before any store is
        // searched.
        if (I_params instanceof PKIXBuilderParameters) {
            params = (PKIXBuilderParameters)I_params;
        } else {
            throw new InvalidAlgorithmParameterException("Parameters are not " +
                                                         "an instance of " +
                                                         "PKIXBuilderParameters");
        }

        // get the list the CertStores
        certStores = params.getCertStores();

        maxPathLen = params.getMaxPathLength();

        // selector for the end-entity certificate
        X509CertSelector tmpSel = (X509CertSelector)(params.getTargetCertConstraints());

        // A subject is required in the target constraints before any CertStore is queried.
        if (tmpSel.getSubjectAsString() == null) {
            throw new InvalidAlgorithmParameterException("TargetSubject must be set");
        }


        // get a list of candidate end-entity certs from the available CertStores
        for (Iterator i1 = certStores.iterator(); i1.hasNext();) {
            Collection tmpCertColl = null;
            CertStore tmpCS = (CertStore)i1.next();

            try {
                // Matches from every store are merged, duplicates included. A failure in any
                // single store aborts the whole build.
                tmpCertColl = tmpCS.getCertificates(tmpSel);
            }
            catch (CertStoreException cse) {
                throw new CertPathBuilderException("Exception caught: " + cse);
            }

            if (!tmpCertColl.isEmpty()) {
                eeColl.addAll(tmpCertColl);
            }
        } // for certStores

        if (eeColl.isEmpty() ) {
            throw new CertPathBuilderException("No end-entity certificate " +
                                               "matching the selection criteria could be found.");
        }

        // search for CA certs
        caSelector = new X509CertSelector();

        // When searching for CA certs, at least the issuerDN of the subject in the
        // end-entity cert should match the subjectDN of the CA certs.
        // In addition, the AKI and SKI must match.

        // validation/path build loop
        for (Iterator eeCerts = eeColl.iterator(); eeCerts.hasNext() && validated == false;)  {

            cert = (X509Certificate)eeCerts.next();
            // The end-entity goes first, because the validator matches the target constraints
            // against element 0.
            tmpPathCerts.add(cert);

            // create a caSelector for the issuerDN of the end-entity cert
            caSelector = createCASelector(cert, caSelector);
            // One selector object is reused for every candidate. createCASelector clears the
            // subject and key identifier criteria before setting them again.
            tmpObj = buildCertPath(caSelector, certStores, tmpPathCerts, params, maxPathLen);

            // stop at the first chain that the validator accepted
            if (!(tmpObj[1] instanceof Exception)) {
                validated = true;
            } else {
                // The next end-entity candidate starts from an empty chain.
                tmpPathCerts.clear();
            }
        } // for eeCerts

        CertPath tmpCP = (CertPath)tmpObj[0];

        if (tmpObj[1] instanceof Exception ) {

            if (debug != null) {
                System.out.println("PKIXCertPathBuilderImpl.engineBuild() exception thrown");
                ((Exception)tmpObj[1]).printStackTrace();
            }

            throw new CertPathBuilderException("PKIXCertPathBuilderImpl could not build a valid CertPath.", (Exception)tmpObj[1]);

        } else {
            PKIXCertPathValidatorResult tmpPCPRes = (PKIXCertPathValidatorResult) (tmpObj[1]);

            // The path comes from slot 0, with any trailing self-signed certificate already
            // removed. The anchor, policy tree and key come from the validator result.
            res = new PKIXCertPathBuilderResult(tmpCP,
                                                tmpPCPRes.getTrustAnchor(),
                                                tmpPCPRes.getPolicyTree(),
                                                tmpPCPRes.getPublicKey());
        }

        return res;
    }

    /**
     * Based on the parameters specified for the CertPathBuilder, the
     * certificate chain is built and then passed to the certificate
     * validator for validation. Returns the two-element array:
     * <ul>
     * <li>array[0]: the CertPath object built, or null</li>
     * <li>array[1]: the validation result, the exception thrown by the
     * validator, or null</li>
     * </ul>
     *
     * @param I_selector  an X509CertSelector for selecting the CA certificate
     * @param I_certStores list of CertStores from where candidate certs are obtained
     * @param I_pathCerts list of certificates in the chain being formed
     * @param I_params the builder parameters passed to the validator
     * @param I_maxPathLen maximum path length, -1 for no limit
     *
     * @throws CertPathBuilderException
     * @throws InvalidAlgorithmParameterException
     */
    private Object[] buildCertPath(X509CertSelector I_selector,
                                   List I_certStores,
                                   LinkedList I_pathCerts,
                                   PKIXBuilderParameters I_params,
                                   int I_maxPathLen)
        throws CertPathBuilderException,
               InvalidAlgorithmParameterException
    {
        // certstore related variables
        CertStore tmpCertStore = null;
        CertPath tmpPath = null;

        // tmp collection of certs
        List candidateCerts = new ArrayList();
        Collection tmpColl = new LinkedList();

        // return args
        CertPath cp = null;
        Object[] tmpRes = {null, null};

        // tmp vars
        X509Certificate tmpCert = null;
        boolean validated = false;


        // get the list of candidates
        for (Iterator cI = I_certStores.iterator(); cI.hasNext(); ) {
            try {
                tmpCertStore = (CertStore)cI.next();
                tmpColl = tmpCertStore.getCertificates(I_selector);

                if (!tmpColl.isEmpty()) {
                    candidateCerts.addAll(tmpColl);
                }
            } catch (CertStoreException cse) {
                throw new CertPathBuilderException("Exception caught: " + cse);
            }
        } // for ee CertStores

        // the path length check is the break condition for the recursive case.
        if ( (I_pathCerts.size() <= I_maxPathLen) || (I_maxPathLen == -1) ) {

            for (Iterator candidateIter = candidateCerts.iterator(); candidateIter.hasNext() && validated == false;) {
                tmpCert = (X509Certificate)candidateIter.next();

                // A certificate already in the chain is never added again, so issuers that name
                // each other cannot make the recursion loop forever.
                if (!I_pathCerts.contains(tmpCert)) {
                    I_pathCerts.add(tmpCert);

                    // the conditions for the base case. The constructed chain is sent to the validator here
                    if ( this.isSelfSigned(tmpCert) || (I_pathCerts.size() == (I_maxPathLen+1)) ) {
                        // validate - sent to pkixcertpathvalidator
                        CertPath tmpCP = new CertPathImpl(x509String, I_pathCerts);

                        tmpRes = this.myValidator(tmpCP, I_params);

                        if (!(tmpRes[1] instanceof Exception)) {
                            validated = true;

                            // if necessary, remove the self-signed
                            if ( this.isSelfSigned((X509Certificate)(I_pathCerts.getLast())) ) {
                                // remove the self-signed from the final chain (cert chain cut-off)
                                I_pathCerts.removeLast();
                                cp = new CertPathImpl(x509String, I_pathCerts);
                                tmpRes[0] = cp;
                            }

                        } else {
                            validated = false;
                            // remove the most recent candidate cert
                            I_pathCerts.removeLast();
                        }
                    } else {
                        // build the next selector
                        I_selector = this.createCASelector(tmpCert, I_selector);

                        tmpRes = this.buildCertPath(I_selector, I_certStores, I_pathCerts, I_params, I_maxPathLen);

                        if (!(tmpRes[1] instanceof Exception)) {
                            validated = true;

                        } else {

                            // chain not validated - remove the most recent candidate cert
                            I_pathCerts.removeLast();
                        }

                    } // isSelfSigned
                } // pathCerts.contains
            } // for collection of certs at current selector
        } // if, maxPathLen ok

        // This runs when no candidate at this level gave a result. That happens when there are no
        // candidates, the length limit is exceeded, every candidate is already in the chain, or
        // every chain through a candidate failed validation.
        // The partial chain is then validated as it stands, so a path can end at a CA whose issuer
        // is only a trust anchor.
        if (!validated) {
            // try validation one more time
            tmpPath = new CertPathImpl(x509String, I_pathCerts);
            tmpRes = this.myValidator(tmpPath, I_params);

            if ( !(tmpRes[1] instanceof Exception) ) {
                // The list is never empty here when called from engineBuild, because the
                // end-entity is always its first element.
                if ( this.isSelfSigned((X509Certificate)(I_pathCerts.getLast())) ) {
                    // remove the self-signed from the final chain (cert chain cut-off)
                    I_pathCerts.removeLast();

                    cp = new CertPathImpl(x509String, I_pathCerts);
                    tmpRes[0] = cp;
                }
            }
        }

        return tmpRes;
    }


    /**
     * Checks an end-entity or CA certificate to see if it is self-signed.
     *
     * @param I_cert an end-entity or CA certificate
     *
     * @return true if the certificate is self-signed, false otherwise
     */
    private boolean isSelfSigned(X509Certificate I_cert) {

        // a certificate is treated as self-signed when its issuerDN equals its subjectDN
        if ( I_cert.getIssuerDN().equals(I_cert.getSubjectDN()) ) {
            // Only the names are compared. No signature or key check is made, so any certificate
            // with equal issuer and subject names ends the search.
            return
                true;
        } else {
            return false;
        }
    }

    /**
     * Creates a selector for CA certs to be used for intermediate CA cert selection.
     *
     * @param I_cert the issuer is used to create the CA selector (the AKI is
     * extracted from the extensions and used as SKI)
     * @param I_X509Selector x509 cert selector
     *
     * @return the updated selector
     */
    private X509CertSelector createCASelector(X509Certificate I_cert, X509CertSelector I_X509Selector) {

        try {
            // reset
            I_X509Selector.setSubject("");
            // The selector is reused across certificates. Clearing the key identifier keeps a
            // certificate without an AKI from inheriting the previous certificate's identifier.
            I_X509Selector.setSubjectKeyIdentifier((byte[])null);

            // set subject to the next intermediate cert
            I_X509Selector.setSubject( ((I_cert.getIssuerDN()).getName()) );

            // Slot 0 holds the criticality and slot 1 the extension value. If this throws, the SKI
            // stays cleared and the selector matches on subject alone.
            Object[] commonInfo = CertPathUtil.getExtension("x509.info.extensions.AuthorityKeyIdentifier", I_cert);

            AuthorityKeyIdentifierExtension aki = new AuthorityKeyIdentifierExtension( (Boolean)(commonInfo[0]), commonInfo[1]);
            KeyIdentifier ki = (KeyIdentifier)(aki.get(AuthorityKeyIdentifierExtension.KEY_ID));

            // X509CertSelector expects the subject key identifier as a DER OCTET STRING, so the
            // raw key identifier is wrapped in one.
            DerValue ski = new DerValue(DerValue.tag_OctetString, (ki.getIdentifier()));
            // All criteria not set in the X509CertSelector are ignored.
            I_X509Selector.setSubjectKeyIdentifier( ski.toByteArray() );

        }
        catch (IOException ioe) {
            // ignore the error here, just proceed with what we have
        }
        catch (CertPathValidatorException cpve) {
            // ignore cpve, just proceed as if AKI was not there
        }

        if (debug != null) {
            System.out.println("PKIXCertPathBuilderImpl.createCASelector() ");
            System.out.println(I_X509Selector.toString());
        }

        return I_X509Selector;
    }


    /**
     * Checks a candidate chain by invoking the certificate validator.
     *
     * @param I_cp CertPath object created during certification path construction
     * @param I_pkixparams the parameters used for validation
     *
     * @return array of size two. The first element is the original Certpath.
     * The second element is the validation result or the exception thrown
     * by the validator.
     *
     * @throws CertPathBuilderException
     * @throws InvalidAlgorithmParameterException
     */
    private Object[] myValidator(CertPath I_cp, PKIXBuilderParameters I_pkixparams)
        throws CertPathBuilderException,
               InvalidAlgorithmParameterException
    {
        // A new validator is made for each attempt, so no state carries over between candidate
        // chains.
        PKIXCertPathValidatorImpl cpv = new PKIXCertPathValidatorImpl();
        Object[] tmpRes  = {null, null};

        PKIXCertPathValidatorResult res = null;
        try {
            // Only these two checked exceptions are captured. A runtime exception from the
            // validator propagates to the builder's caller.
            res = (PKIXCertPathValidatorResult) cpv.engineValidate(I_cp, I_pkixparams);
        }
        catch (CertPathValidatorException cpve) {
            if (debug != null) {
                System.out.println("PKIXCertPathBuilderImpl.myValidator() validation failed");
                cpve.printStackTrace();
            }

            tmpRes[1] = cpve;

        }
        catch (InvalidAlgorithmParameterException iape) {
            if (debug != null) {
                System.out.println("PKIXCertPathBuilderImpl.myValidator() invalid parameter");
                iape.printStackTrace();
            }

            tmpRes[1] = iape;
        }

        // Slot 0 is set only on success, so a failed chain returns a null path with the exception
        // in slot 1.
        if (res != null) {
            tmpRes[0] = I_cp;
            tmpRes[1] = res;
        }

        return tmpRes;
    }
}
