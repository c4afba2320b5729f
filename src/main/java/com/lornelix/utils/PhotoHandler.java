/*
 * Camera callback that turns a captured JPEG into a smaller, rotated JPEG. It stores the image,
 * the rejected password and a timestamp as an unseen BreakInAttempt, then stops and releases the
 * camera.
 */
package com.lornelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.models.BreakInAttempt;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class PhotoHandler implements Camera.PictureCallback {


	private static final int SMALL_WIDTH = 800;
	private String mBadPassword;
	private Context mContext;

	public PhotoHandler(Context pContext, String pBadPassword) {	
		mBadPassword = pBadPassword;
		mContext = pContext;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
	    Bitmap storedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);

	    // Scaling keeps the aspect ratio at 800 pixels wide: a 1600x1200 frame gets 1200*800/1600
	    // = 600, is scaled by 0.5, and the -90 degree turn then leaves it 600 wide and 800 tall.
	    int newHeight = storedBitmap.getHeight() * SMALL_WIDTH / storedBitmap.getWidth();
	    Matrix mat = new Matrix();
	    mat.preScale((float) SMALL_WIDTH / storedBitmap.getWidth(), (float) newHeight / storedBitmap.getHeight());
	    mat.postRotate(-90.0f);
	    
	    storedBitmap = Bitmap.createBitmap(storedBitmap, 0, 0, storedBitmap.getWidth(), storedBitmap.getHeight(), mat, true);	    

	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    storedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream );
	    
	    BreakInAttempt tAttempt = new BreakInAttempt(
	    		mBadPassword, 
	    		new Date().getTime() / 1000, 
	    		stream.toByteArray()
	    		);
	    
	    tAttempt.setUnseen(true);
	    
	    DAOFactory.getInstance(mContext).getBreakInAttemptDao().insert(tAttempt);
	    
	    //Release the camera
	    camera.stopPreview();
	    camera.release();	    
	    
	    // The JPEG bytes are already copied into the stream, so the bitmap can be freed after the
	    // insert.
	    storedBitmap.recycle();
	}
}
