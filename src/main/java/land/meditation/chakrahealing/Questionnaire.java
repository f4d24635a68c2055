/*
 * Runs a short questionnaire on a single screen, moving from question one to two or three by
 * swapping which panel is visible, and then collects a name and e-mail address. Each answer
 * listener records its choice in q1 or q2 before calling changeQuestion, which redraws the panels
 * and title images. On submit, the recorded answers and the trimmed text fields go to
 * submitQuestionnaire. That method validates the input, builds a User, posts it with PostEmail,
 * saves the user's details in shared preferences and replaces this screen with MainActivity.
 */
package land.meditation.chakrahealing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import helpers.PostEmail;

import land.meditation.chakra.R;

import objects.User;

public class Questionnaire extends Activity {
	/**
	 * Only changeQuestion sets this; values 2 and 3 each select a screen layout.
	 */
	private int currentQuestion = 0;
	private String email = "";
	private String name = "";
	private String type = "";
	/**
	 * q1 takes 1 to 3 and q2 takes 1 to 4. q2 stays 0 when the first answer is 2 or 3, because
	 * that path skips question two; both values go to determineType unchanged.
	 */
	private int q1 = 0;
	private int q2 = 0;
	private View q1View;
	private View q2View;
	private View q3View;
	private User user;
	ImageView mainTitle;
	ImageView question;
	
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.questionnaire);
  
  question = (ImageView) findViewById(R.id.question);
  mainTitle = (ImageView) findViewById(R.id.maintitle);
  ImageView q1a1 = (ImageView)findViewById(R.id.q1a1);
  ImageView q1a2 = (ImageView)findViewById(R.id.q1a2);
  ImageView q1a3 = (ImageView)findViewById(R.id.q1a3);
  ImageView q2a1 = (ImageView)findViewById(R.id.q2a1);
  ImageView q2a2 = (ImageView)findViewById(R.id.q2a2);
  ImageView q2a3 = (ImageView)findViewById(R.id.q2a3);
  ImageView q2a4 = (ImageView)findViewById(R.id.q2a4);
  ImageView submitButton = (ImageView)findViewById(R.id.submit);
  final EditText nameText = (EditText) findViewById(R.id.name);
  final EditText emailText = (EditText) findViewById(R.id.email);
  q1View = findViewById(R.id.question1);
  q2View = findViewById(R.id.question2);
  q3View = findViewById(R.id.question3);
  
  // Answer 1 leads to question two, while answers 2 and 3 jump straight to question three.
  q1a1.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    q1 = 1;
    changeQuestion(2);
   }
  });
  
  q1a2.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    q1 = 2;
    changeQuestion(3);
   }
  });
  
  q1a3.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    q1 = 3;
    changeQuestion(3);
   }
  });
  
  q2a1.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    q2 = 1;
    changeQuestion(3);
   }
  });
  
  q2a2.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    q2 = 2;
    changeQuestion(3);
   }
  });
  
  q2a3.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    q2 = 3;
    changeQuestion(3);
   }
  });
  
  q2a4.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
    q2 = 4;
    changeQuestion(3);
   }
  });
  
  submitButton.setOnClickListener(new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
	   
    // The fields are read only at submit time and trimmed, so surrounding spaces neither fail the
    // e-mail check nor count toward the name length.
    name = nameText.getText().toString().trim();
    email = emailText.getText().toString().trim();
    submitQuestionnaire();
   }
  });
  
  
 }
 
 /**
  * The e-mail is checked before the name. Either failure shows a dialog and keeps this screen with
  * the fields untouched, so the user can correct and resubmit.
  */
 private void submitQuestionnaire(){
	 //Validate e-mail
	 if(PostEmail.isValidEmail(email)){
		 //Validate name
		 if(name.length() >= 2 && name.length() <= 35){
			 //Determine Type
			 user = new User(name, email);
			 // The type is set from both answers before the campaign is derived, and the log line
			 // then reports both values.
			 user.determineType(q1, q2);
			 user.determineCampaignFromType();
			 Log.i("info", user.getType() + " is " + user.getCampaign() + q1 + " " + q2);
			 PostEmail p = new PostEmail(user);
			 p.post();
			  // commit writes the preferences synchronously, so the saved values are stored before
			  // MainActivity starts.
			  getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
			  .putString("name", user.getName())
			  .putString("email", user.getEmail())
			  .putString("gender", user.getGender())
			  .putString("type", user.getType())
			  .commit();
			  
			  Intent myIntent = new Intent(this, MainActivity.class);
			  this.startActivity(myIntent);
			  // Finishing removes the questionnaire from the back stack, so pressing back in
			  // MainActivity does not return here.
			  finish();
		 }else{
			 AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 alert.setTitle("Invalid name");
			 alert.setMessage("The name you entered is either too long or too short. Please re-enter your first name.");

			 alert.setPositiveButton("OK", null);
			 alert.show();
		 }
	 }else{
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 alert.setTitle("Invalid e-mail address");
		 alert.setMessage("The e-mail address you entered appears to be invalid. Please re-enter your e-mail address.");

		 alert.setPositiveButton("OK", null);
		 alert.show();
	 }
 }
 
 private void changeQuestion(int newQuestion){
	 currentQuestion = newQuestion;
	 replaceScreenElements();
 }
 
 /**
  * Shows exactly one of the three panels and swaps the title and question images to match; values
  * other than 2 and 3 leave the screen as it is.
  */
 private void replaceScreenElements(){
	 if(currentQuestion == 1){
		 
	 }
	 else if(currentQuestion == 2){
		 this.q1View.setVisibility(View.INVISIBLE);
		 this.q2View.setVisibility(View.VISIBLE);
		 this.q3View.setVisibility(View.INVISIBLE);
		 
		 mainTitle.setImageResource(R.drawable.q2title);
		 question.setImageResource(R.drawable.q2q);
		 
	 }else if(currentQuestion == 3){
		 this.q1View.setVisibility(View.INVISIBLE);
		 this.q2View.setVisibility(View.INVISIBLE);
		 this.q3View.setVisibility(View.VISIBLE);
		 
		 mainTitle.setImageResource(R.drawable.q3title);
		 question.setImageResource(R.drawable.q3q);
		 
	 }
 }
 

 

}
