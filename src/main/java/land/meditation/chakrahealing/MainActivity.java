/*
 * Home screen where the user steps through seven chakras with arrow buttons and picks guided or
 * frequency audio in a spinner before starting a session. Starting builds a Chakras for the
 * current selection. If its file is already stored locally, TimerActivity opens at once.
 * Otherwise, with a network present, a background task downloads the file with a progress dialog
 * and opens TimerActivity only if the download was neither cancelled nor failed. At creation,
 * launchBootstrap redirects users with no stored name to the questionnaire. The chakra field and
 * the cancelDownload flag are shared between UI callbacks and the download task.
 */
package land.meditation.chakrahealing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import handler.Chakras;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import land.meditation.chakra.R;

import objects.User;

public class MainActivity extends Activity {
	
	// Change this if you want the developer mode on
	boolean developerMode = false;
	
	/**
	 * Replaced on every start click. The download task reads its slug from this field when it
	 * runs, not from a copy.
	 */
	Chakras chakra;
	
	/**
	 * Always kept in 1 to 7 by changeImage, matching the cases Chakras handles.
	 */
	int currentChakra = 1;
	
	private User user;
	
	private Boolean firstTime = false;
	
	/**
	 * 1 for guided and 2 for frequency, set by the spinner listener from the item text.
	 */
	int currentAudio = 1;
	
	private ProgressDialog prgDialog;
	
	ImageView chakraImage;
	ImageView chakraText;
	
	/**
	 * Written by the dialog's Cancel button on the UI thread and read by the download loop on a
	 * background thread. Volatile makes the background loop see the change.
	 */
	volatile boolean cancelDownload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		ImageView leftArrow = (ImageView) findViewById(R.id.leftArrow);
		ImageView rightArrow = (ImageView) findViewById(R.id.rightArrow);
		chakraImage = (ImageView) findViewById(R.id.chakraArea);
		chakraText = (ImageView) findViewById(R.id.chakraText);
		
		final ImageButton startmeditating = (ImageButton) findViewById(R.id.starthealingmeditation);

		// Launch the boostrap
		launchBootstrap();
		
		leftArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeImage(false);
			}
		});
		
		rightArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeImage(true);
				
			}
		});
		
		startmeditating.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// create Chakra object
				chakra = new Chakras(currentAudio, currentChakra, MainActivity.this);
				
				// we check if the file is already present on external storage
				if(chakra.isDownloaded() == true) {
					// Alright, let's go and start the activity
					startChakraActivity();
					
				} else {
					// check if the person is online Yes / No
					
					// if yes
					if(isInternetAvailable()) {
						// Passes the remote URL only; the local destination is rebuilt inside the
						// task from chakra's slug.
						new DownloadMusicfromInternet().execute(chakra.getFilename());
					} else {
						// if no
							// let them know that we need an Internet connection so they can download this
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
							 
							// Set Dialog Title
							alertDialog.setTitle("No Internet Connection");
			 
							// Set Dialog Message
							alertDialog.setMessage("It appears like you're not connected to the Internet. Please connect to the Internet so you can download this audio.")
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// do nothing
										}
									})
									.setIcon(android.R.drawable.ic_dialog_alert).show();
										
							
					}
					
				}
			}
		});
		
		
		// The listener below compares against these exact texts. Renaming an entry here without
		// changing those comparisons leaves currentAudio stuck at its previous value.
		String[] strings = {"Guided Chakra Healing",  "Chakra Healing Frequency"};
		final Spinner spinner = (Spinner) findViewById(R.id.spinnerchoose);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_dropdown_item, strings);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String s= spinner.getItemAtPosition(position).toString();
				if(s.equals("Guided Chakra Healing"))
				{
					currentAudio = 1;
				}
				if(s.equals("Chakra Healing Frequency"))
				{
					currentAudio = 2;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
	}
	
	/**
	 * The extras carry the raw selection numbers, so TimerActivity must map them the same way
	 * Chakras does.
	 */
	private void startChakraActivity() {
		Intent myIntent = new Intent(MainActivity.this, TimerActivity.class);
		myIntent.putExtra("currentAudio", currentAudio);
		myIntent.putExtra("currentChakra", currentChakra);
		startActivity(myIntent);
	}
	
	public boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni == null) {
	      // There are no active networks.
	      return false;
	    } else
	      return true;
	  }
	
	/**
	 * Moving right from 7 wraps to 1, and moving left from 1 wraps to 7; every other step is plus
	 * or minus one.
	 */
	private void changeImage(boolean direction) {
		if(direction == true) {
			if(currentChakra == 7) {
				currentChakra = 1;
			} else {
				currentChakra++;
			}
		} else {
			if(currentChakra == 1) {
				currentChakra = 7;
			} else {
				currentChakra--;
			}
		}
		
				
		
		// Drawables are looked up by name. For example, chakra 3 loads "chakra3" and
		// "chakra3text", so each of the seven chakras needs both resources.
		String newChakraImage = "chakra" + currentChakra;
		String newChakraText = "chakra" + currentChakra + "text";
		chakraText.setImageResource(getResources().getIdentifier(newChakraText, "drawable", getPackageName()));
		chakraImage.setImageResource(getResources().getIdentifier(newChakraImage, "drawable", getPackageName()));
		
	}
	

	public static final int progress_bar_type = 0; // progress dialog type
	
	/**
	 * Called directly by the download task rather than through the Activity's managed dialogs.
	 * Each call builds a new dialog, stores it in prgDialog and shows a random quote from
	 * R.array.randomquotes.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog createDialog(int id) {
		String[] array = getResources().getStringArray(R.array.randomquotes);
		// nextInt(length) yields 0 to length-1, so the quotes array must not be empty.
		String randomStr = array[new Random().nextInt(array.length)];
		
		switch (id) {
		case progress_bar_type:
			prgDialog = new ProgressDialog(this);
			prgDialog.setMessage("Downloading MP3 file. This only has to be done once...\n\n" + randomStr);
			prgDialog.setIndeterminate(false);
			prgDialog.setMax(100);
			prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Back and outside touches cannot dismiss the dialog, so Cancel is the only way to
			// stop a running download.
			prgDialog.setCancelable(false);
			prgDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        cancelDownload = true;
			    }
			});
			prgDialog.show();
			return prgDialog;
		default:
			return null;
		}
	}
	
private void startQuestionnaireActivity() {
	Intent myIntent = new Intent(MainActivity.this, Questionnaire.class);
	startActivity(myIntent);
}

/** This function makes sure that before they start their journey with Chakra Healing, they have filled out the Questionnaire. */
public void launchBootstrap() {
	// We don't have the person for the first time or they've not registered their email
	if(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("name", "").equals("") && developerMode == false) {
		startQuestionnaireActivity();
		finish();
		
	} else {
		// Fetch the user from the preferences screen		
		user = new User(getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("name", ""), getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("email", ""), getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("gender", ""), getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("type", ""));
		
	}
}

