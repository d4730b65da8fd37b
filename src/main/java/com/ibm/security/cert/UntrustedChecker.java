/*
 * Rejects any certificate whose SHA-256 fingerprint appears as a whole line in the running JDK's
 * blocked.certs file. The file is read once, when the class is first loaded. The check needs no
 * state, so it works in either direction and handles no extensions.
 */
package com.ibm.security.cert;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UntrustedChecker extends PKIXCertPathChecker {
   // SHA-256 fingerprints from the running JDK's lib/security/blocked.certs
   private static final Set blockedCerts = new HashSet();

   static {
      File file = new File(System.getProperty("java.home"), "lib/security/blocked.certs");
      try {
         // A missing or unreadable file leaves the set empty, so nothing is blocked.
         if (file.exists()) {
            // Lines are stored as read and compared whole, so an entry matches only if it is
            // exactly 64 uppercase hex digits.
            blockedCerts.addAll(Files.readAllLines(file.toPath()));
         }
      } catch (IOException e) {
      }
   }

   public void check(Certificate cert, Collection unresolvedExts) throws CertPathValidatorException {
      X509Certificate x509 = (X509Certificate)cert;
      byte[] digest;
      try {
         digest = MessageDigest.getInstance("SHA-256").digest(x509.getEncoded());
      } catch (GeneralSecurityException e) {
         throw new CertPathValidatorException(e);
      }
      // Signum 1 reads the digest as unsigned, and %064X keeps leading zeros. Example: a digest
      // starting with byte 0x00 still gives "00..." with 64 digits.
      if (blockedCerts.contains(String.format("%064X", new BigInteger(1, digest)))) {
         throw new CertPathValidatorException("Untrusted certificate: " + x509.getSubjectX500Principal());
      }
   }

   public void init(boolean forward) {
   }

   public boolean isForwardCheckingSupported() {
      return true;
   }

   public Set getSupportedExtensions() {
      return null;
   }
}
