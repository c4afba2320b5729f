/*
 * Four actions: answer, mute, auto-reply by SMS, reject.
 */
package com.lornelix.enums;

public enum ContactActionType {

	ANSWER,
	MUTE,
	AUTOREPLY_SMS,
	REJECT
}
