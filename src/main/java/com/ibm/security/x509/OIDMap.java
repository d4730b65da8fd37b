/*
 * Maps "x509.info.extensions." names to extension OIDs by linear search of a fixed table. An
 * unknown name gives null.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class OIDMap {
   private static final String[][] names = {
      {"CertificatePolicies", "2.5.29.32"},
      {"PolicyMappings", "2.5.29.33"},
      {"PolicyConstraints", "2.5.29.36"},
      {"InhibitAnyPolicy", "2.5.29.54"},
      {"NameConstraints", "2.5.29.30"},
      {"SubjectAlternativeName", "2.5.29.17"}
   };

   public static ObjectIdentifier getOID(String name) {
      for (int i = 0; i < names.length; i++) {
         if (name.equals("x509.info.extensions." + names[i][0])) {
            try {
               // Every table entry passes ObjectIdentifier's pattern, so this catch is not
               // reached.
               return new ObjectIdentifier(names[i][1]);
            } catch (IOException e) {
            }
         }
      }
      return null;
   }
}
