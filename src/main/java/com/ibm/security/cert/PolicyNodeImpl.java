/*
 * Mutable node of a certificate policy tree. It holds the valid policy OID, its qualifiers, a
 * criticality flag, the expected policy set, a parent link and a list of children. PolicyTree
 * keeps these nodes in per-depth lists. Parent and child links are kept separately, so addChild
 * and removeChild must be called alongside the tree's own bookkeeping.
 */
package com.ibm.security.cert;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.PolicyNode;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class PolicyNodeImpl implements PolicyNode {
   private ObjectIdentifier validPolicy;
   private Set qualifiers;
   private boolean critical;
   private Set expectedPolicies;
   private PolicyNodeImpl parent;
   private Vector children = new Vector();

   public PolicyNodeImpl(ObjectIdentifier validPolicy, Set qualifiers, boolean critical,
                         Set expectedPolicies, PolicyNodeImpl parent) {
      this.validPolicy = validPolicy;
      this.qualifiers = qualifiers;
      this.critical = critical;
      this.expectedPolicies = expectedPolicies;
      this.parent = parent;
   }

   public boolean match(ObjectIdentifier oid) {
      // The expected set holds dotted OID strings, so the OID is compared by its string form.
      return expectedPolicies.contains(oid.toString());
   }

   public void addChild(PolicyNodeImpl child) {
      children.add(child);
   }

   public void removeChild(PolicyNodeImpl child) {
      children.remove(child);
   }

   public void setExpectedPolicySet(Set expectedPolicies) {
      this.expectedPolicies = expectedPolicies;
   }

   public PolicyNode getParent() {
      return parent;
   }

   public Iterator getChildren() {
      // Callers can walk the children but cannot change the list through this iterator.
      return Collections.unmodifiableList(children).iterator();
   }

   public int getDepth() {
      // Depth is computed by walking parent links, with the root at 0.
      return parent == null ? 0 : parent.getDepth() + 1;
   }

   public String getValidPolicy() {
      return validPolicy.toString();
   }

   public Set getPolicyQualifiers() {
      // The view is read-only. Collections.unmodifiableSet throws on a null qualifier set.
      return Collections.unmodifiableSet(qualifiers);
   }

   public Set getExpectedPolicies() {
      return Collections.unmodifiableSet(expectedPolicies);
   }

   public boolean isCritical() {
      return critical;
   }

   public String toString() {
      // Prints the policy followed by the children in brackets, recursively, giving a nested text
      // form of the subtree.
      return children.isEmpty() ? getValidPolicy() : getValidPolicy() + " " + children;
   }
}
