/*
 * Parses one DER-encoded policy information entry: a required policy object identifier, optionally
 * followed by a sequence of qualifiers. The constructor does all the decoding, and each qualifier
 * is re-encoded and passed to the JDK's PolicyQualifierInfo; the getters only return what was
 * stored.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.cert.PolicyQualifierInfo;
import java.util.Iterator;
import java.util.Vector;

public class PolicyInformation {
   private ObjectIdentifier policyIdentifier;
   private Vector policyQualifiers;

   PolicyInformation(DerValue info) throws IOException {
      Vector elements = info.getElements();
      // A valid entry has one or two elements (identifier, then optional qualifiers), so an empty
      // or longer sequence is rejected.
      if (elements.isEmpty() || elements.size() > 2) {
         throw new IOException("Bad policy information");
      }
      policyIdentifier = ((DerValue)elements.get(0)).getOID();
      // With only the identifier present, policyQualifiers stays null.
      if (elements.size() == 2) {
         policyQualifiers = new Vector();
         Iterator qualifiers = ((DerValue)elements.get(1)).getElements().iterator();
         while (qualifiers.hasNext()) {
            policyQualifiers.add(new PolicyQualifierInfo(((DerValue)qualifiers.next()).getEncoded()));
         }
      }
   }

   public ObjectIdentifier getPolicyIdentifier() throws IOException {
      return policyIdentifier;
   }

   /**
    * Returns null when no qualifiers were encoded, and hands out the internal vector itself.
    */
   public Vector getPolicyQualifiers() {
      return policyQualifiers;
   }
}
