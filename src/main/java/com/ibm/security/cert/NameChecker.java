/*
 * Enforces X.509 name constraints along a path processed in reverse, from the anchor side down to
 * the target. Each non-target certificate that carries a name constraints extension adds one
 * permitted list and one excluded list of base names. Every later certificate's subject DN and
 * subject alternative names must be inside each permitted list that has bases of their form, and
 * outside each excluded list. Self-issued intermediates skip the name test but still add their
 * constraints. Only directoryName, rfc822Name and dNSName bases can be compared. A name of another
 * form that meets a base of the same form fails validation.
 */
package com.ibm.security.cert;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

public class NameChecker extends PKIXCertPathChecker {
   private CertPath certPath;
   /**
    * One Vector of base GeneralName DerValues per constraining CA, kept in step by index with
    * excludedSubtrees.
    */
   private Vector permittedSubtrees = new Vector();
   private Vector excludedSubtrees = new Vector();
   private int currentCertIndex;
   /**
    * The standard OIDs of name constraints and subject alternative name.
    */
   static final String[] myExtensions = {"2.5.29.30", "2.5.29.17"};

   public NameChecker(CertPath certPath, String sigProvider) {
      this.certPath = certPath;
      // Counts down as certificates arrive, so index 0 is the target.
      this.currentCertIndex = certPath.getCertificates().size() - 1;
   }

