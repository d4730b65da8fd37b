/*
 * Decodes a policy mappings extension value from raw DER bytes, building one CertificatePolicyMap
 * per element of the outer sequence, and exposes that list through get("map").
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class PolicyMappingsExtension {
   private boolean critical;
   private Vector maps = new Vector();

   public PolicyMappingsExtension(Boolean critical, Object value) throws IOException {
      this.critical = critical.booleanValue();
      // value must be a byte array, or the cast throws ClassCastException.
      Iterator mappings = new DerValue((byte[])value).getElements().iterator();
      while (mappings.hasNext()) {
         maps.add(new CertificatePolicyMap((DerValue)mappings.next()));
      }
   }

   public boolean isCritical() {
      return critical;
   }

   /**
    * "map" is the only attribute name accepted; it returns the internal vector.
    */
   public Object get(String name) throws IOException {
      if (!name.equals("map")) {
         throw new IOException("Attribute name not recognized: " + name);
      }
      return maps;
   }
}
