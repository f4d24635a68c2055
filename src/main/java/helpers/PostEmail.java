/*
 * Sends a user's campaign, name, email and a fixed opt-in type as a URL-encoded form POST to the
 * address in the "signup.url" system property. post() hands the user to an AsyncTask so the
 * request runs off the UI thread. The static POST blocks until the response arrives, discards the
 * body unread and only logs exceptions. Its returned string is always empty.
 */
package helpers;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import objects.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PostEmail {

	private User user;

	public PostEmail(User user) {
		this.user = user;
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public void post() {
		new HttpAsyncTask().execute(user);
	}
	
	/**
	 * The Boolean result is always true, and no onPostExecute reads it, so callers of post() learn
	 * nothing about success.
	 */
	private class HttpAsyncTask extends AsyncTask<User, Boolean, Boolean> {
	    @Override
	    protected Boolean doInBackground(User... user) {
	    	POST(user[0]);
	        return true;
	    }
	}

    public static String POST(User user){
        String result = "";
        try {

            HttpClient httpclient = new DefaultHttpClient();

            // make POST request to the given URL
            HttpPost httppost = new HttpPost(System.getProperty("signup.url", "https://signup.example/addsubscriber/regular"));
			Log.i("info", "User is" + user.getCampaign());

            // The 2 is only an initial capacity; the list grows to the four form fields added
            // below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    		nameValuePairs.add(new BasicNameValuePair("campaign", user.getCampaign()));
    		nameValuePairs.add(new BasicNameValuePair("name", user.getName()));
    		nameValuePairs.add(new BasicNameValuePair("optintype", "android"));
    		nameValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
    		// Values are percent-encoded as UTF-8, so non-ASCII names survive the form encoding.
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    		HttpResponse response = httpclient.execute(httppost);
    		
           	HttpEntity entity = response.getEntity();

            if (entity != null) {

                // the response body is not used, just close it
                 InputStream instream = entity.getContent();
                 instream.close();
            }
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            Log.i("InputStream", e.getLocalizedMessage());
        }

        return result;
    }
}
