/*
 * Runs the provider's PKIX validator over chains built by the Pki helpers. A good two-certificate
 * chain must yield ROOT as the anchor and the leaf's public key. Each broken link must be reported
 * at the index of the certificate at fault: index 0 is the target, and higher indexes move toward
 * the anchor. Further cases cover target constraints, an unknown critical extension, a user
 * checker, a wrong parameter type and an empty path.
 */
package com.ibm.security.cert;

import static com.ibm.security.cert.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.jupiter.api.Test;

class BasicCheckerTest {
   /**
    * Each test instance gets a fresh intermediate and leaf with new serials; the leaf is signed
    * with CA_KEYS, so it chains to ca, which chains to ROOT.
    */
   final X509Certificate ca = intermediate(), leaf = leaf("CN=Leaf");
   /**
    * An unrelated key pair, used to sign or key certificates so that they do not match the issuer
    * expected in the chain.
    */
   final KeyPair other = keys();

   @Test
   void validatesAChainThroughTheRegisteredProvider() throws Exception {
      // Registering the provider lets getInstance find it by name; the Pki helpers pass the
      // provider object directly instead.
      Security.addProvider(new IBMCertPath());
      CertPathValidator validator = CertPathValidator.getInstance("PKIX", "IBMCertPath");
      PKIXParameters params = params(ROOT);
      PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)validator.validate(
            CertificateFactory.getInstance("X.509").generateCertPath(java.util.Arrays.asList(leaf, ca)), params);
      assertSame(ROOT, result.getTrustAnchor().getTrustedCert());
      assertEquals(LEAF_KEYS.getPublic(), result.getPublicKey());
      // ROOT is appended as the last path element, and the result must still be the leaf's key.
      assertEquals(LEAF_KEYS.getPublic(), validate(params, leaf, ca, ROOT).getPublicKey());
   }

   @Test
   void rejectsAtTheCertificateAtFault() throws Exception {
      // The leaf is signed with other's key instead of CA_KEYS, so its signature fails at index 0.
      assertEquals(0, rejectedAt(params(ROOT), cert("CN=Leaf", "CN=CA", LEAF_KEYS.getPublic(), other.getPrivate(), 10), ca));
      // The anchor carries other's key, while ca was signed with ROOT_KEYS, so ca at index 1
      // fails.
      assertEquals(1, rejectedAt(params(cert("CN=Root", "CN=Root", other.getPublic(), other.getPrivate(), 10, ca(-1))), leaf, ca));
      // With days = -1, notAfter is NOW - DAY, the same instant as notBefore, so the leaf is
      // already expired.
      assertEquals(0, rejectedAt(params(ROOT), cert("CN=Leaf", "CN=CA", LEAF_KEYS.getPublic(), CA_KEYS.getPrivate(), -1), ca));
      X509Certificate issuedByLeaf = cert("CN=Leaf2", "CN=Leaf", other.getPublic(), LEAF_KEYS.getPrivate(), 10);
      // The leaf has no basicConstraints but issues Leaf2, so the failure is expected where the
      // leaf sits, at index 1.
      assertEquals(1, rejectedAt(params(ROOT), issuedByLeaf, leaf, ca));
      X509Certificate lastCA = cert("CN=CA", "CN=Root", CA_KEYS.getPublic(), ROOT_KEYS.getPrivate(), 10, ca(0));
      X509Certificate beyond = cert("CN=CA2", "CN=CA", other.getPublic(), CA_KEYS.getPrivate(), 10, ca(-1));
      // lastCA has pathLen 0, so beyond, a second CA below it, breaks the limit at index 1; the
      // leaf is signed with other's private key, matching beyond's key, so the path-length check
      // is the only fault.
      assertEquals(1, rejectedAt(params(ROOT), cert("CN=Leaf", "CN=CA2", LEAF_KEYS.getPublic(), other.getPrivate(), 10), beyond, lastCA));
   }

   @Test
   void validatorBranches() throws Exception {
      PKIXParameters params = params(ROOT);
      X509CertSelector selector = new X509CertSelector();
      selector.setSubject("CN=Other");
      params.setTargetCertConstraints(selector);
      // The target must have subject CN=Other, but the leaf is CN=Leaf.
      assertEquals(0, rejectedAt(params, leaf, ca));

      // A critical extension with an OID that no checker claims, carried by the leaf at index 0.
      Extension unknown = Extension.create(new ASN1ObjectIdentifier("1.2.3.4"), true, DERNull.INSTANCE);
      assertEquals(0, rejectedAt(params(ROOT), leaf("CN=Leaf", unknown), ca));

      // Collects certificates in the order the validator hands them to the checker.
      final List seen = new ArrayList();
      params = params(ROOT);
      params.addCertPathChecker(new PKIXCertPathChecker() {
         public void init(boolean forward) {
         }

         public boolean isForwardCheckingSupported() {
            // Without forward checking, the checker sees the path from the anchor side toward the
            // target, hence the expected order ca, leaf.
            return false;
         }

         public Set getSupportedExtensions() {
            return null;
         }

         public void check(Certificate cert, Collection unresolvedExts) {
            seen.add(cert);
         }
      });
      validate(params, leaf, ca);
      assertEquals(java.util.Arrays.asList(ca, leaf), seen);

      // The lambda implements CertPathParameters by returning null from clone and is not a
      // PKIXParameters, so validation must refuse it.
      assertThrows(InvalidAlgorithmParameterException.class, () -> CertPathValidator.getInstance("PKIX", new IBMCertPath())
            .validate(CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(leaf)), () -> null));
      // An empty path still reports the anchor it was checked against.
      assertSame(ROOT, validate(params(ROOT)).getTrustAnchor().getTrustedCert());
   }
}
