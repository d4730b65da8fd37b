/*
 * Static helpers shared by the checkers. Extensions are looked up by their "x509.info.extensions."
 * names through OIDMap and parsed with DerValue into policy constraints, inhibit-any-policy counts
 * or a certificate policies object. Other helpers remove handled extension OIDs from a checker's
 * unresolved set, find the trust anchor that issued a certificate, and verify signatures with the
 * default provider or a named one.
 */
package com.ibm.security.cert;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.CertificatePoliciesExtension;
import com.ibm.security.x509.OIDMap;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class CertPathUtil {
   /**
    * Returns {Boolean critical, byte[] DER of the extension's value}, or {null, null} when the
    * certificate lacks the extension.
    */
   public static Object[] getExtension(String name, X509Certificate cert) throws CertPathValidatorException {
      DerValue value = getExtensionValue(name, cert);
      if (value == null) {
         return new Object[] {null, null};
      }
      return new Object[] {Boolean.valueOf(cert.getCriticalExtensionOIDs().contains(OIDMap.getOID(name).toString())), value.getEncoded()};
   }

   static DerValue getExtensionValue(String name, X509Certificate cert) throws CertPathValidatorException {
      // getExtensionValue returns the OCTET STRING wrapper, so the outer DerValue is unwrapped and
      // its contents are parsed as the extension value itself.
      byte[] value = cert.getExtensionValue(OIDMap.getOID(name).toString());
      try {
         return value == null ? null : new DerValue(new DerValue(value).getContents());
      } catch (IOException e) {
         throw new CertPathValidatorException("Bad extension " + name, e);
      }
   }

   public static Object getPolicyInformation(X509Certificate cert, Vector extensions, boolean policyQualifiersRejected)
         throws CertPathValidatorException {
      Object[] extension = getExtension("x509.info.extensions.CertificatePolicies", cert);
      try {
         // Returns null when the certificate has no policies extension.
         return extension[1] == null ? null : new CertificatePoliciesExtension((Boolean)extension[0], extension[1]);
      } catch (IOException e) {
         throw new CertPathValidatorException("Bad certificate policies extension", e);
      }
   }

   /**
    * Returns {requireExplicitPolicy, inhibitPolicyMapping}, with Integer.MAX_VALUE for a field
    * that is absent, or null when the extension is absent.
    */
   public static int[] getPolicyConstraints(X509Certificate cert) throws CertPathValidatorException {
      DerValue constraints = getExtensionValue("x509.info.extensions.PolicyConstraints", cert);
      if (constraints == null) {
         return null;
      }
      int[] result = {Integer.MAX_VALUE, Integer.MAX_VALUE};
      try {
         Iterator fields = constraints.getElements().iterator();
         while (fields.hasNext()) {
            DerValue field = (DerValue)fields.next();
            // requireExplicitPolicy [0], inhibitPolicyMapping [1]
            result[field.getTag() & 1] = field.getInteger();
         }
      } catch (IOException e) {
         throw new CertPathValidatorException("Bad policy constraints extension", e);
      }
      return result;
   }

   public static int getInhibitAnyPolicy(X509Certificate cert) throws CertPathValidatorException {
      DerValue skipCerts = getExtensionValue("x509.info.extensions.InhibitAnyPolicy", cert);
      try {
         // An absent extension gives Integer.MAX_VALUE, which sets no limit.
         return skipCerts == null ? Integer.MAX_VALUE : skipCerts.getInteger();
      } catch (IOException e) {
         throw new CertPathValidatorException("Bad inhibit any policy extension", e);
      }
   }

   /**
    * Each OID string is removed from the collection if present. Absent ones are ignored.
    */
   public static void removeExtensions(Collection unresolved, String[] oids) {
      for (int i = 0; i < oids.length; i++) {
         unresolved.remove(oids[i]);
      }
   }

   static PublicKey getPublicKey(TrustAnchor anchor) {
      // An anchor given as a certificate supplies that certificate's key. Otherwise the anchor's
      // CA key is used.
      return anchor.getTrustedCert() == null ? anchor.getCAPublicKey() : anchor.getTrustedCert().getPublicKey();
   }

   // the trust anchor named as the certificate's issuer whose key verifies it, or null
   static TrustAnchor getTrustAnchor(X509Certificate cert, Set trustAnchors, String sigProvider) {
      Iterator anchors = trustAnchors.iterator();
      while (anchors.hasNext()) {
         TrustAnchor anchor = (TrustAnchor)anchors.next();
         X509Certificate trusted = anchor.getTrustedCert();
         // The anchor's name is its certificate's subject, or the CA name when it has no
         // certificate.
         if (cert.getIssuerX500Principal().equals(trusted == null ? anchor.getCA() : trusted.getSubjectX500Principal())) {
            try {
               // A name match whose key does not verify is passed over, and the search goes on to
               // the next anchor. The first anchor that both matches and verifies is returned.
               verify(cert, getPublicKey(anchor), sigProvider);
               return anchor;
            } catch (GeneralSecurityException e) {
            }
         }
      }
      return null;
   }

   static void verify(X509Certificate cert, PublicKey key, String sigProvider) throws GeneralSecurityException {
      // With no provider named, verify uses the default provider lookup.
      if (sigProvider == null) {
         cert.verify(key);
      } else {
         cert.verify(key, sigProvider);
      }
   }
}
