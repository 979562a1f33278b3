/*
 * Maps each data type to a one-byte code equal to its declaration position, so lookups index the
 * cached values array directly.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

/**
 * Relates byte keys to types.
 */
public enum DataMapType {

	NULL((byte) 0), STRING((byte) 1), OBJECT((byte) 2), INTEGER((byte) 3), LONG(
			(byte) 4), FLOAT((byte) 5), DOUBLE((byte) 6), BOOLEAN((byte) 7), DATE(
			(byte) 8), DATETIME((byte) 9), TIME((byte) 10), BIGDECIMAL((byte) 11), BYTEARRAY(
			(byte) 12);
	
	private final byte value;
	
	private static DataMapType[] values;
	
	static{
		values = values();
	}
	
	private DataMapType(final byte value) {
		this.value = value;
	}

	public byte value() {
		return this.value;
	}
	
	public static DataMapType getType(int type){
		// Codes from -127 to 127 index the array, e.g. 3 yields INTEGER; anything outside byte
		// range yields OBJECT.
		if((type <= Byte.MAX_VALUE) && (type > Byte.MIN_VALUE)){
			return values[type];
		}else{
			return OBJECT;
		}
	}
	
	public static DataMapType getType(byte type){
		return values[type];
	}
}
