/*
 * Pairs a byte array with a separate length; the constructor stores the reference, not a copy.
 */
package com.brinenia.app.order;

class cimgbuffer {

 private byte[] mBuffer;

 private int length;

 public cimgbuffer(byte[] buffer, int ln){
   mBuffer = buffer;
   length = ln;

 }

 public byte[] getBuffer() { return mBuffer;}
 public int getLength() { return length;}

}
