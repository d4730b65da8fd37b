/*
 * Validates an X.509 certification path against PKIXParameters and serves as the PKIX
 * CertPathValidatorSpi. engineValidate first rejects unsupported path and parameter types. It then
 * derives the policy counters and the validation date, and builds the untrusted, basic, optional
 * revocation, policy and name checkers. It initialises these and the caller's PKIXCertPathCheckers
 * in reverse mode. It then walks from the last certificate, nearest the trust anchor, down to the
 * target at index 0, handing each certificate and one shared set of its critical extension OIDs to
 * every checker in a fixed order. Any extension left in that set aborts validation, and the result
 * is built only from the target.
 */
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

public class PKIXCertPathValidatorImpl
    extends CertPathValidatorSpi
{
    public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters params)
        throws CertPathValidatorException, InvalidAlgorithmParameterException
    {
      PKIXCertPathValidatorResult result = null;
      Set initialPolicies = null;
      
      List certificates = path.getCertificates();
      int size = certificates.size();
      UntrustedChecker untrustedChecker = null;
      BasicChecker basicChecker = null;
      CRSChecker crsChecker = null;
      PolicyChecker policyChecker = null;
      NameChecker nameChecker = null;
      List certPathCheckers = null;
      PKIXParameters pkixParams = null;
      Set trustAnchors = null;
      
      // Both spellings of the type are accepted; any other path type is rejected before the
      // parameters are examined.
      if (!path.getType().equals("X.509") && !path.getType().equals("X509")) {
          throw new InvalidAlgorithmParameterException("inappropriate certification path type specified, must be X.509 or X509");
      }

      if (!(params instanceof PKIXParameters)) {
          throw new InvalidAlgorithmParameterException("Parameter type unsupported - " + params.getClass().getName());
      }
     
      
      pkixParams = (PKIXParameters) params;
      // Copying into a new HashSet lets the anyPolicy OID be added without touching the caller's
      // parameters; an empty set means any policy is acceptable.
      initialPolicies = new HashSet(pkixParams.getInitialPolicies());
      if (initialPolicies.isEmpty()) {
    	  //just add the ANY CERTIFICATE POLICY
          initialPolicies.add(PolicyChecker.anyPolicy_OID.toString());
      }
      trustAnchors = pkixParams.getTrustAnchors();
      CertSelector targetConstraints = pkixParams.getTargetCertConstraints();
      boolean revocationEnabled =  pkixParams.isRevocationEnabled();
      // policy counters start at path length + 1 unless the respective inhibit flag is set
      int policyMapping = pkixParams.isPolicyMappingInhibited() ? 0 : size+1;
      int inhibitAnyPolicy = pkixParams.isAnyPolicyInhibited() ? 0 : size+1;
      int explicitPolicy = pkixParams.isExplicitPolicyRequired() ? 0 : size+1;
      
      Date date = pkixParams.getDate();
      // A null date means validation runs against the current time.
      if (date == null) {
          date = new Date();
      }
      List certStores = pkixParams.getCertStores();
      certPathCheckers = pkixParams.getCertPathCheckers();
      String sigProvider = pkixParams.getSigProvider();
      // the target certificate must match the selector constraints
      if (targetConstraints != null && certificates.size() > 0) {
	      // Index 0 holds the target certificate, so a mismatch is reported against position 0.
	      if(targetConstraints.match((X509Certificate)certificates.get(0)) == false) {
	          throw new CertPathValidatorException("Certain certificate select criteria don't match", null, path, 0);
	      }
      }
      
      untrustedChecker = new UntrustedChecker();
      basicChecker = new BasicChecker(path, trustAnchors, date, sigProvider);
      if (revocationEnabled) {
          crsChecker = new CRSChecker(path, certStores, true, false, trustAnchors, date, true, sigProvider);
      }
      
      policyChecker = new PolicyChecker(path, pkixParams.getPolicyQualifiersRejected(),
                                        initialPolicies, explicitPolicy,
                                        policyMapping, inhibitAnyPolicy);
      nameChecker = new NameChecker(path, sigProvider);
      // Passing false selects reverse order, matching the loop below that runs from the anchor
      // side toward the target.
      untrustedChecker.init(false);
      basicChecker.init(false);
      //only if revocation checking is enabled
      if (crsChecker != null) {
          crsChecker.init(false);
      }
      policyChecker.init(false);
      nameChecker.init(false);
      //init the user-supplied path checkers
      initCheckers(certPathCheckers);
      
      // An empty path validates against the first trust anchor, using its CA key or, failing that,
      // its trusted certificate's key, with the root of the untouched policy tree.
      if (size == 0) {
          TrustAnchor anchor = (TrustAnchor)trustAnchors.iterator().next();
          PublicKey caPublicKey = anchor.getCAPublicKey();
          if (caPublicKey == null) {
              caPublicKey = anchor.getTrustedCert().getPublicKey();
          }
          result = new PKIXCertPathValidatorResult(anchor, policyChecker.getPolicyTree().getRoot(), caPublicKey);
          
          return result;
      }
      
      //process from the certificate nearest the trust anchor down to the target
      for(int index = size-1; index >= 0; index--) {
    	  X509Certificate cert = (X509Certificate)certificates.get(index);
    	  
          // Collect the critical extensions still to be processed
          Set criticalExtensions = cert.getCriticalExtensionOIDs();
          if (criticalExtensions == null) {
              criticalExtensions = new HashSet();
          }
          
          untrustedChecker.check(cert, criticalExtensions);
          // Check if the cert is issued by the trusted CA or intermediate CA
          basicChecker.check(cert, criticalExtensions);
          if (revocationEnabled) {
              crsChecker.check(cert, criticalExtensions);
          }
          // Pass the cert through each policy nodes, to do policy checking    
          policyChecker.check(cert, criticalExtensions);
          // Check the name
          nameChecker.check(cert, criticalExtensions);
          moreChecks(cert, certPathCheckers, criticalExtensions);

          // If there are unresolved critical extensions after all checks, 
          // the CRS cannot validate the certificate.
          if (criticalExtensions.isEmpty()) {
              // Certificates above the target only need to pass; the result is built once the
              // target at index 0 has cleared every check.
              if (index == 0) {
                  // Okay, it's come all the way, and is a valid certPath
                  PublicKey publicKey = cert.getPublicKey();
                  TrustAnchor trustAnchor = basicChecker.getTrustAnchor();
                  PolicyTree policyTree = policyChecker.getPolicyTree();
                  PolicyNode rootNode = null;
                  // When the policy tree is not valid, the result carries a null valid-policy
                  // tree.
                  if (policyTree.isValid()) {
                      // Otherwise it is null
                      rootNode = policyTree.getRoot();
                  }
                  result = new PKIXCertPathValidatorResult(trustAnchor, rootNode, publicKey);
              }
          } else {
              // The leftover OIDs are joined with no separator, and the exception records the
              // index of the failing certificate.
              StringBuffer unprocessed = new StringBuffer();
              Iterator iterator = criticalExtensions.iterator();
              while (iterator.hasNext()) {
                  unprocessed.append(iterator.next());
              }

              throw new CertPathValidatorException(" The following critical extensions were not processed: " + unprocessed, null, path, index);
          }
      }
      
      // For a non-empty path the loop either throws or finishes at index 0 with its extension set
      // empty, so result is set by this point.
      return result;
    }
 
    //simply loop and init checkers
    static void initCheckers(Collection checkers)
    throws CertPathValidatorException
    {
        // Every caller-supplied checker is reset before use so that no state from an earlier
        // validation carries over; each one must support reverse order.
        Iterator iterator = checkers.iterator();
        while (iterator.hasNext()) {
            PKIXCertPathChecker checker = (PKIXCertPathChecker)iterator.next();
            checker.init(false);
        }
    }
   
    //simply call check(cert, critical extensions)
    static void moreChecks(X509Certificate cert,List checkers, Collection criticalExtensions) 
    throws CertPathValidatorException 
 	{
    	Iterator iterator = checkers.iterator();
        
        while ( iterator.hasNext() )
        {
            PKIXCertPathChecker checker = (PKIXCertPathChecker)iterator.next();
            // Caller checkers run in list order after the built-in ones, so they see only the
            // critical extensions the earlier checkers left unhandled.
            checker.check( cert, criticalExtensions );
        }
    }
    
}
