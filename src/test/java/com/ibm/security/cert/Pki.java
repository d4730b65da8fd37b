/*
 * Builds a small PKI for the tests with 256-bit EC keys, and certificates and CRLs signed with
 * SHA256withECDSA through Bouncy Castle. ROOT is a self-signed anchor, intermediate is signed with
 * ROOT_KEYS, and leaves are signed with CA_KEYS and carry LEAF_KEYS. All validity windows start
 * one day before NOW, which is fixed when the class loads, so certificates made at different times
 * in a run share one time base. Tests build PKIXParameters with params and then call validate, or
 * rejectedAt to get the index of the certificate that failed.
 */
package com.ibm.security.cert;

import static org.junit.jupiter.api.Assertions.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

// Test certificates: a root (the anchor), an intermediate CA "CN=CA" and leaves it issues.
final class Pki {
   /**
    * Milliseconds per day: 24 * 60 * 60 * 1000.
    */
   static final long DAY = 86400000L;
   static final Date NOW = new Date();
   static final KeyPair ROOT_KEYS = keys(), CA_KEYS = keys(), LEAF_KEYS = keys();
   static final X509Certificate ROOT = cert("CN=Root", "CN=Root", ROOT_KEYS.getPublic(), ROOT_KEYS.getPrivate(), 10, ca(-1));
   /**
    * A shared counter that gives each certificate built in a run its own serial, which CRL entries
    * then refer to.
    */
   private static long serial = 1;

   static KeyPair keys() {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
         generator.initialize(256);
         return generator.generateKeyPair();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   static X509Certificate cert(String subject, String issuer, PublicKey key, PrivateKey signer, int days, Extension... extensions) {
      try {
         // days * DAY widens to long; days = 10 gives notAfter NOW + 10 days, and days = -1 gives
         // notAfter equal to notBefore, one day ago.
         X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
               new Date(NOW.getTime() - DAY), new Date(NOW.getTime() + days * DAY), new X500Name(subject), key);
         for (Extension extension : extensions) {
            builder.addExtension(extension);
         }
         return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   static Extension ca(int pathLength) {
      try {
         // A negative length yields a CA with no path limit; ca(0) yields a CA that allows no
         // further non-self-issued CA below it.
         return Extension.create(Extension.basicConstraints, true, pathLength < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLength));
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   static X509Certificate intermediate(Extension... extensions) {
      // Copies the caller's extensions in order into an array one slot longer, then fills the last
      // slot with the unlimited CA constraint.
      Extension[] all = Arrays.copyOf(extensions, extensions.length + 1);
      all[extensions.length] = ca(-1);
      return cert("CN=CA", "CN=Root", CA_KEYS.getPublic(), ROOT_KEYS.getPrivate(), 10, all);
   }

   static X509Certificate leaf(String subject, Extension... extensions) {
      return cert(subject, "CN=CA", LEAF_KEYS.getPublic(), CA_KEYS.getPrivate(), 10, extensions);
   }

   static X509CRL crl(String issuer, PrivateKey signer, X509Certificate... revoked) throws Exception {
      // thisUpdate is one day ago and nextUpdate one day ahead, so the CRL is current at NOW.
      X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer), new Date(NOW.getTime() - DAY));
      builder.setNextUpdate(new Date(NOW.getTime() + DAY));
      for (X509Certificate cert : revoked) {
         // Each revoked certificate is listed by serial, revoked one day ago, with reason code 1
         // (keyCompromise).
         builder.addCRLEntry(cert.getSerialNumber(), new Date(NOW.getTime() - DAY), 1);
      }
      return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
   }

   static PKIXParameters params(X509Certificate anchor, CRL... crls) throws Exception {
      // The anchor carries no name constraints.
      PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
      // Revocation is on only when CRLs are given; tests that need it without CRLs switch it back
      // on.
      params.setRevocationEnabled(crls.length > 0);
      // The store is always added, even when empty.
      params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(crls))));
      return params;
   }

   static PKIXCertPathValidatorResult validate(PKIXParameters params, Certificate... path) throws Exception {
      return (PKIXCertPathValidatorResult)CertPathValidator.getInstance("PKIX", new IBMCertPath())
            .validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(path)), params);
   }

   static int rejectedAt(PKIXParameters params, Certificate... path) throws Exception {
      try {
         validate(params, path);
      } catch (CertPathValidatorException e) {
         return e.getIndex();
      }
      // fail always throws; its generic return type lets it stand in for the int result.
      return fail("the path was accepted");
   }
}
