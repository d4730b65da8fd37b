/*
 * Performs certificate-policy processing for a certification path as a reverse-only PKIX path
 * checker, growing a tree of acceptable policies one level per certificate. check must be called
 * once per certificate, starting with the last certificate of the path and ending at index 0. Each
 * call adds children from the certificate policies extension via checkPolicies and prunes branches
 * that gained no child. It then applies policy mappings via checkPolicyMappings and lowers the
 * explicit-policy, policy-mapping and inhibit-anyPolicy countdowns. The tree, the countdowns and
 * the current index persist across calls, and on the final certificate wrapUp cuts the tree down
 * to the user's initial policy set and fails the path when a policy is required but none survives.
 */
package com.ibm.security.cert;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.CertificatePoliciesExtension;
import com.ibm.security.x509.CertificatePolicyMap;
import com.ibm.security.x509.OIDMap;
import com.ibm.security.x509.PolicyInformation;
import com.ibm.security.x509.PolicyMappingsExtension;

import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

public class PolicyChecker extends PKIXCertPathChecker {
   /**
    * Tree of valid policies whose root sits at depth 0; the certificate handled in the k-th call
    * to check adds nodes at depth k. Once its valid flag is cleared, checkPolicies is skipped for
    * all later certificates.
    */
   private PolicyTree policyTree;
   /**
    * Set at the start of each check; wrapUp and the self-issued test read the certificate from
    * here.
    */
   private X509Certificate certificate;
   /**
    * When true, a critical policies extension with any qualifier on any entry rejects the
    * certificate; it is also passed to the helper that reads the extension.
    */
   private boolean policyQualifiersRejected;
   /**
    * Holds policy OIDs as dotted strings, since wrapUp compares it with node valid-policy strings
    * and the string form of the anyPolicy OID.
    */
   private Set user_initial_policy_set;
   /**
    * Countdown that limits anyPolicy; checkPolicies expands an asserted anyPolicy only while this
    * is above zero.
    */
   int inhibit_any_policy;
   /**
    * Countdown for requiring an explicit policy; once it is zero or less, an invalid tree makes
    * check or wrapUp throw.
    */
   private int explicit_policy;
   /**
    * Countdown for policy mapping: above zero, mappings rewrite expected policies; at exactly
    * zero, mapped nodes are pruned instead.
    */
   private int policy_mapping;
   /**
    * Index into certPath of the certificate under check, counting down from the last index to 0;
    * numberOfCertsInCertPath minus this value is the tree depth of the nodes created for that
    * certificate.
    */
   private int currentCertIndex;
   private CertPath certPath;
   /**
    * Compared against policy entries, mapping domains and node valid policies throughout the
    * checker.
    */
   public static final ObjectIdentifier anyPolicy_OID;
   /**
    * Path length n, fixed at construction and used in every depth calculation.
    */
   private int numberOfCertsInCertPath;
   /**
    * OIDs of the four extensions this checker processes, removed from the unresolved set after
    * every check.
    */
   static final String[] myExtensions;

   static {
      // A local is used so the final field is assigned exactly once after the try, whether or not
      // the identifier parses.
      ObjectIdentifier identifier = null;
      try {
         identifier = new ObjectIdentifier("2.5.29.32.0");
      } catch (IOException ex) {
      }

      anyPolicy_OID = identifier;

      myExtensions = new String[] {
         OIDMap.getOID("x509.info.extensions.CertificatePolicies").toString(),
         OIDMap.getOID("x509.info.extensions.PolicyMappings").toString(),
         OIDMap.getOID("x509.info.extensions.PolicyConstraints").toString(),
         OIDMap.getOID("x509.info.extensions.InhibitAnyPolicy").toString()
      };
   }

   /**
    * Requires a non-null certPath; because the index starts at size minus one, the first
    * certificate checked is treated as the last one in the path. The three integer arguments are
    * the starting countdowns and are never raised afterwards.
    */
   public PolicyChecker(CertPath certPath, boolean policyQualifiersRejected, Set user_initial_policy_set,
                        int explicit_policy, int policy_mapping, int inhibit_any_policy) {
      this.certPath = certPath;
      this.policyQualifiersRejected = policyQualifiersRejected;
      this.user_initial_policy_set = user_initial_policy_set;
      this.explicit_policy = explicit_policy;
      this.policy_mapping = policy_mapping;
      this.inhibit_any_policy = inhibit_any_policy;
      this.policyTree = new PolicyTree();
      this.numberOfCertsInCertPath = this.certPath.getCertificates().size();
      this.currentCertIndex = this.numberOfCertsInCertPath - 1;
   }

