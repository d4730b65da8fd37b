/*
 * Security provider that registers PKIXCertPathValidatorImpl as its PKIX CertPathValidator.
 */
package com.ibm.security.cert;

import java.security.Provider;

public final class IBMCertPath extends Provider {
   public IBMCertPath() {
      super("IBMCertPath", 1.0, "IBM PKIX certification path validator");
      put("CertPathValidator.PKIX", "com.ibm.security.cert.PKIXCertPathValidatorImpl");
   }
}
