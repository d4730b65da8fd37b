/*
 * Holds one certificate policy OID for policy mappings.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class CertificatePolicyId {
   private ObjectIdentifier id;

   public CertificatePolicyId(ObjectIdentifier id) {
      this.id = id;
   }

   public ObjectIdentifier getIdentifier() {
      return id;
   }
}