   /**
    * Policies are checked first, so the explicit-policy test uses the countdown left by earlier
    * certificates. Mappings and countdown updates follow only for certificates other than index 0,
    * which goes through wrapUp instead. The index is decremented last, so every exception thrown
    * here reports this certificate's position.
    */
   public void check(Certificate cert, Collection unresolvedExts) throws CertPathValidatorException {
      this.certificate = (X509Certificate)cert;
      Vector extensions = new Vector();
      // Only the returned extension is used here; it is null when the certificate carries no
      // policies extension.
      CertificatePoliciesExtension certpol = (CertificatePoliciesExtension)CertPathUtil.getPolicyInformation(this.certificate, extensions, this.policyQualifiersRejected);
      // Self-issued certificates do not use up the countdowns that are decremented further down.
      boolean selfIssued = this.certificate.getIssuerDN().equals(this.certificate.getSubjectDN());
      try {
         if (certpol == null || certpol.get("cert_policies") == null) {
            // A certificate without policies empties the acceptable set for the rest of the path,
            // because nothing in this class sets the tree valid again.
            policyTree.setValid(false);
         } else if (policyQualifiersRejected && certpol.isCritical()) {
            // check policy qualifiers
            boolean isQualifierRejected = false;
            List policies = null;
            try {
               policies = (List)certpol.get("cert_policies");
            } catch (IOException e) {
               throw new CertPathValidatorException("Fail to pass policy check", e, this.certPath, this.currentCertIndex);
            }

            // A single qualifier on any entry is enough to reject, so the scan stops at the first
            // one found.
            Iterator ite = policies.iterator();
            while (ite.hasNext()) {
               PolicyInformation policyInfo = (PolicyInformation)ite.next();
               if (policyInfo.getPolicyQualifiers() != null) {
                  // if there are some policy qualifiers, reject the certificate
                  isQualifierRejected = true;
                  break;
               }
            }

            // If qualifiers rejected is set to true and policy qualifiers are
            // present in the certificate policy extension of the certificate,
            // must reject.
            if (isQualifierRejected) {
               throw new CertPathValidatorException("Reject the certificate", null, this.certPath, this.currentCertIndex);
            }
         }
         // Also reached when the qualifier scan passed, so a critical extension without qualifiers
         // is still processed normally.
         if (policyTree.isValid()) {
      	  checkPolicies(this.certificate, certpol, policyTree);
         }
      } catch (IOException ioe) {
         throw new CertPathValidatorException("Internal error occurs while checking certificate policies extension", ioe, this.certPath, this.currentCertIndex);
      }

      // Example: with explicit_policy at 0 and a certificate lacking policies, the tree turns
      // invalid above and the path fails here at this certificate's index.
      if (explicit_policy <= 0 && !policyTree.isValid()) {
         throw new CertPathValidatorException("Fail to pass policy check.", null, this.certPath, this.currentCertIndex);
      }

      // The certificate at index 0 skips mapping and countdown updates; wrapUp applies its own
      // final decrement.
      if (this.currentCertIndex > 0) {
         PolicyMappingsExtension polMap = null;

         Object[] result = CertPathUtil.getExtension("x509.info.extensions.PolicyMappings", this.certificate);

         // Element 0 of the helper's result is passed as the criticality flag and element 1 as the
         // value; a null value means the extension is absent.
         if (result[1] != null) {
            try {
               polMap = new PolicyMappingsExtension((Boolean)result[0], result[1]);
            } catch (IOException e) {
               throw new CertPathValidatorException("An internal error has occurred.", e, this.certPath, this.currentCertIndex);
            }
         }

         if (polMap != null) {
            // Mappings run before this certificate's decrement, so policy_mapping still reflects
            // the limit left by earlier certificates.
            this.checkPolicyMappings(this.certificate, polMap, policyTree);
         }

         // RFC 3280 6.1.4 (h): not for a self-issued certificate
         if (!selfIssued && this.explicit_policy != 0) {
            // A countdown already at zero stays at zero instead of going negative.
            --this.explicit_policy;
         }

         if (!selfIssued && this.policy_mapping != 0) {
            --this.policy_mapping;
         }

         if (!selfIssued && this.inhibit_any_policy != 0) {
            --this.inhibit_any_policy;
         }

         // Element 0 lowers the explicit-policy countdown and element 1 lowers the mapping
         // countdown; null leaves both alone. Each constraint only lowers a value: explicit_policy
         // 4 after the decrement with a constraint of 1 becomes 1, while a constraint of 7 leaves
         // 4.
         int polConst[] = CertPathUtil.getPolicyConstraints(this.certificate);

         if (polConst != null) {
            if (polConst[0] < this.explicit_policy) {
               this.explicit_policy = polConst[0];
            }

            if (polConst[1] < this.policy_mapping) {
               this.policy_mapping = polConst[1];
            }
         }

         // Same minimum rule, applied to the inhibit-anyPolicy countdown.
         int inhibit = CertPathUtil.getInhibitAnyPolicy(this.certificate);

         if (inhibit < this.inhibit_any_policy) {
            this.inhibit_any_policy = inhibit;
         }
      }

      // Marks these extensions as handled so they are not left in the unresolved set.
      CertPathUtil.removeExtensions(unresolvedExts, PolicyChecker.myExtensions);
      // The tree returned by wrapUp replaces the working tree and is what getPolicyTree returns
      // from then on.
      if (this.currentCertIndex == 0) {
         policyTree = this.wrapUp(this.certificate);
      }

      --this.currentCertIndex;
   }

