/*
 * Contract for vault file handling: decrypting and encrypting paths, encrypting and decrypting
 * images and videos, moving data into and out of the vault, and deleting files.
 */
package com.lornelix.ciphering;

import android.graphics.Bitmap;

public interface IFilesProvider {

	public String decryptPath(String path);

	public String encryptPath(String path);

	public byte[] encryptImage(Bitmap image);
	
	public byte[] encryptImage(byte[] imageByteArray);

	public Bitmap decryptImage(String path) throws Exception;

	public byte[] encryptVideo(byte[] imageData);

	public Bitmap decryptVideo(byte[] encryptedData) throws Exception;

	public void moveToVault(String path);

	public void moveOutsideOfVault(byte[] encryptedData);
	
	public void deleteFile(String path_full);
}
