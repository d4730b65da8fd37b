/*
 * Keeps a policy tree rooted at an anyPolicy node expecting anyPolicy, along with a list of nodes
 * for each depth so a level can be reached directly. remove drops a node only from its level list
 * and leaves the parent's children unchanged. The valid flag is only stored and returned here.
 */
package com.ibm.security.cert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

public class PolicyTree {
   private PolicyNodeImpl root = new PolicyNodeImpl(PolicyChecker.anyPolicy_OID, new HashSet(), false,
         new HashSet(Collections.singleton(PolicyChecker.anyPolicy_OID.toString())), null);
   private Vector levels = new Vector();
   private boolean valid = true;

   public PolicyTree() {
      addNode(root);
   }

   public ArrayList getNodes(int depth) {
      // Both a missing level and an empty level return null, so callers need only one check.
      if (depth >= levels.size() || ((ArrayList)levels.get(depth)).isEmpty()) {
         return null;
      }
      return (ArrayList)levels.get(depth);
   }

   public void addNode(PolicyNodeImpl node) {
      // Levels are added as needed so a node's depth is always a valid index.
      while (levels.size() <= node.getDepth()) {
         levels.add(new ArrayList());
      }
      ((ArrayList)levels.get(node.getDepth())).add(node);
   }

   public void remove(PolicyNodeImpl node) {
      ((ArrayList)levels.get(node.getDepth())).remove(node);
   }

   public int getDepth() {
      // Returns the deepest level that still has nodes. The loop stops at 0, so the result is 0
      // even if the root itself was removed.
      int depth = levels.size() - 1;
      while (depth > 0 && getNodes(depth) == null) {
         --depth;
      }
      return depth;
   }

   public PolicyNodeImpl getRoot() {
      return root;
   }

   public boolean isValid() {
      return valid;
   }

   public void setValid(boolean valid) {
      this.valid = valid;
   }
}