   /**
    * Adds this certificate's policies as children of the previous level, then prunes branches that
    * got no child. Example with three certificates: for the middle one, currentCertIndex is 1, so
    * the previous nodes sit at depth 3-1-1 = 1 and the new nodes land at depth 2.
    */
   private void checkPolicies(X509Certificate cert, CertificatePoliciesExtension certpol, PolicyTree pt) throws CertPathValidatorException {
      boolean critical = certpol.isCritical();
      Vector vec = null;
      try {
         vec = (Vector)certpol.get("cert_policies");
      } catch (IOException e) {
         throw new CertPathValidatorException("Fail to pass policy check", e, this.certPath, this.currentCertIndex);
      }

      // nodes at the depth of the previous certificate
      ArrayList prevNodes = pt.getNodes(numberOfCertsInCertPath - currentCertIndex - 1);

      // RFC 3280 6.1.3 (d)
      for (int j = 0; j < vec.size(); ++j) {
         PolicyInformation pInfo = (PolicyInformation)vec.elementAt(j);

         // RFC 3280 6.1.3 (d) (1)
         ObjectIdentifier certPolicyID = null;

         try {
            certPolicyID = pInfo.getPolicyIdentifier();
         } catch (IOException e) {
            throw new CertPathValidatorException("Fail to pass policy check", e, this.certPath, this.currentCertIndex);
         }

         // anyPolicy entries are left to the second loop, which runs after all explicit policies
         // are attached, so its existing-child test sees those nodes.
         if (certPolicyID.equals(PolicyChecker.anyPolicy_OID)) {
            continue;
         }

         // check whether policy qualifiers are null
         Vector quas = pInfo.getPolicyQualifiers();
         // Missing qualifiers become an empty set, so every new node gets a non-null qualifier
         // set.
         if (quas == null) {
            quas = new Vector();
         }

         // attach the policy to every previous node that matches it
         boolean matchFound = false;
         // A policy can attach under several parents; each attachment creates a separate node
         // whose expected set starts as the policy itself.
         for (int i = 0; i < prevNodes.size(); i++) {
            PolicyNodeImpl prevNode = (PolicyNodeImpl)prevNodes.get(i);

            if (prevNode.match(certPolicyID)) {
               matchFound = true;
               Set hash = new HashSet();
               hash.add(certPolicyID.toString());

               PolicyNodeImpl newNode = new PolicyNodeImpl(certPolicyID, new HashSet(quas), critical, hash, prevNode);
               prevNode.addChild(newNode);
               pt.addNode(newNode);
            }
         }

         // no match: attach the policy to every previous anyPolicy node
         if (!matchFound) {
            // Fallback: parents whose valid policy is anyPolicy take any explicit policy that no
            // parent matched.
            for (int k = 0; k < prevNodes.size(); k++) {
               PolicyNodeImpl prevNode = (PolicyNodeImpl)prevNodes.get(k);

               if (prevNode.getValidPolicy().equals(PolicyChecker.anyPolicy_OID.toString())) {
                  Set hash = new HashSet();
                  hash.add(certPolicyID.toString());

                  PolicyNodeImpl newNode = new PolicyNodeImpl(certPolicyID, new HashSet(quas), critical, hash, prevNode);
                  prevNode.addChild(newNode);
                  pt.addNode(newNode);
               }
            }
         }
      }

      // RFC3280 6.1.3 (d) (2)
      for (int i = 0; i < vec.size(); i++) {
         PolicyInformation pInfo = (PolicyInformation)vec.elementAt(i);

         // RFC3280 6.1.3 (d) (2) (i)
         ObjectIdentifier certPolicyID = null;

         try {
            certPolicyID = pInfo.getPolicyIdentifier();
         } catch (IOException e) {
            throw new CertPathValidatorException("Fail to pass policy check", e, this.certPath, this.currentCertIndex);
         }

         // An anyPolicy entry adds nodes only while the inhibit countdown is above zero; otherwise
         // it contributes nothing.
         if (certPolicyID.equals(PolicyChecker.anyPolicy_OID)) {
            // RFC3280 6.1.3 (d) (2) (ii)
            if (this.inhibit_any_policy > 0) {
               Vector quas = pInfo.getPolicyQualifiers();
               if (quas == null) {
                  quas = new Vector();
               }

               for (int k = 0; k < prevNodes.size(); k++) {
                  PolicyNodeImpl prevNode = (PolicyNodeImpl)prevNodes.get(k);
                  // Expected policies are stored as strings and parsed again; a string that fails
                  // to parse is skipped rather than failing the path.
                  Iterator expols = prevNode.getExpectedPolicies().iterator();

                  while (expols.hasNext()) {
                     ObjectIdentifier oid = null;

                     try {
                        oid = new ObjectIdentifier((String)expols.next());
                     } catch (IOException e) {
                        continue;
                     }

                     // Only expected policies without a matching child get a node, so nodes from
                     // the first loop are not duplicated. Example: a parent expecting {A, B} that
                     // already has a child for A gains one new child, for B.
                     boolean alreadyThere = false;
                     Iterator children = prevNode.getChildren();
                     while (children.hasNext()) {
                        PolicyNodeImpl node = (PolicyNodeImpl)children.next();
                        if (node.match(oid)) {
                           alreadyThere = true;
                           break;
                        }
                     }

                     if (!alreadyThere) {
                        Set hash = new HashSet();
                        hash.add(oid.toString());
                        PolicyNodeImpl newNode = new PolicyNodeImpl(oid, new HashSet(quas), critical, hash, prevNode);
                        prevNode.addChild(newNode);
                        pt.addNode(newNode);
                     }
                  }
               }
            }
         }
      }

      // RFC 3280 6.1.3 (d)(3)
      for (int i = numberOfCertsInCertPath - currentCertIndex - 1; i > 0; --i) {
         // Visits depths from the previous level up to 1, deepest first, so a parent left
         // childless by removals below is removed when its own depth is reached. The new nodes at
         // the current depth are leaves and are kept.
         ArrayList pdnodes = pt.getNodes(i);
         int size = pdnodes.size();

         for (int j = 0; j < size; j++) {
            PolicyNodeImpl pdnode = (PolicyNodeImpl)pdnodes.get(j);

            if (!pdnode.getChildren().hasNext()) {  // there is no child
               PolicyNodeImpl parent = (PolicyNodeImpl)pdnode.getParent();
               if (parent == null) {
                  // Every node at depth 1 or deeper needs a parent here; a missing one fails the
                  // path instead of being skipped.
                  throw new CertPathValidatorException("Fail to pass policy check", new CertPathValidatorException("Policy tree broken"), this.certPath, this.currentCertIndex);
               }
               parent.removeChild(pdnode);

               pt.remove(pdnode);
               // The index and the bound both step back so that, when the removed node leaves
               // pdnodes, the following node is not skipped.
               --j;
               --size;
            }
         }
      }

      // With no node left at depth 1, no policy chain remains, so the tree is marked invalid.
      if (pt.getNodes(1) == null) {
         pt.setValid(false);
      }
   }

