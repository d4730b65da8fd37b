/*
 * Checks the revocation status of each certificate in reverse order, from the anchor side down to
 * the target, against CRLs found in the given cert stores. For the first certificate the issuer
 * key is the key of the trust anchor that issued it. For each later one it is the previous
 * certificate's key. A CRL is used only if it names the certificate's issuer, is current at the
 * validation date and verifies with that key. A listed serial fails validation. When
 * rejectUndetermined is set, a certificate for which no usable CRL was found also fails.
 */
package com.ibm.security.cert;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CRSChecker extends PKIXCertPathChecker {
   private CertPath certPath;
   private List certStores;
   private boolean useCRLs;
   private Set trustAnchors;
   private Date date;
   private boolean rejectUndetermined;
   private String sigProvider;
   /**
    * The previous certificate, which supplies the issuer key for the next certificate.
    */
   private X509Certificate previousCert;
   /**
    * Counts down from the last index, so error indexes match BasicChecker's.
    */
   private int currentCertIndex;

   public CRSChecker(CertPath certPath, List certStores, boolean useCRLs, boolean useOCSP, Set trustAnchors,
                     Date date, boolean rejectUndetermined, String sigProvider) {
      this.certPath = certPath;
      this.certStores = certStores;
      this.useCRLs = useCRLs;
      this.trustAnchors = trustAnchors;
      this.date = date;
      this.rejectUndetermined = rejectUndetermined;
      this.sigProvider = sigProvider;
      this.currentCertIndex = certPath.getCertificates().size() - 1;
   }

   public void check(Certificate cert, Collection unresolvedExts) throws CertPathValidatorException {
      X509Certificate x509 = (X509Certificate)cert;
      // The first certificate's issuer key comes from the same anchor lookup BasicChecker uses,
      // which picks the anchor whose name and key match.
      PublicKey issuerKey = previousCert == null
            ? CertPathUtil.getPublicKey(CertPathUtil.getTrustAnchor(x509, trustAnchors, sigProvider))
            : previousCert.getPublicKey();
      // Set only after a CRL from this issuer verifies and does not list the certificate.
      boolean determined = false;
      if (useCRLs) {
         // RFC 3280 6.1.3 (a)(3): current CRLs of the issuer, signed with its key
         X509CRLSelector selector = new X509CRLSelector();
         selector.addIssuer(x509.getIssuerX500Principal());
         // X509CRLSelector keeps only CRLs whose thisUpdate is not after the date and whose
         // nextUpdate is not before it.
         selector.setDateAndTime(date);
         try {
            // Every CRL in every store is examined. The loop does not stop at the first good CRL,
            // so a revocation in any verified CRL is found.
            for (int i = 0; i < certStores.size(); i++) {
               Iterator crls = ((CertStore)certStores.get(i)).getCRLs(selector).iterator();
               while (crls.hasNext()) {
                  X509CRL crl = (X509CRL)crls.next();
                  try {
                     if (sigProvider == null) {
                        crl.verify(issuerKey);
                     } else {
                        crl.verify(issuerKey, sigProvider);
                     }
                  } catch (GeneralSecurityException e) {
                     // A CRL that fails verification is skipped rather than treated as an error.
                     // It does not count towards determined.
                     continue;
                  }
                  X509CRLEntry entry = crl.getRevokedCertificate(x509);
                  if (entry != null) {
                     throw new CertPathValidatorException("Certificate " + x509.getSerialNumber() + " was revoked on "
                           + entry.getRevocationDate(), null, certPath, currentCertIndex);
                  }
                  // Reached only for a CRL that verified and does not list the certificate.
                  determined = true;
               }
            }
         } catch (CertStoreException e) {
            // A store failure fails validation instead of being skipped like a bad CRL.
            throw new CertPathValidatorException(e.getMessage(), e, certPath, currentCertIndex);
         }
      }
      // With useCRLs false, determined stays false, so rejectUndetermined then rejects every
      // certificate.
      if (!determined && rejectUndetermined) {
         throw new CertPathValidatorException("The revocation status of certificate " + x509.getSerialNumber()
               + " cannot be determined", null, certPath, currentCertIndex);
      }
      previousCert = x509;
      --currentCertIndex;
   }

   public void init(boolean forward) throws CertPathValidatorException {
      if (forward) {
         throw new CertPathValidatorException("The direction of forward is not supported.", null, certPath, currentCertIndex);
      }
   }

   public boolean isForwardCheckingSupported() {
      return false;
   }

   public Set getSupportedExtensions() {
      // This checker handles no extensions, so null is returned.
      return null;
   }
}
