package com.zalbedex.ads.interstitial;

import ads.AdClickListener;
import ads.AdData;
import ads.AdLogger;
import ads.AdManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class InterstitialActivity extends Activity {
   public String adImageUrl;
   public AdData adData;
   public ImageView adImageView;
   public AdManager adManager;


   public final void finishWithResult(int resultCode) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("extra_backResult", resultCode);
      returnIntent.putExtra("extra_adPackageName", this.adData == null ? null : this.adData.adPackageName);
      this.setResult(-1, returnIntent);
      this.finish();
   }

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
      this.requestWindowFeature(1);
      this.getWindow().setFlags(1024, 1024);
      this.getWindow().addFlags(128);
      this.setContentView(2131361795);
      AdLogger.resolve("");
      String adConfig = AdLogger.resolve("");
      if (AdManager.instance == null) {
         AdManager.instance = new AdManager(this, adConfig);
      }

      this.adManager = AdManager.instance;
      Bundle extras = this.getIntent().getExtras();
      int bckColor = -16777216;
      if (extras != null) {
         String gpPackageName = extras.getString("extra_gpPackage", null);
         this.adImageUrl = extras.getString("", null);
         String amPackageName = extras.getString("extra_amPackage", null);
         String ssPackageName = extras.getString("extra_ssPackage", null);
         String cpPackageName = extras.getString("", null);
         bckColor = extras.getInt("extra_bckColor", -16777216);
         this.adData = new AdData(null, null, null, null, bckColor, gpPackageName, amPackageName, ssPackageName, cpPackageName);
         if (gpPackageName == null || this.adImageUrl == null) {
            this.finishWithResult(0);
         }
      }

      Window window = this.getWindow();
      window.addFlags(128);
      window.setFlags(1024, 1024);
      window.addFlags(-2147483648);
      window.setNavigationBarColor(bckColor);
      if (this.adData != null) {
         this.adImageView = this.findViewById(2131230784);
         this.adImageView.setBackgroundColor(this.adData.backgroundColor);
         this.adImageView.setOnClickListener(new AdClickListener(this, 0));
         // Load the ad image into the view, fitted to the view's scale type
         Glide.with(this).load(this.adImageUrl).fitCenter().into(this.adImageView);
      } else {
         this.finishWithResult(0);
      }

   }
}