   /**
    * Only reverse order is accepted, because the depth arithmetic assumes certificates arrive from
    * the last index down to 0.
    */
   public void init(boolean forward) throws CertPathValidatorException {
      if (forward) {
         throw new CertPathValidatorException("The direction of forward is not supported.", null, this.certPath, this.currentCertIndex);
      }
   }

   public boolean isForwardCheckingSupported() {
      return false;
   }

   /**
    * Reports only the certificate policies OID, while check removes all four OIDs in myExtensions
    * from the unresolved set.
    */
   public Set getSupportedExtensions() {
      HashSet hash = new HashSet();

      hash.add("2.5.29.32");
      return hash;
   }

   /**
    * PKIXCertPathChecker.clone makes a shallow copy, so the copy shares this instance's policy
    * tree, path and policy set.
    */
   public Object clone() {
      return super.clone();
   }

   /**
    * Before the certificate at index 0 is checked this is the working tree; afterwards it is the
    * tree that wrapUp returned.
    */
   public PolicyTree getPolicyTree() {
      return this.policyTree;
   }

   /**
    * Works on the nodes this certificate just created, at depth n minus currentCertIndex. While
    * mapping is allowed, each node for an issuer domain gets all subject domains mapped from it as
    * its expected set; when mapping is inhibited, those nodes are deleted and the tree is pruned.
    */
   private void checkPolicyMappings(X509Certificate cert, PolicyMappingsExtension polMap, PolicyTree pt) throws CertPathValidatorException {
      Vector maps = null;
      try {
         maps = (Vector)polMap.get("map");
      } catch (IOException e) {
         throw new CertPathValidatorException("An internal error has occurred.", e, this.certPath, this.currentCertIndex);
      }

      for (int i = 0; i < maps.size(); i++) {
         CertificatePolicyMap pMap = (CertificatePolicyMap)maps.get(i);
         ObjectIdentifier issuerDomain = pMap.getIssuerIdentifier().getIdentifier();
         ObjectIdentifier subjectDomain = pMap.getSubjectIdentifier().getIdentifier();

         // A mapping to or from anyPolicy fails the path even when the tree is already invalid,
         // because this test comes before the validity check.
         if (issuerDomain.equals(anyPolicy_OID) || subjectDomain.equals(anyPolicy_OID)) {
            throw new CertPathValidatorException("Error in policy mapping extension", null, this.certPath, this.currentCertIndex);
         }

         if (!pt.isValid()) {  // no policy tree left to map
            continue;
         }

         if (this.policy_mapping > 0) {  // policy mapping is still permitted
            // Nodes at this depth were added by checkPolicies for the current certificate.
            ArrayList igps = pt.getNodes(numberOfCertsInCertPath - this.currentCertIndex);
            boolean found = false;

            for (int k = 0; k < igps.size(); k++) {
               PolicyNodeImpl igp = (PolicyNodeImpl)igps.get(k);

               if (igp.getValidPolicy().equals(issuerDomain.toString())) {
                  found = true;

                  // RFC 3280 6.1.4 (b)(1): every subject-domain policy mapped from issuerDomain
                  HashSet codomain = new HashSet();
                  // Gathers every subject domain for this issuer domain: maps A→X and A→Y give {X,
                  // Y}. A later map with the same issuer rebuilds the same set.
                  for (int m = 0; m < maps.size(); m++) {
                     CertificatePolicyMap map = (CertificatePolicyMap)maps.get(m);
                     if (map.getIssuerIdentifier().getIdentifier().equals(issuerDomain)) {
                        codomain.add(map.getSubjectIdentifier().getIdentifier().toString());
                     }
                  }
                  igp.setExpectedPolicySet(codomain);
               }
            }

            // if no node of depth i in the valid_policy_tree has a valid_policy of issuerDomain
            if (!found) {
               // No node carries the issuer domain, so one is grown from the first anyPolicy node
               // one level up, provided the certificate itself asserts anyPolicy.
               igps = pt.getNodes(numberOfCertsInCertPath - this.currentCertIndex - 1);
               for (int k = 0; k < igps.size(); k++) {
                  PolicyNodeImpl igp = (PolicyNodeImpl)igps.get(k);

                  if (igp.getValidPolicy().equals(anyPolicy_OID.toString())) {
                     // The policies extension is read again to find the certificate's anyPolicy
                     // entry and its qualifiers.
                     CertificatePoliciesExtension certPols = (CertificatePoliciesExtension)CertPathUtil.getPolicyInformation(cert, new Vector(), this.policyQualifiersRejected);

                     Vector vec = null;
                     try {
                        vec = (Vector)certPols.get("cert_policies");
                     } catch (IOException e) {
                        throw new CertPathValidatorException("An internal error has occurred.", e, this.certPath, this.currentCertIndex);
                     }

                     for (int j = 0; j < vec.size(); j++) {
                        PolicyInformation certP = (PolicyInformation)vec.get(j);

                        try {
                           if (certP.getPolicyIdentifier().equals(anyPolicy_OID)) {
                              HashSet hash = new HashSet();
                              hash.add(pMap.getSubjectIdentifier().getIdentifier().toString());
                              Vector quas = certP.getPolicyQualifiers() == null ? new Vector() : certP.getPolicyQualifiers();
                              // The new node's expected set holds only this map's subject domain,
                              // and its criticality comes from the mapping extension.
                              PolicyNodeImpl p = new PolicyNodeImpl(issuerDomain, new HashSet(quas), polMap.isCritical(), hash, igp);

                              igp.addChild(p);
                              pt.addNode(p);

                              break;
                           }
                        } catch (IOException e) {
                           throw new CertPathValidatorException("An internal error has occured.", e, this.certPath, this.currentCertIndex);
                        }
                     }

                     // Only the first anyPolicy parent is used, whether or not a node was added
                     // under it.
                     break;
                  }
               }
            }
         } else {
            // A negative countdown fails this test and leaves the tree unchanged.
            if (this.policy_mapping == 0) {  // policy mapping is inhibited: prune mapped nodes
               ArrayList igps = pt.getNodes(numberOfCertsInCertPath - this.currentCertIndex);
               for (int k = 0; k < igps.size(); k++) {
                  // These nodes were created for this certificate and have no children yet, so
                  // detaching them leaves no orphans. k steps back because the removed node leaves
                  // the list.
                  PolicyNodeImpl igp = (PolicyNodeImpl)igps.get(k);

                  if (igp.getValidPolicy().equals(issuerDomain.toString())) {
                     PolicyNodeImpl PNIparent = (PolicyNodeImpl)igp.getParent();
                     PNIparent.removeChild(igp);
                     pt.remove(igp);
                     --k;
                  }
               }

               // Same deepest-first pruning as in checkPolicies, followed by the depth-1 validity
               // check.
               for (int h = numberOfCertsInCertPath - currentCertIndex - 1; h > 0; --h) {
                  ArrayList delNodes = pt.getNodes(h);

                  int size = delNodes.size();
                  for (int m = 0; m < size; m++) {
                     PolicyNodeImpl node = (PolicyNodeImpl)delNodes.get(m);
                     if (!node.getChildren().hasNext()) {  // There are no children
                        PolicyNodeImpl parent = (PolicyNodeImpl)node.getParent();
                        if (parent == null) {
                           throw new CertPathValidatorException("Fail to pass policy check", new CertPathValidatorException("Policy tree broken"), this.certPath, this.currentCertIndex);
                        }
                        parent.removeChild(node);

                        pt.remove(node);
                        --m;
                        --size;
                     }
                  }
               }

               if (pt.getNodes(1) == null) {
                  pt.setValid(false);
               }
            }
         }
      }
   }