   public void check(Certificate cert, Collection unresolvedExts) throws CertPathValidatorException {
      X509Certificate x509 = (X509Certificate)cert;
      try {
         // RFC 3280 6.1.3 (b), (c): self-issued certificates are exempt unless they are the target
         if (currentCertIndex == 0 || !x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal())) {
            // Names are tested before this certificate's own constraints are added, so a CA is
            // never bound by its own extension.
            Vector names = getNames(x509);
            for (int i = 0; i < names.size(); i++) {
               Object[] name = (Object[])names.get(i);
               // Lists from every earlier constraining CA apply together, and one failure rejects
               // the name.
               for (int j = 0; j < permittedSubtrees.size(); j++) {
                  if (!inSubtrees((Vector)permittedSubtrees.get(j), name, true)
                        || inSubtrees((Vector)excludedSubtrees.get(j), name, false)) {
                     throw new CertPathValidatorException("Name " + name[1] + " violates name constraints", null, certPath, currentCertIndex);
                  }
               }
            }
         }
         // RFC 3280 6.1.4 (g)
         DerValue constraints = CertPathUtil.getExtensionValue("x509.info.extensions.NameConstraints", x509);
         // Constraints on the target are ignored, since no certificate follows it.
         if (currentCertIndex > 0 && constraints != null) {
            Vector subtrees[] = {new Vector(), new Vector()};
            Iterator fields = constraints.getElements().iterator();
            while (fields.hasNext()) {
               DerValue field = (DerValue)fields.next();
               Iterator generalSubtrees = field.getElements().iterator();
               while (generalSubtrees.hasNext()) {
                  // The field tag is [0] for permitted and [1] for excluded, and the low bit picks
                  // the list. Only each subtree's first element, the base name, is kept. Any
                  // minimum or maximum is ignored.
                  subtrees[field.getTag() & 1].add(((DerValue)generalSubtrees.next()).getElements().get(0));
               }
            }
            // Both lists are added even when one is empty, which keeps the two Vectors paired. An
            // empty permitted list restricts nothing.
            permittedSubtrees.add(subtrees[0]);
            excludedSubtrees.add(subtrees[1]);
         }
      } catch (IOException e) {
         throw new CertPathValidatorException(e.getMessage(), e, certPath, currentCertIndex);
      } catch (CertificateParsingException e) {
         throw new CertPathValidatorException(e.getMessage(), e, certPath, currentCertIndex);
      }
      CertPathUtil.removeExtensions(unresolvedExts, myExtensions);
      --currentCertIndex;
   }

   // the subject DN and the subjectAltNames, as {Integer type, value}
   private static Vector getNames(X509Certificate cert) throws CertificateParsingException {
      Vector names = new Vector();
      X500Principal subject = cert.getSubjectX500Principal();
      // A certificate with an empty subject DN contributes no directoryName from its subject.
      if (subject.getName().length() > 0) {
         names.add(new Object[] {Integer.valueOf(4), subject});
      }
      Collection altNames = cert.getSubjectAlternativeNames();
      if (altNames != null) {
         Iterator iterator = altNames.iterator();
         while (iterator.hasNext()) {
            List altName = (List)iterator.next();
            Object value = altName.get(1);
            // Type 4 is directoryName in the Java alternative-name API. Its string form is turned
            // into an X500Principal so matches can compare DER encodings.
            names.add(new Object[] {altName.get(0), altName.get(0).equals(Integer.valueOf(4)) ? new X500Principal((String)value) : value});
         }
      }
      return names;
   }

   // with permitted set, true also when no subtree has the name's form
   private static boolean inSubtrees(Vector subtrees, Object[] name, boolean permitted) throws IOException {
      int type = ((Integer)name[0]).intValue();
      boolean sameForm = false;
      for (int i = 0; i < subtrees.size(); i++) {
         DerValue base = (DerValue)subtrees.get(i);
         // The low five bits of a base's tag are its GeneralName choice number, the same numbers
         // the name types use.
         if ((base.getTag() & 0x1f) == type) {
            sameForm = true;
            if (matches(type, name[1], base)) {
               return true;
            }
         }
      }
      // With no base of the name's form, a permitted list allows the name and an excluded list
      // does not exclude it.
      return permitted && !sameForm;
   }

   private static boolean matches(int type, Object name, DerValue base) throws IOException {
      if (type == 4) {
         // directoryName: the base's RDNs begin the name
         Vector baseRDNs = ((DerValue)base.getElements().get(0)).getElements();
         Vector rdns = new DerValue(((X500Principal)name).getEncoded()).getElements();
         for (int i = 0; i < baseRDNs.size(); i++) {
            // RDNs are compared as exact DER bytes. Example: a base of C=US,O=X matches
            // C=US,O=X,CN=a but not C=US, which runs out of RDNs.
            if (i >= rdns.size() || !Arrays.equals(((DerValue)baseRDNs.get(i)).getEncoded(), ((DerValue)rdns.get(i)).getEncoded())) {
               return false;
            }
         }
         return true;
      }
      if (type != 1 && type != 2) {
         throw new IOException("Name constraints of type " + type + " are not supported");
      }
      // Matching ignores case for both mail and DNS names.
      String constraint = new String(base.getContents(), "US-ASCII").toLowerCase();
      String value = ((String)name).toLowerCase();
      if (type == 1) {
         // rfc822Name: a mailbox, a host, or a domain given with a leading dot
         if (constraint.indexOf('@') >= 0) {
            return value.equals(constraint);
         }
         // Only the host part of the mailbox is kept. A value without '@' gives index -1+1=0 and
         // stays whole.
         value = value.substring(value.indexOf('@') + 1);
         return constraint.startsWith(".") ? value.endsWith(constraint) : value.equals(constraint);
      }
      // A dNSName base of "example.com" matches "example.com" and "a.example.com". It does not
      // match "badexample.com", because a dot must come before the base.
      return value.equals(constraint) || value.endsWith("." + constraint);
   }

   public void init(boolean forward) throws CertPathValidatorException {
      // Forward order is refused because constraints must build up from the anchor side.
      if (forward) {
         throw new CertPathValidatorException("The direction of forward is not supported.", null, certPath, currentCertIndex);
      }
   }

   public boolean isForwardCheckingSupported() {
      return false;
   }

   public Set getSupportedExtensions() {
      return new HashSet(Arrays.asList(myExtensions));
   }
}
