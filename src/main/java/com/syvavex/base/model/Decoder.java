/*
 * XORs ASCII bytes with a key string, running the key from its last byte to its first and wrapping
 * around. Since XOR undoes itself, encode and decode with the same key are inverses.
 */
package com.syvavex.base.model;

import java.io.UnsupportedEncodingException;

class Decoder {
	private byte[] base;
	
	void setStringBase(String s){
		clear();
		// A null key, or one of two characters or fewer, leaves no key, and then bytes pass
		// through unchanged.
		if(s == null || s.length() <= 2)
			return;
		try{
			base = s.getBytes("US-ASCII");
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}
	
	void clear(){
		base = null;
	}
	
	byte[] encode(String str){
		byte[] data;
		try{
			data = str.getBytes("US-ASCII");
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
		if (base!=null) {
			int i = base.length;
	        for (int j = 0; j < data.length; j++) {
	            data[j] ^= base[--i]; // XOR with the base bytes, walked backwards
	            if(i == 0)
	            	i = base.length;
	        }
		}
        return data;
	}
	
	String decode(byte[] data){
		if (base!=null) {
			int i = base.length;
	        // Changes the caller's array in place; a 3-byte key over 5 bytes uses key indexes
	        // 2,1,0,2,1.
	        for (int j = 0; j < data.length; j++) {
	            data[j] ^= base[--i]; // XOR with the base bytes, walked backwards
	            if(i == 0)
	            	i = base.length;
	        }
		}
		try{
			return new String(data,"US-ASCII");
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}
}
