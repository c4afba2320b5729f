/*
 * Four kinds of call: incoming, outgoing, missed or rejected.
 */
package com.lornelix.enums;

public enum CallType {
	
	INCOMING,
	OUTGOING,
	MISSED,
	REJECTED

}
