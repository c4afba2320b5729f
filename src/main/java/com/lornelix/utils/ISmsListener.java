/*
 * Callback that receives a single SMSItem through onMessage.
 */
package com.lornelix.utils;

import com.lornelix.models.SMSItem;

public interface ISmsListener{
	public void onMessage(SMSItem pSms);
}
