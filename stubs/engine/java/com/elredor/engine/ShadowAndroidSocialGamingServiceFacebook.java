/*
 * Stand-in for the native engine's side of AndroidSocialGamingServiceFacebook: records each
 * answer to an engine callback pointer in the Engine journal.
 */
package com.elredor.engine;

import android.com.elredor.service.social.AndroidSocialGamingServiceFacebook;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidSocialGamingServiceFacebook.class)
public class ShadowAndroidSocialGamingServiceFacebook {
  @Implementation
  protected void nativeCallCallback(long callbackPtr, String jsonMessage) {
    Engine.record("AndroidSocialGamingServiceFacebook", "nativeCallCallback", callbackPtr, jsonMessage);
  }
}
