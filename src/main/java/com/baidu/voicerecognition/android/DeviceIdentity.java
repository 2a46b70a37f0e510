/*
 * Returns one device id per install: the first call builds it and stores it under device_id, and
 * later calls read it back.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.android.common.util.Util;

import java.util.UUID;

final class DeviceIdentity
{
  public static String getDeviceId(Context context)
  {
    String deviceId = SettingsStore.getString(context, "device_id", "");

    if (TextUtils.isEmpty(deviceId)) {
      deviceId = generateDeviceId(context);
      SettingsStore.putString(context, "device_id", deviceId);
    }

    return deviceId;
  }

  /**
   * The IMEI, Android ID and a random UUID are joined and hashed with MD5. The UUID makes each
   * generated id different, even on the same device.
   */
  private static String generateDeviceId(Context context) {
    String imei = getImei(context);
    String id = getAndroidId(context);
    String no = UUID.randomUUID().toString();
    String unique = imei + id + no;
    String md5 = Util.toMd5(unique.getBytes(), true);

    return md5;
  }

  /**
   * Empty when no telephony service exists or it reports no id.
   */
  private static String getImei(Context context) {
    String imei = "";
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null) {
      imei = telephonyManager.getDeviceId();
      if (TextUtils.isEmpty(imei)) {
        imei = "";
      }
    }
    return imei;
  }

  private static String getAndroidId(Context context)
  {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // Null or empty becomes "", so the joined string never contains the text null.
    if (TextUtils.isEmpty(id)) {
      id = "";
    }
    return id;
  }
}
