/*
 * Expects the validator to refuse a certificate loaded from a bundled PEM resource, with a message
 * naming that certificate's subject, even when ROOT is the anchor. An ordinary chain under ROOT
 * must still validate.
 */
package com.ibm.security.cert;

import static com.ibm.security.cert.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import org.junit.jupiter.api.Test;

class UntrustedCheckerTest {
   @Test
   void refusesABlockedCertificateFirst() throws Exception {
      Certificate blocked = CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/blocked-cert.pem"));
      // The path holds only the blocked certificate.
      CertPathValidatorException e = assertThrows(CertPathValidatorException.class, () -> validate(params(ROOT), blocked));
      // The message is passed as the failure text, so a mismatch shows what was actually reported.
      assertTrue(e.getMessage().contains("CN=DigiNotar Services 1024 CA"), e.getMessage());
      assertNotNull(validate(params(ROOT), leaf("CN=Leaf"), intermediate()));
   }
}
