/*
 * Parses a certificatePolicies extension value into one PolicyInformation per element of its outer
 * SEQUENCE. get("cert_policies") returns the Vector itself, not a copy.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class CertificatePoliciesExtension {
   private boolean critical;
   private Vector certPolicies = new Vector();

   public CertificatePoliciesExtension(Boolean critical, Object value) throws IOException {
      this.critical = critical.booleanValue();
      // The value must be the byte[] DER that CertPathUtil.getExtension returns.
      Iterator policies = new DerValue((byte[])value).getElements().iterator();
      while (policies.hasNext()) {
         certPolicies.add(new PolicyInformation((DerValue)policies.next()));
      }
   }

   public boolean isCritical() {
      return critical;
   }

   public Object get(String name) throws IOException {
      if (!name.equals("cert_policies")) {
         // Any other attribute name throws.
         throw new IOException("Attribute name not recognized: " + name);
      }
      return certPolicies;
   }
}
