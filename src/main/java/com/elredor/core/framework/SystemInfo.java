package com.elredor.core.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.elredor.core.util.Log;
import com.elredor.core.util.NetworkStateListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.odinmobile.android.ODIN;

public class SystemInfo
{
    /** The application's context. Retrieved in the init(Context) method. */
    private Context context = null;

    /** Whether this instance has been initialized or not. */
    private boolean initialized = false;

    /**
     * Whether the orientation matrix needs to be remaped on a given callback function or not. It is calculated in the
     * init(Context) using the checkIfTheOrientationMatrixNeedsToBeRemaped(Context) method, and it can be retrieved on
     * the doesTheOrientationMatrixNeedToBeRemaped() method.
     */
    private boolean orientationMatrixNeedsToBeRemaped = false;

    /** Native structure representing SystemUtils pointer. */
    private long nativePtr = 0;

    /** The network listener in charge of detect changes on the network. */
    private NetworkStateListener netListener;

    /** The audio focus listener, given up by end(). */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /** This method will return if the given context needs to remap the orientation matrix. The default display
     * orientation is determined from the device size(width & height): if the width is larger than the height the
     * display is considered landscape, portrait otherwise. This default orientation(which I will call pristine
     * orientation) is then compared with the current display rotation in order to determine if 90 or 270 degrees
     * have to be added to the received coordinates or not.
     * @param context The app's context. It has to be not null.
     * @return True(false) if the orientation matrix need to be remaped(not remaped) on a given callback
     *         function. */
    public static boolean checkIfTheOrientationMatrixNeedsToBeRemaped(final Context context)
    {
        boolean result = false;
        final WindowManager winmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = winmgr.getDefaultDisplay();
        int pristineOrientation = Configuration.ORIENTATION_UNDEFINED;// 1 for portrait, 2 for landscape, 3 for square(will not happen)
        // Width and height are read in the current rotation, so this reflects the display as it is
        // now, and the rotation check below relies on that.
        if(disp.getWidth() < disp.getHeight())
        {
            pristineOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        else if(disp.getWidth() > disp.getHeight())
        {
            pristineOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            pristineOrientation = Configuration.ORIENTATION_SQUARE;
        }
        // getRotation() returns 0 to 3, meaning 0, 90, 180 and 270 degrees.
        final int currentRotation = disp.getRotation();

        // A landscape-natural display at rotation 0 or 2, or a portrait-natural display at
        // rotation 1 or 3, needs remapping. For example, a 1280x800 display at rotation 0 gives
        // true, and the same display at rotation 1 gives false. A square display (3) never needs
        // remapping.
        if((pristineOrientation == Configuration.ORIENTATION_LANDSCAPE && (currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180))
           || (pristineOrientation == Configuration.ORIENTATION_PORTRAIT && (currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270)))
        {
            result = true;
        }

        return result;
    }

    /** Initializes this instance with the given context, registers the network listener and requests the audio
     * focus. A context has to be provided before using this instance otherwise the behaviour of this instance must be
     * considered as undefined.
     * @param context The context of the Application that is using this instance. It has to be not null.
     * @throws IllegalStateException if the instance is already initialized.
     * @throws NullPointerException if the given context is null.*/
    public void init(final Context context)
    {
        if(this.initialized)
        {
            throw new IllegalStateException("Trying to initialize an already " + "initialized " + this.getClass().getName() + " instance.");
        }
        if(context == null)
        {
            throw new NullPointerException("The given context cannot be null.");
        }
        this.context = context;
        this.orientationMatrixNeedsToBeRemaped = SystemInfo.checkIfTheOrientationMatrixNeedsToBeRemaped(context);
        this.initialized = true;

        // A new listener is created on every init(). This is what lets setContext() call end()
        // (which nulls the listener) and then re-register.
        netListener = new NetworkStateListener();

        try
        {
            // NoClassDefFoundError is caught so the app still starts when the OpenUDID library is
            // not packaged. In that case getOpenUDID() returns an empty string.
            OpenUDID_manager.sync(context);
        }
        catch(final NoClassDefFoundError e)
        {
            Log.log(Log.LogLevel.IDTK_LOG_WARNING, e.getLocalizedMessage());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registering it means the broadcastReceiver will be invoked when an event for that filter occurs.
        // A failed registration is ignored.
        try
        {
            // Registration happens after initialized is set. A failure here still leaves the
            // instance initialized, with no receiver registered.
            context.registerReceiver(netListener, intentFilter);
        }
        catch(final IllegalArgumentException e)
        {
        }

        AudioManager audmgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(audmgr != null)
        {
            // Focus is requested for the music stream with permanent gain. Every kind of loss,
            // including duck-able loss, is reported to native as a plain loss.
            this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
            {
                @Override
                public void onAudioFocusChange(final int focusChange)
                {
                    switch(focusChange)
                    {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        nativeAudioFocusLost();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        nativeAudioFocusGained();
                        break;
                    }
                }
            };
            final int result = audmgr.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // Only the failure is logged. The listener may still be called later on focus changes.
            if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            {
                System.err.println("ERROR on SystemUtils.init(): Could not set the audio focus change listener.");
            }
        }
        else
        {
            System.err.println("ERROR on SystemUtils.init(): Could not get the audio system service, in order to set the audio focus change listener.");
        }
    }

    /** Ends this instance by clearing the native pointer, unregistering the network listener and giving up the
     * audio focus. An exception is thrown in the case this instance is not initialized.
     * @throws IllegalStateException if the instance is not initialized.*/
    public void end()
    {
        if(!this.initialized)
        {
            throw new IllegalStateException("Trying to end a non initialized " + this.getClass().getName() + " instance.");
        }

        // The pointer is cleared first so that network callbacks arriving during or after teardown
        // are dropped in notifyNetworkStatusChanged.
        this.nativePtr = 0;
        this.initialized = false;
        this.unregisterNetListener();
        // The audio focus is given up, so its native callbacks stop until the next init().
        final AudioManager audmgr = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if(audmgr != null)
        {
            audmgr.abandonAudioFocus(this.audioFocusListener);
        }
        // After end(), the instance methods that use the context (getDeviceId(), getBundleId())
        // need a fresh init().
        this.context = null;
    }

    /** The only flag that tells if this instance is initialized or not.
     * @return True(False) if this instance is(is not) initialized. */
    public boolean isInitialized()
    {
        return this.initialized;
    }

    /** Sets the context.
     * @param context A non null Context instance.
     * @throws NullPointerException if the given instance is null.
     * @throws IllegalStateException if this instance has not been initialized. */
    public void setContext(final Context context)
    {
        if(!this.isInitialized())
        {
            throw new IllegalStateException("The instance has not been initialized yet.");
        }

        if(context == null)
        {
            throw new NullPointerException("The given context cannot be null.");
        }

        if(context != this.context)
        {
            // Keep the native pointer across end(), because end() zeroes it and init() does not
            // restore it. Without this step, network changes after a context swap would only be
            // logged and never reach the native layer.
            final long ptr = this.nativePtr;
            // end() unregisters the listener from the old context and clears the initialized flag.
            // It must run before init(), which throws if the instance is still initialized.
            this.end();
            this.init(context);
            this.nativePtr = ptr;
        }
    }

    /** Unregister the broadcast listener for connectivity. */
    public void unregisterNetListener()
    {
        try
        {
            // The listener is nulled only when unregistering succeeds. An unregistered receiver
            // throws IllegalArgumentException, which is ignored, so a second call is harmless.
            this.context.unregisterReceiver(this.netListener);
            this.netListener = null;
        }
        catch(final IllegalArgumentException e)
        {

        }
    }

    /** Returns whether the orientation matrix needs to be remaped on a given callback function or not.
     * @return True(false) if the orientation matrix need to be remaped(not remaped) on a given callback
     *         function. */
    public boolean doesTheOrientationMatrixNeedToBeRemaped()
    {
        return this.orientationMatrixNeedsToBeRemaped;
    }

    /** Transforms the given string into an md5 hash with the MessageDigest class using "MD5" as the hash algorithm.
     * @param pString The string to transform. It can not be null.
     * @return The corresponding md5 of the given string. */
    public static String md5(final String pString)
    {
        // This empty string is returned when MD5 is unavailable.
        String result = "";
        try
        {
            final MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset.
            m.update(pString.getBytes());
            final byte[] messageDigest = m.digest();
            final StringBuffer hexString = new StringBuffer();
            for(int i = 0; i < messageDigest.length; i++)
            {
                // Bytes below 0x10 give a single hex digit with no leading zero. The output can
                // therefore be shorter than 32 characters, for example 0x0A becomes "a". Any id
                // built on this format depends on this exact encoding.
                final String h = Integer.toHexString(0xFF & messageDigest[i]);
                hexString.append(h);
            }
            result = hexString.toString();
        }
        catch(final NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /** Returns the device id.
     * @param context An instance of a non null Context.
     * @return The current device id. */
    public static String getDeviceId(final Context context)
    {
        String m_szWLANMAC = "";
        String m_szImei = "";
        String m_szDevIDShort = "";
        String m_szAndroidID = "";

        try
        {
            final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if(wm != null)
            {
                m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
            }
        }
        catch(final Exception e)
        {
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Error getting m_szWLANMAC: " + e.toString());
        }

        try
        {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if(tm != null)
            {
                m_szImei = tm.getDeviceId();
            }
        }
        catch(final Exception e)
        {
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Error getting m_szImei: " + e.toString());
        }

        try
        {
            // The value is "35" followed by one digit per Build field, each digit being the
            // field's length mod 10, so 15 characters in all. For example, BOARD "msm8960" has
            // length 7, so its digit is 7. A null field throws, and then the value stays empty.
            m_szDevIDShort = "35" +
                             (Build.BOARD.length() % 10) +
                             (Build.BRAND.length() % 10) +
                             (Build.CPU_ABI.length() % 10) +
                             (Build.DEVICE.length() % 10) +
                             (Build.DISPLAY.length() % 10) +
                             (Build.HOST.length() % 10) +
                             (Build.ID.length() % 10) +
                             (Build.MANUFACTURER.length() % 10) +
                             (Build.MODEL.length() % 10) +
                             (Build.PRODUCT.length() % 10) +
                             (Build.TAGS.length() % 10) +
                             (Build.TYPE.length() % 10) +
                             (Build.USER.length() % 10); // 13 digits
        }
        catch(final Exception e)
        {
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Error getting m_szDevIDShort: " + e.toString());
        }

        try
        {
            m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(final Exception e)
        {
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Error getting m_szAndroidID: " + e.toString());
        }

        // The parts that could not be read stay empty strings and are left out of the hash. A null
        // returned by a service call is concatenated as the text "null". So the same device can
        // produce different ids depending on permissions and radios.
        return SystemInfo.md5(m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC);
    }

    /** Returns the device id.
     * @return The current device id. */
    public String getDeviceId()
    {
        return SystemInfo.getDeviceId(this.context);
    }

    /** Returns the application version.
     * @return The version name of the application package, default value is 0. */
    public static String getApplicationVersion()
    {
        // "0" is returned if the package lookup fails. A package with no versionName returns null
        // instead.
        String version = "0";
        try
        {
            final Context context = NativeApplication.getInstance().getActivity();
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(final PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /** Returns the bundle id.
     * @param context An instance of a non null Context.
     * @return The package name. */
    public static String getBundleId(final Context context)
    {
        return context.getPackageName();
    }

    /** Returns the bundle id.
     * @return The package name. */
    public String getBundleId()
    {
        return SystemInfo.getBundleId(this.context);
    }

    /** Returns the android version.
     * @return The android version(android OS version). */
    public static String getAndroidVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /** Returns the model of the device.
     * @return The corresponding model. */
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /** Returns the default current locale identifier.
     * @return The corresponding default locale identifier. */
    public static String getCurrentLocaleId()
    {
        // For example, the locale en_US becomes "en-US". Only underscores are replaced.
        return Locale.getDefault().toString().replace("_", "-");
    }

    /** Returns the brand of the device.
     * @return The corresponding brand. */
    public static String getBrand()
    {
        return Build.BRAND;
    }

    /** Returns the model of the device.
     * @return The corresponding model. */
    public static String getModel()
    {
        return SystemInfo.getDeviceModel();
    }

    /** Returns the imei of the device.
     * @return The corresponding imei. */
    public static String getIMEI()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) NativeApplication.getInstance().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // This can throw if the telephony service is absent or the permission is not granted. It
        // does not catch exceptions the way getDeviceId(Context) does.
        return telephonyManager.getDeviceId();
    }

    /** Returns the platform id of the device.
     * @return The corresponding platform id. */
    public static String getPlatformId()
    {
        return Settings.Secure.getString(NativeApplication.getInstance().getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /** Returns the ODIN 1 id of the device.
     * Возвращает ODIN1 устройства.
     * @return Устройство ODIN1 или пустая строка при неудачной попытке. */
    public static String getOdin()
    {
    	String odin = "";
    	try
		{
    		odin = ODIN.getODIN1(NativeApplication.getInstance().getActivity());
		}
		catch(final NoClassDefFoundError e)
		{
			Log.log(Log.LogLevel.IDTK_LOG_WARNING, e.getLocalizedMessage());		
		}
        return odin;
    }

    /**Returns OpenUDID id of the device.
     * Возвращает OpenUDID устройства.
     * @return OpenUDID устройства или пустая строка при неудачной попытке. */
    public static String getOpenUDID()
    {
        String openUDID = "";
        try
        {
        	// The id is read only after sync() in init() has finished initializing the manager.
        	// Before that, this returns an empty string.
        	if(OpenUDID_manager.isInitialized())
        	{
            	openUDID = OpenUDID_manager.getOpenUDID();
        	}
        }
        catch(final NoClassDefFoundError e)
        {}
        return openUDID;
    }    

    /**Returns the manufacturer of the device.
     * Возвращает производителя устройства.
     * @return Наименование производителя. */    
    public static String getManufacturer()
    {
        return android.os.Build.MANUFACTURER;
    } 
    
    /** Checks if device has a valid internet connection at the moment of the query.
     * Проверяет, если устройство имеет допустимое подключение к интернету в момент запроса.
     * @return Возвращает true если устройство имеет подключение к интернету. */
    public static boolean isDeviceOnline()
    {
    	final ConnectivityManager connectivityManager = (ConnectivityManager) NativeApplication.getInstance().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
    	// A null NetworkInfo means there is no active network, and that counts as offline.
    	return (netInfo != null && netInfo.isConnected()) ? true : false;
    } 

    /** Sets native structure representing SystemUtils pointer.
     * @param ptr Native pointer for SystemInfo. */
    public static void setNativeSystemInfoPtr(final long ptr)
    {
        // This writes to the application's shared instance, not to any particular SystemInfo
        // object. That is why it can be static and called from native code.
        NativeApplication.getInstance().getSystemInfo().nativePtr = ptr;
    }

    native void nativeAudioFocusGained();

    native void nativeAudioFocusLost();

    /** Notifies the native layer that the network status has changed.
     * @param networkChanged The new network connection status. */
    public void notifyNetworkStatusChanged(final boolean networkChanged)
    {
        // A zero pointer means native has not registered yet, or end() has run. In that case the
        // event is dropped.
        if(this.nativePtr != 0)
        {
            this.nativeNetworkStatusChanged(this.nativePtr, networkChanged);
        }
        else
        {
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Could not get native pointer in notifyNetworkStatusChanged");
        }
    }

    native void nativeNetworkStatusChanged(final long ptr, final boolean networkChanged);
    
    public static String getCocoonJSVersion()
    {
    	return nativeGetCocoonJSVersion();
    }
    
    
    static native String nativeGetCocoonJSVersion();
}
