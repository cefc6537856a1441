package com.zalbedex.ads.interstitial;

import A0.h_2;
import A0.q_2;

import ads.AdClickListener;
import ads.AdData;
import ads.AdLogger;
import ads.AdManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import o0.i_2;
import o0.u_2;

public class InterstitialActivity extends Activity {
   public String adImageUrl;
   public AdData adData;
   public ImageView adImageView;
   public AdManager adManager;


   public final void finishWithResult(int resultCode) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("extra_backResult", resultCode);
      returnIntent.putExtra("extra_adPackageName", this.adData.adPackageName);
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
         RequestManager requestManager = Glide.a(this).e.b(this);
         String imageUrl = this.adImageUrl;
         w0.a_2 loadOptions = new RequestBuilder(requestManager.a, requestManager, Drawable.class, requestManager.b).x(imageUrl);
         o0.n_2 scaleStrategy = o0.n_2.b;
         RequestBuilder requestBuilder = (RequestBuilder) loadOptions.i(scaleStrategy, new u_2(), true);
         ImageView targetView = this.adImageView;
         q_2.a();
         h_2.b(targetView);
         w0.a_2 viewOptions;
         if (!w0.a_2.e(requestBuilder.a, 2048) && targetView.getScaleType() != null) {
            switch (targetView.getScaleType()) {
               case CENTER_CROP:
                  viewOptions = requestBuilder.clone().f(o0.n_2.d, new o0.h_2());
                  break;
               case CENTER_INSIDE:
                  viewOptions = requestBuilder.clone().i(o0.n_2.c, new i_2(), false);
                  break;
               case FIT_CENTER:
               case FIT_START:
               case FIT_END:
                  viewOptions = requestBuilder.clone().i(scaleStrategy, new u_2(), false);
                  break;
               case FIT_XY:
                  viewOptions = requestBuilder.clone().i(o0.n_2.c, new i_2(), false);
                  break;
               default:
                  viewOptions = requestBuilder;
                  break;
            }
         } else {
            viewOptions = requestBuilder;
         }

         Class<Bitmap> bitmapClass = Bitmap.class;
         Class transcodeClass = requestBuilder.r;
         x0.a_2 target;
         if (bitmapClass.equals(transcodeClass)) {
            target = new x0.a_2(targetView, 0);
         } else {
            if (!Drawable.class.isAssignableFrom(transcodeClass)) {
               throw new IllegalArgumentException("Unhandled class: " + transcodeClass + ", try .as*(Class).transcode(ResourceTranscoder)");
            }
            target = new x0.a_2(targetView, 1);
         }
         requestBuilder.v(target, null, viewOptions, h_2.a);
      } else {
         this.finishWithResult(0);
      }

   }
}
