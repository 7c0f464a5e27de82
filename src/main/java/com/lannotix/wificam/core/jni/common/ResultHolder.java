/*
 * Mutable holder for one int and one double result; both fields start at zero until a setter
 * writes them.
 */
package com.lannotix.wificam.core.jni.common;

public class ResultHolder {
	public int getIntValue() {
		return intValue;
	}
	public double getDoubleValue() {
		return doubleValue;
	}
	// The status is accepted but not stored.
	public void setStatus(int status) {
	}
	public void setIntValue(int value) {
		this.intValue = value;
	}
	public void setDoubleValue(double doubleValue) {
		this.doubleValue = doubleValue;
	}
	private int intValue;
	private double doubleValue;
}
