/*
 * Shows a full-screen image ad. The launching intent supplies an image URL, several package names
 * and a background colour. These are packed into an AdData, the colour is painted behind the image
 * and on the navigation bar, and Glide loads the image into the view. Taps on the image go to an
 * AdClickListener. Every exit runs through finishWithResult, which reports an outcome code and the
 * ad's package name back to the caller.
 */
package com.zalbedex.ads.interstitial;

import ads.AdClickListener;
import ads.AdData;
import ads.AdLogger;
import ads.AdManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalbedex.virtualcigarettesimulator.R;

public class InterstitialActivity extends Activity {
   public String adImageUrl;
   public AdData adData;
   public ImageView adImageView;
   public AdManager adManager;


   /**
    * The outcome travels in the "extra_backResult" extra, because the activity result itself is
    * always RESULT_OK. A value of 1 marks a dismissal by the user and 0 marks missing ad data.
    */
   public final void finishWithResult(int resultCode) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("extra_backResult", resultCode);
      // Null goes out as the package when no AdData was built, which happens only when the intent
      // carried no extras.
      returnIntent.putExtra("extra_adPackageName", this.adData == null ? null : this.adData.adPackageName);
      this.setResult(RESULT_OK, returnIntent);
      this.finish();
   }

   /**
    * It is public and takes a View, so a layout can bind it as an onClick handler. Closing reports
    * the same code as pressing Back.
    */
   public void closeAd(View view) {
      this.finishWithResult(1);
   }

   @Override
   public final void onBackPressed() {
      this.finishWithResult(1);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      this.setContentView(R.layout.activity_interstitial);
      AdLogger.resolve("");
      String adConfig = AdLogger.resolve("");
      // One AdManager is shared across launches. It is created on the first run and reused
      // afterwards, so adConfig only reaches the constructor that first time.
      if (AdManager.instance == null) {
         AdManager.instance = new AdManager(this, adConfig);
      }

      this.adManager = AdManager.instance;
      Bundle extras = this.getIntent().getExtras();
      // Black stays the navigation bar colour when there are no extras or no "extra_bckColor"
      // entry.
      int bckColor = Color.BLACK;
      if (extras != null) {
         String gpPackageName = extras.getString("extra_gpPackage", null);
         this.adImageUrl = extras.getString("", null);
         String amPackageName = extras.getString("extra_amPackage", null);
         String ssPackageName = extras.getString("extra_ssPackage", null);
         String cpPackageName = extras.getString("", null);
         bckColor = extras.getInt("extra_bckColor", Color.BLACK);
         this.adData = new AdData(null, null, null, null, bckColor, gpPackageName, amPackageName, ssPackageName, cpPackageName);
         // Both the Play package and the image URL are required; if either is missing, result 0 is
         // reported.
         if (gpPackageName == null || this.adImageUrl == null) {
            this.finishWithResult(0);
         }
      }

      Window window = this.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setNavigationBarColor(bckColor);
      if (this.adData != null) {
         this.adImageView = this.findViewById(R.id.ad_image);
         this.adImageView.setBackgroundColor(this.adData.backgroundColor);
         this.adImageView.setOnClickListener(new AdClickListener(this, 0));
         // Load the ad image into the view, fitted to the view's scale type
         Glide.with(this).load(this.adImageUrl).fitCenter().into(this.adImageView);
      } else {
         this.finishWithResult(0);
      }

   }
}
