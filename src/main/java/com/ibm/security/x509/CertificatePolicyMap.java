/*
 * Parses one policy mapping, a two-element SEQUENCE of issuer-domain and subject-domain OIDs. Any
 * other element count throws.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

public class CertificatePolicyMap {
   private CertificatePolicyId issuerDomain;
   private CertificatePolicyId subjectDomain;

   CertificatePolicyMap(DerValue map) throws IOException {
      Vector elements = map.getElements();
      // Exactly two elements are required, as the mapping is an issuer-subject pair.
      if (elements.size() != 2) {
         throw new IOException("Bad policy mapping");
      }
      issuerDomain = new CertificatePolicyId(((DerValue)elements.get(0)).getOID());
      subjectDomain = new CertificatePolicyId(((DerValue)elements.get(1)).getOID());
   }

   public CertificatePolicyId getIssuerIdentifier() {
      return issuerDomain;
   }

   public CertificatePolicyId getSubjectIdentifier() {
      return subjectDomain;
   }
}
