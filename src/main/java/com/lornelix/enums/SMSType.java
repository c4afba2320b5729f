/*
 * Direction of an SMS message: incoming or outgoing.
 */
package com.lornelix.enums;

public enum SMSType {

	INCOMING,
	OUTGOING
}
