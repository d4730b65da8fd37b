/*
 * Tests certificate policy processing. Helpers build certificatePolicies, policyMappings and
 * policyConstraints extensions, and the tests either compare the string form of the returned
 * policy tree or the index of rejection. That string shows each node's policy followed by its
 * children in brackets, one level per certificate, rooted at anyPolicy. explicit() requires an
 * explicit policy and can restrict the initial policy set to one OID.
 */
package com.ibm.security.cert;

import static com.ibm.security.cert.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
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
   /**
    * ANY is the anyPolicy OID; P1 to P4 are arbitrary test policies.
    */
   static final String P1 = "1.2.3.1", P2 = "1.2.3.2", P3 = "1.2.3.3", P4 = "1.2.3.4", ANY = "2.5.29.32.0";

   static Extension policy(String oid, boolean critical, boolean cps) throws Exception {
      ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
      // With cps, a CPS URI qualifier is attached to the policy.
      PolicyInformation info = cps ? new PolicyInformation(id, new DERSequence(new PolicyQualifierInfo("http://cps.example.com/"))) : new PolicyInformation(id);
      return Extension.create(Extension.certificatePolicies, critical, new CertificatePolicies(info));
   }

   static Extension mappings(String... pairs) throws Exception {
      // Pairs are read as issuer-domain then subject-domain policy; mappings(P1, P2, P1, P3) maps
      // P1 to P2 and P1 to P3, and an odd trailing element is dropped by the halving.
      CertPolicyId[] issuer = new CertPolicyId[pairs.length / 2], subject = new CertPolicyId[pairs.length / 2];
      for (int i = 0; i < issuer.length; i++) {
         issuer[i] = CertPolicyId.getInstance(new ASN1ObjectIdentifier(pairs[2 * i]));
         subject[i] = CertPolicyId.getInstance(new ASN1ObjectIdentifier(pairs[2 * i + 1]));
      }
      return Extension.create(Extension.policyMappings, true, new PolicyMappings(issuer, subject));
   }

   static X509Certificate selfIssued(KeyPair keys, Extension... extensions) {
      // Issuer and subject are both CN=CA and it is signed with CA_KEYS, so it verifies under
      // intermediate; passing CA_KEYS also lets certificates below it verify.
      return cert("CN=CA", "CN=CA", keys.getPublic(), CA_KEYS.getPrivate(), 10, extensions);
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
      // anyPolicy at the root, P1 at ca's depth, then P1 at the leaf's depth.
      assertEquals("2.5.29.32.0 [1.2.3.1 [1.2.3.1]]", validate(params(ROOT), leafP1, ca).getPolicyTree().toString());
      // Only P2 is acceptable and no certificate asserts it, so an explicit policy cannot be met
      // at the leaf.
      assertEquals(0, rejectedAt(explicit(P2), leafP1, ca));
   }

   @Test
   void criticalPoliciesAndQualifiers() throws Exception {
      assertEquals("2.5.29.32.0 [1.2.3.1 [1.2.3.1]]", validate(params(ROOT), leafP1, intermediate(policy(P1, true, false))).getPolicyTree().toString());
      // A critical policy without qualifiers passes, but the same policy with a CPS qualifier is
      // expected to fail at ca, index 1.
      assertEquals(1, rejectedAt(params(ROOT), leafP1, intermediate(policy(P1, true, true))));
   }

   @Test
   void anyPolicyAndItsInhibition() throws Exception {
      X509Certificate ca = intermediate(policy(ANY, false, false));
      // ca asserts anyPolicy, so the leaf's P1 hangs under an anyPolicy node.
      assertEquals("2.5.29.32.0 [2.5.29.32.0 [1.2.3.1]]", validate(explicit(null), leafP1, ca).getPolicyTree().toString());
      PKIXParameters params = explicit(null);
      params.setAnyPolicyInhibited(true);
      // With anyPolicy inhibited from the start, ca's anyPolicy yields no node, and the rejection
      // comes at ca.
      assertEquals(1, rejectedAt(params, leafP1, ca));
   }

   @Test
   void policyMappingAndItsInhibition() throws Exception {
      X509Certificate ca = intermediate(policy(ANY, false, false), mappings(P1, P2, P1, P3));
      X509Certificate leafP2 = leaf("CN=Leaf", policy(P2, false, false));
      // Initial policy P1 is mapped by ca to P2 and P3; only the P2 branch matches the leaf, so
      // the P3 branch is pruned.
      assertEquals("2.5.29.32.0 [1.2.3.1 [1.2.3.2]]", validate(explicit(P1), leafP2, ca).getPolicyTree().toString());
      PKIXParameters params = explicit(P1);
      params.setPolicyMappingInhibited(true);
      // With mapping inhibited, the mapped P1 node is dropped, and the leaf's P2 matches nothing.
      assertEquals(0, rejectedAt(params, leafP2, ca));
      // ca maps policies but asserts none, so the tree is null; no explicit policy is required, so
      // the path still validates.
      assertNull(validate(params(ROOT), leafP1, intermediate(mappings(P1, P2))).getPolicyTree());
      // mapping inhibited by the CA's policy constraints: the self-issued CA's mapping prunes both P3 nodes
      X509Certificate mappingCA = intermediate(policy(ANY, false, false), mappings(P1, P3, P2, P3),
            Extension.create(Extension.policyConstraints, true, new PolicyConstraints(null, BigInteger.ZERO)));
      X509Certificate selfIssuedCA = selfIssued(CA_KEYS, ca(-1), policy(P3, false, false), mappings(P3, P4));
      // Path order is leaf, selfIssuedCA, mappingCA, so mappingCA is processed first, and its
      // inhibitPolicyMapping of 0 applies to the certificates after it.
      assertEquals(0, rejectedAt(explicit(null), leaf("CN=Leaf", policy(P3, false, false)), selfIssuedCA, mappingCA));
   }

   @Test
   void selfIssuedCertificates() throws Exception {
      X509Certificate ca = intermediate(policy(P1, false, false));
      assertEquals("2.5.29.32.0 [1.2.3.1 [1.2.3.1 [1.2.3.1]]]",
            validate(params(ROOT), leafP1, selfIssued(CA_KEYS, ca(-1), policy(P1, true, false)), ca).getPolicyTree().toString());
      // The target is a self-issued certificate with no policies, so the explicit requirement
      // fails at index 0.
      assertEquals(0, rejectedAt(explicit(null), selfIssued(LEAF_KEYS), ca));
      // a self-issued CA does not count down explicit_policy
      X509Certificate explicitIn2 = intermediate(policy(P1, false, false),
            Extension.create(Extension.policyConstraints, true, new PolicyConstraints(BigInteger.valueOf(2), null)));
      // The leaf carries no policy, so the tree is null, yet the path is accepted because the
      // count of 2 has not run out.
      assertNull(validate(params(ROOT), leaf("CN=Leaf"), selfIssued(CA_KEYS, ca(-1), policy(P1, false, false)), explicitIn2).getPolicyTree());
   }

   @Test
   void requireExplicitPolicy() throws Exception {
      X509Certificate ca = intermediate(policy(P1, false, false),
            Extension.create(Extension.policyConstraints, true, new PolicyConstraints(BigInteger.ZERO, null)));
      // requireExplicitPolicy 0 takes effect from the next certificate, so a leaf with no policy
      // is rejected at index 0.
      assertEquals(0, rejectedAt(params(ROOT), leaf("CN=Leaf"), ca));
      assertNotNull(validate(params(ROOT), leafP1, ca).getPolicyTree());
   }
}
