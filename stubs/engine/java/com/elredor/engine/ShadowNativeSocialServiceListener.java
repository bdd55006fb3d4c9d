/*
 * Stand-in for the native engine's side of NativeSocialServiceListener: records each of its native
 * calls in the Engine journal, the service pointer first and each data object as the hash map
 * that native code reads from it.
 */
package com.elredor.engine;

import android.com.elredor.service.social.Message;
import android.com.elredor.service.social.NativeSocialServiceListener;
import android.com.elredor.service.social.UserInfo;
import java.util.HashMap;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeSocialServiceListener.class)
public class ShadowNativeSocialServiceListener {
  private static final String NAME = "NativeSocialServiceListener";

  @Implementation
  protected void nativeOnRequestInitializationSucceed(long servicePointer, Object data) {
    Engine.record(NAME, "nativeOnRequestInitializationSucceed", servicePointer, data);
  }

  @Implementation
  protected void nativeOnRequestInitializationFailed(long servicePointer, Object data, String error) {
    Engine.record(NAME, "nativeOnRequestInitializationFailed", servicePointer, data, error);
  }

  @Implementation
  protected void nativeOnRequestLoginSucceed(long servicePointer, UserInfo userInfo) {
    Engine.record(NAME, "nativeOnRequestLoginSucceed", servicePointer, userInfo == null ? null : userInfo.toHashMap());
  }

  @Implementation
  protected void nativeOnRequestLoginFailed(long servicePointer, String error) {
    Engine.record(NAME, "nativeOnRequestLoginFailed", servicePointer, error);
  }

  @Implementation
  protected void nativeOnLogout(long servicePointer) {
    Engine.record(NAME, "nativeOnLogout", servicePointer);
  }

  @Implementation
  protected void nativeOnRequestUserInfoSucceed(long servicePointer, UserInfo userInfo) {
    Engine.record(NAME, "nativeOnRequestUserInfoSucceed", servicePointer, userInfo == null ? null : userInfo.toHashMap());
  }

  @Implementation
  protected void nativeOnRequestUserInfoFailed(long servicePointer, String userID, String error) {
    Engine.record(NAME, "nativeOnRequestUserInfoFailed", servicePointer, userID, error);
  }

  @Implementation
  protected void nativeOnRequestUserImageURLSucceed(long servicePointer, String userID, String imageURL) {
    Engine.record(NAME, "nativeOnRequestUserImageURLSucceed", servicePointer, userID, imageURL);
  }

  @Implementation
  protected void nativeOnRequestUserImageURLFailed(long servicePointer, String userID, String error) {
    Engine.record(NAME, "nativeOnRequestUserImageURLFailed", servicePointer, userID, error);
  }

  @Implementation
  protected void nativeOnRequestUserFriendsUserInfosSucceed(long servicePointer, String userID, UserInfo[] friendsInfo) {
    Engine.record(NAME, "nativeOnRequestUserFriendsUserInfosSucceed", servicePointer, userID, maps(friendsInfo, UserInfo::toHashMap));
  }

  @Implementation
  protected void nativeOnRequestUserFriendsUserInfosFailed(long servicePointer, String userID, String error) {
    Engine.record(NAME, "nativeOnRequestUserFriendsUserInfosFailed", servicePointer, userID, error);
  }

  @Implementation
  protected void nativeOnRequestMessagePublicationSucceed(long servicePointer, Message message) {
    Engine.record(NAME, "nativeOnRequestMessagePublicationSucceed", servicePointer, message == null ? null : message.toHashMap());
  }

  @Implementation
  protected void nativeOnRequestMessagePublicationFailed(long servicePointer, Message message, String error) {
    Engine.record(NAME, "nativeOnRequestMessagePublicationFailed", servicePointer, message == null ? null : message.toHashMap(), error);
  }

  /** Each item as the hash map that native code reads from it. */
  static <T> Object[] maps(T[] items, Function<T, HashMap> toHashMap) {
    if (items == null) {
      return null;
    }
    Object[] maps = new Object[items.length];
    for (int i = 0; i < items.length; i++) {
      maps[i] = toHashMap.apply(items[i]);
    }
    return maps;
  }
}
