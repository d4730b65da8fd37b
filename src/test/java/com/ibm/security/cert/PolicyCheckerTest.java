package com.ibm.security.cert;

import static com.ibm.security.cert.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CertPolicyId;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.junit.jupiter.api.Test;

class PolicyCheckerTest {
   static final String P1 = "1.2.3.1", P2 = "1.2.3.2", ANY = "2.5.29.32.0";

   static Extension policy(String oid, boolean critical, boolean cps) throws Exception {
      ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
      PolicyInformation info = cps ? new PolicyInformation(id, new DERSequence(new PolicyQualifierInfo("http://cps.example.com/"))) : new PolicyInformation(id);
      return Extension.create(Extension.certificatePolicies, critical, new CertificatePolicies(info));
   }

   static PKIXParameters explicit(String initialPolicy) throws Exception {
      PKIXParameters params = params(ROOT);
      params.setExplicitPolicyRequired(true);
      if (initialPolicy != null) {
         params.setInitialPolicies(Collections.singleton(initialPolicy));
      }
      return params;
   }

   final X509Certificate leafP1 = leaf("CN=Leaf", policy(P1, false, false));

   PolicyCheckerTest() throws Exception {
   }

   @Test
   void buildsThePolicyTree() throws Exception {
      X509Certificate ca = intermediate(policy(P1, false, false));
      assertEquals("2.5.29.32.0 [1.2.3.1 [1.2.3.1]]", validate(params(ROOT), leafP1, ca).getPolicyTree().toString());
      assertEquals(0, rejectedAt(explicit(P2), leafP1, ca));
   }

   @Test
   void criticalPoliciesAndQualifiers() throws Exception {
      assertEquals("2.5.29.32.0 [1.2.3.1 [1.2.3.1]]", validate(params(ROOT), leafP1, intermediate(policy(P1, true, false))).getPolicyTree().toString());
      assertEquals(1, rejectedAt(params(ROOT), leafP1, intermediate(policy(P1, true, true))));
   }

   @Test
   void anyPolicyAndItsInhibition() throws Exception {
      X509Certificate ca = intermediate(policy(ANY, false, false));
      assertEquals("2.5.29.32.0 [2.5.29.32.0 [1.2.3.1]]", validate(explicit(null), leafP1, ca).getPolicyTree().toString());
      PKIXParameters params = explicit(null);
      params.setAnyPolicyInhibited(true);
      assertEquals(1, rejectedAt(params, leafP1, ca));
   }

   @Test
   void policyMappingAndItsInhibition() throws Exception {
      Extension mapping = Extension.create(Extension.policyMappings, true, new PolicyMappings(
            CertPolicyId.getInstance(new ASN1ObjectIdentifier(P1)), CertPolicyId.getInstance(new ASN1ObjectIdentifier(P2))));
      X509Certificate ca = intermediate(policy(ANY, false, false), mapping);
      X509Certificate leafP2 = leaf("CN=Leaf", policy(P2, false, false));
      assertEquals("2.5.29.32.0 [1.2.3.1 [1.2.3.2]]", validate(explicit(P1), leafP2, ca).getPolicyTree().toString());
      PKIXParameters params = explicit(P1);
      params.setPolicyMappingInhibited(true);
      assertEquals(0, rejectedAt(params, leafP2, ca));
   }

   @Test
   void requireExplicitPolicy() throws Exception {
      X509Certificate ca = intermediate(policy(P1, false, false),
            Extension.create(Extension.policyConstraints, true, new PolicyConstraints(BigInteger.ZERO, null)));
      assertEquals(0, rejectedAt(params(ROOT), leaf("CN=Leaf"), ca));
      assertNotNull(validate(params(ROOT), leafP1, ca).getPolicyTree());
   }
}
