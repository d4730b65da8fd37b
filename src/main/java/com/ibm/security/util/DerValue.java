/*
 * Minimal DER reader holding one tag-length-value in its own byte copy. It accepts only
 * single-byte tags and definite lengths of up to three length bytes. The public constructor
 * requires the data to be exactly one value. The private one allows trailing data, which lets
 * getElements split a value's contents into children one after another. Further methods read
 * contents as an OID or a small signed integer.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Vector;

public class DerValue {
   private byte[] encoding;
   private int contentsStart;

   public DerValue(byte[] data) throws IOException {
      this(data, 0);
      if (encoding.length != data.length) {
         throw new IOException("Data left after the DER value");
      }
   }

   private DerValue(byte[] data, int offset) throws IOException {
      // High-tag-number form, with the low five bits all set, is rejected.
      if (data.length - offset < 2 || (data[offset] & 0x1f) == 0x1f) {
         throw new IOException("Bad DER value");
      }
      int pos = offset + 2;
      int length = data[offset + 1] & 0xff;
      // Lengths 0x81 to 0x83 give one to three length bytes. Example: 0x82 0x01 0x00 means 256.
      // 0x80 and anything above 0x83 are rejected.
      if (length > 0x80 && length < 0x84) {
         int count = length - 0x80;
         length = 0;
         // Reading stops at the end of the data. A short length field then gives a length the
         // check below rejects as truncated.
         while (count-- > 0 && pos < data.length) {
            length = (length << 8) | (data[pos++] & 0xff);
         }
      } else if (length >= 0x80) {
         throw new IOException("Bad DER length");
      }
      if (length < 0 || length > data.length - pos) {
         throw new IOException("DER value is truncated");
      }
      encoding = Arrays.copyOfRange(data, offset, pos + length);
      // contentsStart is relative to this value's own copy, not to the input array.
      contentsStart = pos - offset;
   }

   public int getTag() {
      return encoding[0] & 0xff;
   }

   public byte[] getContents() {
      return Arrays.copyOfRange(encoding, contentsStart, encoding.length);
   }

   public byte[] getEncoded() {
      return encoding.clone();
   }

   public Vector getElements() throws IOException {
      byte[] contents = getContents();
      Vector elements = new Vector();
      // Each child's full encoding length moves the position on. Empty contents give an empty
      // Vector.
      for (int pos = 0; pos < contents.length; pos += ((DerValue)elements.lastElement()).encoding.length) {
         elements.add(new DerValue(contents, pos));
      }
      return elements;
   }

   public ObjectIdentifier getOID() throws IOException {
      byte[] contents = getContents();
      // The last byte must end an arc, so an OID cannot stop partway through one.
      if (getTag() != 0x06 || contents.length == 0 || (contents[contents.length - 1] & 0x80) != 0) {
         throw new IOException("Bad object identifier");
      }
      StringBuffer oid = new StringBuffer();
      BigInteger arc = BigInteger.ZERO;
      for (int i = 0; i < contents.length; i++) {
         arc = arc.shiftLeft(7).or(BigInteger.valueOf(contents[i] & 0x7f));
         if ((contents[i] & 0x80) == 0) {
            if (oid.length() == 0) {
               // The first encoded arc holds the first two arcs. Values below 80 split by 40, and
               // 80 or more put 2 first. Example: 0x55 = 85 gives 2.5.
               int first = Math.min(arc.intValue() / 40, 2);
               oid.append(first).append('.').append(arc.subtract(BigInteger.valueOf(first * 40)));
            } else {
               oid.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
         }
      }
      return new ObjectIdentifier(oid.toString());
   }

   public int getInteger() throws IOException {
      byte[] contents = getContents();
      // At most four bytes, read as signed two's complement, so 0xFF gives -1.
      if (contents.length == 0 || contents.length > 4) {
         throw new IOException("Bad integer");
      }
      return new BigInteger(contents).intValue();
   }
}
