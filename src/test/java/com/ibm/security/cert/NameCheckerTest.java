/*
 * Tests name constraints. The constrained intermediate permits DNS names under example.com and
 * directory names under C=US,O=Good, and excludes bad.example.com. Leaves carry a critical
 * subjectAltName of one chosen type. A name inside the permitted and outside the excluded subtrees
 * validates; each violation is expected at the leaf, index 0.
 */
package com.ibm.security.cert;

import static com.ibm.security.cert.Pki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.junit.jupiter.api.Test;

class NameCheckerTest {
   static X509Certificate constrained(GeneralSubtree[] permitted, GeneralSubtree[] excluded) throws Exception {
      // intermediate appends the CA basicConstraints, so the result still acts as a CA.
      return intermediate(Extension.create(Extension.nameConstraints, true, new NameConstraints(permitted, excluded)));
   }

   static GeneralSubtree subtree(GeneralName base) {
      return new GeneralSubtree(base);
   }

   /**
    * This overload hides Pki.leaf inside the class, so the helper is called by its qualified name.
    */
   static X509Certificate leaf(String subject, int type, String altName) throws Exception {
      return Pki.leaf(subject, Extension.create(Extension.subjectAlternativeName, true, new GeneralNames(new GeneralName(type, altName))));
   }

   final X509Certificate ca;

   NameCheckerTest() throws Exception {
      ca = constrained(new GeneralSubtree[] {subtree(new GeneralName(GeneralName.dNSName, "example.com")), subtree(new GeneralName(new X500Name("C=US,O=Good")))},
            new GeneralSubtree[] {subtree(new GeneralName(GeneralName.dNSName, "bad.example.com"))});
   }

   @Test
   void validatesANameInsideTheConstraints() throws Exception {
      assertNotNull(validate(params(ROOT), leaf("C=US,O=Good,CN=www.example.com", GeneralName.dNSName, "www.example.com"), ca));
   }

   @Test
   void directoryAndDNSNames() throws Exception {
      // The DNS name lies outside the permitted example.com subtree.
      assertEquals(0, rejectedAt(params(ROOT), leaf("C=US,O=Good,CN=www.example.com", GeneralName.dNSName, "www.example.org"), ca));
      // The DNS name is allowed, but the subject DN O=Bad falls outside the permitted directory
      // subtree.
      assertEquals(0, rejectedAt(params(ROOT), leaf("C=US,O=Bad,CN=www.example.com", GeneralName.dNSName, "www.example.com"), ca));
      // The name lies inside the permitted subtree but also inside the excluded one, and exclusion
      // must win.
      assertEquals(0, rejectedAt(params(ROOT), leaf("C=US,O=Good,CN=www.example.com", GeneralName.dNSName, "x.bad.example.com"), ca));
   }

   @Test
   void rfc822NamesAndUnprocessedForms() throws Exception {
      X509Certificate mailCA = constrained(new GeneralSubtree[] {subtree(new GeneralName(GeneralName.rfc822Name, ".example.com"))}, null);
      assertNotNull(validate(params(ROOT), leaf("CN=Leaf", GeneralName.rfc822Name, "a@mail.example.com"), mailCA));
      assertEquals(0, rejectedAt(params(ROOT), leaf("CN=Leaf", GeneralName.rfc822Name, "a@example.org"), mailCA));
      X509Certificate uriCA = constrained(new GeneralSubtree[] {subtree(new GeneralName(GeneralName.uniformResourceIdentifier, ".example.com"))}, null);
      // A URI constraint is expected to reject even a URI whose host lies within the given domain.
      assertEquals(0, rejectedAt(params(ROOT), leaf("CN=Leaf", GeneralName.uniformResourceIdentifier, "http://a.example.com/"), uriCA));
   }
}