   /**
    * Final step for the certificate at index 0: applies its explicit-policy decrement and its
    * require-explicit-policy constraint, then keeps only branches that lead to policies in the
    * user's initial set. Here only a constraint value of exactly 0 takes effect; there is no
    * minimum against the countdown.
    */
   private PolicyTree wrapUp(X509Certificate cert) throws CertPathValidatorException {
      if (!this.certificate.getIssuerDN().equals(this.certificate.getSubjectDN())) {
         if (this.explicit_policy != 0) {
            --this.explicit_policy;    // step (b), (b) (1)
         }
      }

      // step (b) (2)
      int polConst[] = CertPathUtil.getPolicyConstraints(this.certificate);
      // A value of 0 forces the final check below to fail whenever the tree is invalid.
      if (polConst != null && polConst[0] == 0) {
         this.explicit_policy = 0;

      }

      if (policyTree.isValid()) {
         // An initial set of exactly anyPolicy accepts every policy, so the tree is returned
         // without pruning.
         if (this.user_initial_policy_set.size() == 1 && this.user_initial_policy_set.contains(PolicyChecker.anyPolicy_OID.toString())) {  // the user just uses anyPolicy
            return this.policyTree;
         }

         ArrayList anyParents = new ArrayList();
         ArrayList vps = null;

         // Collects, deepest level first, every node whose parent is an anyPolicy node; these are
         // the points where a concrete policy branches off anyPolicy.
         for (int i = policyTree.getDepth(); i > 0; --i) {
            vps = policyTree.getNodes(i);
            ListIterator lit = vps.listIterator();
            while (lit.hasNext()) {
               PolicyNodeImpl pn = (PolicyNodeImpl)lit.next();
               // Every visited node must have a parent, since it is dereferenced; depth-1 nodes
               // compare against the root.
               if (pn.getParent().getValidPolicy().equals(PolicyChecker.anyPolicy_OID.toString())) {
                  anyParents.add(pn);
               }
            }
         }

         ListIterator lit = anyParents.listIterator();

         while (lit.hasNext()) {
            PolicyNodeImpl p = (PolicyNodeImpl)lit.next();
            String vp = p.getValidPolicy();
            // A branch-off node whose policy is outside the user set is removed with its whole
            // subtree; anyPolicy branches and policies in the set are kept.
            if ((!this.user_initial_policy_set.contains(vp)) && (!vp.equals(PolicyChecker.anyPolicy_OID.toString()))) {
               // delete children including p
               PolicyNodeImpl node = null;

               // deleteChild only takes descendants out of the tree's levels, so p is detached
               // from its parent separately just after.
               Iterator itor = p.getChildren();
               while (itor.hasNext()) {
                  node = (PolicyNodeImpl)itor.next();
                  this.deleteChild(this.policyTree, node);
               }

               PolicyNodeImpl PNIparent = (PolicyNodeImpl)p.getParent();
               PNIparent.removeChild(p);
               this.policyTree.remove(p);
            }
         }

         PolicyNodeImpl parent = null;
         // Prunes from depth n minus 1 up to 1, leaving the leaves for the last certificate at
         // depth n; null levels are skipped.
         for (int i = numberOfCertsInCertPath - 1; i > 0; --i) {
            vps = policyTree.getNodes(i);
            if (vps == null) {
               continue;
            }

            int size = vps.size();
            for (int m = 0; m < size; m++) {
               PolicyNodeImpl node = (PolicyNodeImpl)vps.get(m);
               if (!node.getChildren().hasNext()) {  // there are no children
                  parent = (PolicyNodeImpl)node.getParent();
                  if (parent == null) {
                     throw new CertPathValidatorException("Fail to pass policy check", new CertPathValidatorException("Policy tree broken"), this.certPath, this.currentCertIndex);
                  }
                  parent.removeChild(node);

                  this.policyTree.remove(node);
                  --m;
                  --size;
               }
            }
         }

         // Check whether there is depth 1 node (children of root)
         if (policyTree.getNodes(1) == null) {
            policyTree.setValid(false);
         }
      }  // step (b)(3) omitted

      // An invalid tree is tolerated only while the explicit-policy countdown is still above zero.
      if ((!policyTree.isValid()) && (explicit_policy <= 0)) {
         throw new CertPathValidatorException("Fail to pass certification path processing", null, this.certPath, this.currentCertIndex);
      }

      // step (c) omitted
      return this.policyTree;
   }

   /**
    * Removes node and all its descendants from pt, children before the node itself. Parent links
    * are left unchanged, so the caller detaches the top node.
    */
   private void deleteChild(PolicyTree pt, PolicyNodeImpl node) {
      Iterator itor = node.getChildren();
      PolicyNodeImpl child = null;

      while (itor.hasNext()) {
         child = (PolicyNodeImpl)itor.next();
         this.deleteChild(pt, child);
      }
      pt.remove(node);
   }
}
