/*
 * Tests CRL revocation checking. Passing CRLs to params enables revocation and places them in a
 * collection store, with ROOT's CRL covering ca and the CA's CRL covering the leaf. Empty CRLs let
 * the path validate. A listed serial, a CRL with a bad signature, or revocation without any CRL
 * must fail at the matching index.
 */
package com.ibm.security.cert;

import static com.ibm.security.cert.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import org.junit.jupiter.api.Test;

class CRSCheckerTest {
   final X509Certificate ca = intermediate(), leaf = leaf("CN=Leaf");

   @Test
   void validatesWhenTheCRLsListNothing() throws Exception {
      X509CRL rootCRL = crl("CN=Root", ROOT_KEYS.getPrivate());
      assertNotNull(validate(params(ROOT, rootCRL, crl("CN=CA", CA_KEYS.getPrivate())), leaf, ca));
   }

   @Test
   void rejectsRevokedAndUndetermined() throws Exception {
      X509CRL rootCRL = crl("CN=Root", ROOT_KEYS.getPrivate());
      CertPathValidatorException revoked = assertThrows(CertPathValidatorException.class,
            () -> validate(params(ROOT, rootCRL, crl("CN=CA", CA_KEYS.getPrivate(), leaf)), leaf, ca));
      assertEquals(0, revoked.getIndex());
      // The message must contain the revoked serial followed by " was revoked".
      assertTrue(revoked.getMessage().contains(leaf.getSerialNumber() + " was revoked"));
      // The CRL names CN=CA but is signed by a fresh key, so it cannot vouch for the leaf.
      assertEquals(0, rejectedAt(params(ROOT, rootCRL, crl("CN=CA", keys().getPrivate())), leaf, ca));
      PKIXParameters noCRLs = params(ROOT);
      noCRLs.setRevocationEnabled(true);
      // params turns revocation off when given no CRLs; re-enabling it with none available must
      // fail at ca, index 1.
      assertEquals(1, rejectedAt(noCRLs, leaf, ca));
   }
}