/**
 * A non-static inner class, so it reads and writes the activity's chakra, prgDialog and
 * cancelDownload fields and calls its methods.
 */
class DownloadMusicfromInternet extends AsyncTask<String, String, String> {

	
	public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread before doInBackground, so the dialog exists before
        // any progress is published.
        createDialog(progress_bar_type);
       
    }

    @SuppressWarnings("deprecation")
	@Override
    protected String doInBackground(String... f_url) {
        int count;
        
        
        isExternalStorageWritable();
        try {
        	// Reset here so a Cancel from an earlier download does not stop this one.
        	cancelDownload = false;
        	
            URL url = new URL(f_url[0]);
            URLConnection conection = url.openConnection();
            conection.connect();
            // getting file length
            int lenghtOfFile = conection.getContentLength();
            
            // input stream to read file - with 4k buffer
            InputStream input = new BufferedInputStream(url.openStream(), 4096);
            
            // Output stream to write file
            String outputdir = getExternalFilesDir(null) + "/" + chakra.getAudioSlug();
            // Writes to the same path Chakras.checkExists tests, replacing any existing file.
            OutputStream output = new FileOutputStream(outputdir);
    
            byte data[] = new byte[1024*4];
    
            long total = 0;
    
            // The loop ends at end of stream or after Cancel, checked once per chunk of up to 4096
            // bytes. Progress is total*100/length; for example, 2000000 of 4000000 bytes publishes
            // "50".
            while ((count = input.read(data)) != -1 && cancelDownload == false) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress(""+(int)((total*100)/lenghtOfFile));
    
                // writing data to file
                output.write(data, 0, count);
            }
    
            // flushing output
            output.flush();
    
            // closing streams
            output.close();
            input.close();
            
            // A partial file must not remain, or the next checkExists would report the track as
            // downloaded.
            if(cancelDownload == true) {
            	File file = new File(outputdir);
                file.delete();
            }
            
              
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            // A failed download, like a cancelled one, keeps no partial file and starts no playback.
            new File(getExternalFilesDir(null) + "/" + chakra.getAudioSlug()).delete();
            cancelDownload = true;
        }
        
        return null;
    }
    
    

    /**
     * Runs on the UI thread and parses the published percentage string back into the dialog's 0 to
     * 100 range.
     */
    protected void onProgressUpdate(String... progress) {
       // setting progress percentage
        prgDialog.setProgress(Integer.parseInt(progress[0]));
   }

    @Override
    protected void onPostExecute(String file_url) {
    	
        // Runs on the UI thread; a cancelled or failed download leaves the user on this screen
        // instead of starting playback.
        prgDialog.hide();
        if(cancelDownload == false) {
        	startChakraActivity();
        } 
    }

}

}
