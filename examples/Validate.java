/*
 * Loads a trust anchor certificate from the first argument, then sorts the remaining files into
 * certificates and CRLs by their ".crl" suffix, and validates the certificates as one path with
 * the PKIX validator from the IBMCertPath provider. CRLs reach the validator through a Collection
 * CertStore. On success it prints the anchor's subject, the key algorithm and the policy tree. On
 * failure it prints the reason and the failing index, then exits with status 1.
 */
import com.ibm.security.cert.IBMCertPath;

import java.io.FileInputStream;
import java.security.cert.*;
import java.util.*;

// java -cp target/classes examples/Validate.java ANCHOR.pem CERT.pem... [FILE.crl...]
public class Validate {
   public static void main(String[] args) throws Exception {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      X509Certificate anchor = (X509Certificate)factory.generateCertificate(new FileInputStream(args[0]));
      List<Certificate> certs = new ArrayList<>();
      List<CRL> crls = new ArrayList<>();
      for (int i = 1; i < args.length; i++) {
         if (args[i].endsWith(".crl")) {
            crls.add(factory.generateCRL(new FileInputStream(args[i])));
         } else {
            certs.add(factory.generateCertificate(new FileInputStream(args[i])));
         }
      }
      PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
      // Revocation checking is switched on only when at least one CRL file was given.
      params.setRevocationEnabled(!crls.isEmpty());
      params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
      try {
         // The certificates form the path in the order they were given on the command line.
         PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)CertPathValidator.getInstance("PKIX", new IBMCertPath())
               .validate(factory.generateCertPath(certs), params);
         System.out.println("Trust anchor: " + result.getTrustAnchor().getTrustedCert().getSubjectX500Principal());
         System.out.println("Key algorithm: " + result.getPublicKey().getAlgorithm());
         System.out.println("Policy tree: " + result.getPolicyTree());
      } catch (CertPathValidatorException e) {
         // The index is the failing certificate's position in that path, or -1 when the exception
         // carries none.
         System.out.println("Invalid: " + e.getMessage() + " (index " + e.getIndex() + ")");
         System.exit(1);
      }
   }
}
