package com.lornelix.enums;

/**
 * MAIN        - the main key of the EncryptionManager
 *                
 * PRIVATE     - the asymmetric private key of the EncryptionManager
 * 
 * PUBLIC      - the asymmetric public key of the EncryptionManager
 * 
 * PASSWORD    - the access password of the EncryptionManager
 */
public enum KeyType {

	/**
	 * Declaration order fixes ordinal(); add new key types at the end.
	 */
	MAIN,
	PRIVATE,
	PUBLIC,
	PASSWORD
}
