/*
 * Checks each certificate of a path against the one before it. Certificates arrive from the
 * trust-anchor end down to the target, so this checker runs only in the reverse direction. The
 * first certificate must name and be signed by one of the trust anchors. Each later one must name
 * the previous certificate's subject as its issuer and verify with that certificate's key. Every
 * certificate must be valid at the given date, and each certificate other than the target must be
 * a CA that fits the path length limit and, if it has key usage, allows certificate signing. init
 * resets nothing, so previousCert, maxPathLength and the index carry over from one check call to
 * the next.
 */
package com.ibm.security.cert;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BasicChecker extends PKIXCertPathChecker {
   private CertPath certPath;
   private Set trustAnchors;
   private Date date;
   private String sigProvider;
   private TrustAnchor trustAnchor;
   private X509Certificate previousCert;
   /**
    * Starts at the path size and drops by one for each CA that is not self-issued; the CA's own
    * basic constraints value also caps it.
    */
   private int maxPathLength;
   /**
    * Counts down from size-1 to 0 as certificates arrive, so index 0 is always the target.
    */
   private int currentCertIndex;
   /**
    * Standard OIDs of basic constraints and key usage, which this checker handles and so removes
    * from the unresolved set.
    */
   static final String[] myExtensions = {"2.5.29.19", "2.5.29.15"};

   public BasicChecker(CertPath certPath, Set trustAnchors, Date date, String sigProvider) {
      this.certPath = certPath;
      this.trustAnchors = trustAnchors;
      this.date = date;
      this.sigProvider = sigProvider;
      this.maxPathLength = certPath.getCertificates().size();
      this.currentCertIndex = this.maxPathLength - 1;
   }

   public void check(Certificate cert, Collection unresolvedExts) throws CertPathValidatorException {
      X509Certificate x509 = (X509Certificate)cert;
      if (previousCert == null) {
         // RFC 3280 6.1.3 (a)(1), (a)(4): signed by a trust anchor named as the issuer
         trustAnchor = CertPathUtil.getTrustAnchor(x509, trustAnchors, sigProvider);
         if (trustAnchor == null) {
            throw new CertPathValidatorException("No trust anchor issued the certificate", null, certPath, currentCertIndex);
         }
      } else if (!x509.getIssuerX500Principal().equals(previousCert.getSubjectX500Principal())) {
         throw new CertPathValidatorException("Issuer is not the previous certificate's subject", null, certPath, currentCertIndex);
      }
      try {
         if (previousCert != null) {
            // The first certificate was already verified with the anchor's key by getTrustAnchor.
            CertPathUtil.verify(x509, previousCert.getPublicKey(), sigProvider);
         }
         // RFC 3280 6.1.3 (a)(2)
         x509.checkValidity(date);
      } catch (GeneralSecurityException e) {
         throw new CertPathValidatorException(e.getMessage(), e, certPath, currentCertIndex);
      }

      // The target, at index 0, need not be a CA.
      if (currentCertIndex > 0) {
         // RFC 3280 6.1.4 (k)
         int pathLength = x509.getBasicConstraints();
         if (pathLength < 0) {
            throw new CertPathValidatorException("Certificate is not a CA", null, certPath, currentCertIndex);
         }
         // RFC 3280 6.1.4 (l), (m)
         if (!x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal())) {
            if (maxPathLength <= 0) {
               throw new CertPathValidatorException("Path length constraint exceeded", null, certPath, currentCertIndex);
            }
            --maxPathLength;
         }
         maxPathLength = Math.min(maxPathLength, pathLength);
         // RFC 3280 6.1.4 (n)
         boolean[] keyUsage = x509.getKeyUsage();
         // Bit 5 of the Java key usage array is keyCertSign. An absent extension (null) places no
         // limit.
         if (keyUsage != null && !keyUsage[5]) {
            throw new CertPathValidatorException("Key usage lacks keyCertSign", null, certPath, currentCertIndex);
         }
      }

      CertPathUtil.removeExtensions(unresolvedExts, myExtensions);
      // previousCert supplies the issuer name and key for the next call.
      previousCert = x509;
      --currentCertIndex;
   }

   public void init(boolean forward) throws CertPathValidatorException {
      // Only the reverse direction is accepted, because the state above assumes anchor-to-target
      // order.
      if (forward) {
         throw new CertPathValidatorException("The direction of forward is not supported.", null, certPath, currentCertIndex);
      }
   }

   public boolean isForwardCheckingSupported() {
      return false;
   }

   public Set getSupportedExtensions() {
      return new HashSet(Arrays.asList(myExtensions));
   }

   /**
    * Null until the first certificate has passed check.
    */
   public TrustAnchor getTrustAnchor() {
      return trustAnchor;
   }
}
