/*
 * Shows an image fetched over HTTP in the layout's image view using Picasso. It also defines an
 * AsyncTask whose background step streams another image from a URL into a file under external
 * storage.
 */
package com.lornelix.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lornelix.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ServerTestActivity extends Activity {

	ImageView iv;
	
	WebView wv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_test);
		
		iv = (ImageView) findViewById(R.id.imageView1);
		
		// Picasso fetches and decodes the image off the main thread and sets it on iv when done,
		// so onCreate returns without waiting.
		Picasso.with(this).load("http://127.0.0.1:8080/bbb.jpg").into(iv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.server_test, menu);
		return true;
	}

	
	class ImageDownloader extends AsyncTask<Void, Void, Void>{

		
		/**
		 * Opens the URL's content as a stream, copies it into the file at path, and returns that
		 * file's absolute path, or null if opening the URL or creating the file throws.
		 */
		public String loadImageFromWebOperations(String url, String path)
        {
            try
            {
                InputStream is = (InputStream) new URL(url).getContent();
                System.out.println(path);
                File f = new File(path);
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f); 
                try
                { 
                   // Copies in 100-byte chunks; read returns -1 at end of stream, and only the l
                   // bytes actually read are written.
                   byte[] b = new byte[100];
                   int l=-1; 
                   while((l=is.read(b))!=-1)
                   {
                       fos.write(b,0,l);
                   }
                   
                } catch (Exception e){} 
                fos.close();              
                return f.getAbsolutePath();
            }
            catch (Exception e)
            {
                System.out.println("Exc="+e);
                return null;
            }
        }

		@Override
		protected Void doInBackground(Void... params) {
			 // doInBackground runs on a worker thread, so this network and file I/O stays off the
			 // UI thread.
			 String url = "http://127.0.0.1:8080/aaa.jpg";
			 loadImageFromWebOperations(url,
					 Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "0000image.png");
			return null;
		}
		
	}

}
