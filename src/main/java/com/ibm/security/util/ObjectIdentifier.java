/*
 * Immutable dotted-decimal OID. The constructor rejects strings that do not have a first arc of 0
 * to 2, at least two arcs and no leading zeros. Equality and hashing use the string.
 */
package com.ibm.security.util;

import java.io.IOException;

public class ObjectIdentifier {
   private String oid;

   public ObjectIdentifier(String oid) throws IOException {
      if (!oid.matches("[0-2](\\.(0|[1-9][0-9]*))+")) {
         throw new IOException("Malformed object identifier: " + oid);
      }
      this.oid = oid;
   }

   public boolean equals(Object other) {
      return other instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier)other).oid);
   }

   public int hashCode() {
      return oid.hashCode();
   }

   public String toString() {
      return oid;
   }
}
