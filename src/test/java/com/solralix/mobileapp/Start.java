/*
 * Launches MainActivity and prints the loaded URL, the user agent, the implementing class of four
 * plugins, and whether the back button is visible. It asserts nothing, so it fails only if the
 * launch or a plugin lookup throws.
 */
package com.solralix.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (create, start, resume) and prints what it then shows. Not a
 * test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = activity.getBridge();
    WebView webView = bridge.getWebView();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The back button is the last child added to the content frame, as in MainActivityTest.
    View backButton = content.getChildAt(content.getChildCount() - 1);
    System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    for (String name : new String[] {"CapacitorHttp", "WebAuthn", "CapacitorCookies", "WebView"}) {
      System.out.println("Plugin " + name + ": " + bridge.getPlugin(name).getInstance().getClass().getName());
    }
    System.out.println("Back button shown: " + (backButton.getVisibility() == View.VISIBLE));
  }
}
