package com.elredor.core.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elredor.core.util.AccelerometerManager;
import com.elredor.core.util.ActivityNotifier;
import com.elredor.core.util.Dimension2D;
import com.elredor.core.util.FileSystem;
import com.elredor.core.util.GLEventProcessor;
import com.elredor.core.util.GLSurfaceView;
import com.elredor.core.util.GUIUtils;
import com.elredor.core.util.ImageBytes;
import com.elredor.core.util.ImageUtils;
import com.elredor.core.util.LocationManager;
import com.elredor.core.util.Log;
import com.elredor.core.util.OrientationManager;
import com.elredor.core.util.RotationManagerSensorFusion;
import com.elredor.core.util.Scheduler;
import com.elredor.core.util.ScreenCapturer;
import com.elredor.core.util.TextImageUtils;
import com.elredor.core.util.TouchEventsHandlingLayout;
import com.elredor.core.util.Vibrator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A singleton class which manages the native application.
 * <p>
 * It provides different utility methods to work with the different android
 * components.
 */
public class NativeApplication {

    public enum ProcessEventMode {
        RUN_EVENT_IF_GL_INACTIVE, CANCEL_EVENT_IF_GL_INACTIVE, QUEUE_EVENT_IF_GL_INACTIVE
    }

    public interface ExternalEventProcessor {
        public void processEvent(Runnable runnable);
    }

    static private NativeApplication instance = null;

    private boolean initialized = false;

    // Activity Stuff
    private Activity activity = null;

    private ActivityNotifier activityNotifier = null;

    // Rendering stuff
    private TouchEventsHandlingLayout touchEventsHandlingLayout = null;

    private GLSurfaceView glSurfaceView = null;

    private GLEventProcessor glEventProcessor = null;

    private NativeApplicationLifeCycleManager nativeApplicationActivityLifeCycleManager = null;

    // Components
    private Scheduler scheduler = new Scheduler();

    private FileSystem fileSystem = null;

    private SystemInfo systemInfo = null;

    private NativeAlertDialogManager nativeAlertDialogManager = null;

    private NativeProgressDialogManager nativeProgressDialogManager = null;

    private NativeTextDialogManager nativeTextDialogManager = null;

    private NativeWebUtils nativeWebUtils = null;

    private LocationManager locationManager = null;

    private NativeLocationListener nativeLocationListener = null;

    private Vibrator vibrator = null;

    private OrientationManager orientationManager = null;

    private boolean glEventProcessorEnabled = true;

    private AccelerometerManager accelerometerManager = null;

    private NativeAccelerometerListener nativeAccelerometerListener = null;

    private RotationManagerSensorFusion rotationManager = null;

    private NativeRotationListener nativeRotationListener = null;

    private ExternalEventProcessor externalEventProcessor = null;

    private boolean usingAsViewComponent;

    /**
     * Lazily creates the shared instance; this check is not synchronized.
     */
    static public NativeApplication getInstance() {
        if (instance == null) {
            instance = new NativeApplication();
        }

        return instance;
    }

    /**
     * Only drops the reference; it does not call end, so callers should end the instance first.
     */
    static public void releaseInstance() {
        instance = null;
    }

    public void init(final Activity activity, final ActivityNotifier activityNotifier,
            final TouchEventsHandlingLayout touchEventsHandlingLayout, GLSurfaceView glSurfaceView,
            Bundle savedInstanceState) {
        // Initialization is one-shot; end must be called before init can run again.
        if (this.initialized) {
            throw new IllegalStateException(
                    "Trying to initialize an already initialized " + getClass().getName() + " instance.");
        }

        if (activity == null) {
            throw new NullPointerException("The given activity cannot be null.");
        }

        if (activityNotifier == null) {
            throw new NullPointerException("The given activity notifier cannot be null.");
        }

        if (touchEventsHandlingLayout == null) {
            throw new NullPointerException("The given view group cannot be null.");
        }

        // Step 1. Initialize member variables.
        this.activity = activity;
        this.activityNotifier = activityNotifier;
        this.touchEventsHandlingLayout = touchEventsHandlingLayout;

        // Use the given GLSurfaceView if there is one
        if (glSurfaceView != null) {
            this.glSurfaceView = glSurfaceView;
        } else if (this.nativeUseOpenGL()) { // Create our own GLSurfaceView
                                             // from code.
            glSurfaceView = new GLSurfaceView(activity);
            this.glSurfaceView = glSurfaceView;
        }

        if (glSurfaceView != null) {
            glSurfaceView.setFocusableInTouchMode(true);
            glSurfaceView.requestFocus();
        }

        // Create managers/listeners/etc.
        this.scheduler = new Scheduler();
        this.fileSystem = new FileSystem();
        this.systemInfo = new SystemInfo();
        this.nativeApplicationActivityLifeCycleManager = new NativeApplicationLifeCycleManager();
        this.nativeAlertDialogManager = new NativeAlertDialogManager();
        this.nativeProgressDialogManager = new NativeProgressDialogManager();
        this.nativeTextDialogManager = new NativeTextDialogManager();
        this.nativeWebUtils = new NativeWebUtils();
        this.locationManager = new LocationManager();
        this.nativeLocationListener = new NativeLocationListener();
        this.orientationManager = new OrientationManager();
        this.vibrator = new Vibrator();
        this.accelerometerManager = new AccelerometerManager();
        this.nativeAccelerometerListener = new NativeAccelerometerListener();
        this.rotationManager = new RotationManagerSensorFusion();
        this.nativeRotationListener = new NativeRotationListener();

        // Step 2. Initialize components

        // Scheduler is initialized first.
        this.scheduler.init(this.activity);
        this.fileSystem.init(this.activity);
        this.systemInfo.init(this.activity);
        this.nativeAlertDialogManager.init(this.activity);
        this.nativeProgressDialogManager.init(this.activity);
        this.nativeTextDialogManager.init(this.activity);
        this.nativeWebUtils.init();
        this.locationManager.init(this.activity);
        this.orientationManager.init(this.activity);
        this.vibrator.init(this.activity);
        this.accelerometerManager.init(this.activity);
        this.rotationManager.init(this.activity);

        // Step 3. Link components, adding the lifecycle manager as activity listener.
        this.activityNotifier.addActivityListener(this.nativeApplicationActivityLifeCycleManager);

        if (this.glSurfaceView != null) {
            this.glEventProcessor = new GLEventProcessor();
            this.glEventProcessor.init(glSurfaceView);

            glSurfaceView.addGLSurfaceViewListener(this.glEventProcessor);
            glSurfaceView.addGLSurfaceViewRenderer(this.glEventProcessor);

            glSurfaceView.addGLSurfaceViewRenderer(this.nativeApplicationActivityLifeCycleManager);

            glSurfaceView.addTouchListener(this.nativeApplicationActivityLifeCycleManager);
            glSurfaceView.addGestureListener(this.nativeApplicationActivityLifeCycleManager);

            // Attach the GL event processor to the activity
            this.activityNotifier.addActivityListener(this.glEventProcessor);
        }

        this.orientationManager.addOrientationListener(this.nativeApplicationActivityLifeCycleManager);

        // Attach the orientation manager to the activity
        this.activityNotifier.addActivityListener(this.orientationManager);

        this.locationManager.addLocationListener(this.nativeLocationListener);

        this.accelerometerManager.addAccelerometerListener(this.nativeAccelerometerListener);

        this.rotationManager.addRotationListener(this.nativeRotationListener);

        // Marked initialized before onCreate is forwarded, so calls made during onCreate pass the
        // initialized checks.
        this.initialized = true;

        // Step 4. Forward the activity creation to the lifecycle manager.
        this.nativeApplicationActivityLifeCycleManager.onCreate(savedInstanceState);
    }

    public void end() {
        if (!this.initialized) {
            throw new IllegalStateException("Trying to end a non initialized " + getClass().getName()
                    + " instance.");
        }

        // 1. Unlink components.
        if (this.glSurfaceView != null) {
            this.glSurfaceView.removeGLSurfaceViewListener(this.glEventProcessor);
            this.glSurfaceView.removeGLSurfaceViewRenderer(this.glEventProcessor);

            this.glSurfaceView.removeGLSurfaceViewRenderer(this.nativeApplicationActivityLifeCycleManager);

            this.glSurfaceView.removeTouchListener(this.nativeApplicationActivityLifeCycleManager);
            this.glSurfaceView.removeGestureListener(this.nativeApplicationActivityLifeCycleManager);

            this.glEventProcessor.end();
        }

        // Orientation manager
        this.orientationManager.removeOrientationListener(this.nativeApplicationActivityLifeCycleManager);
        // Removes every activity listener, including the GL event processor and orientation
        // manager added in init.
        this.activityNotifier.removeAllActivityListeners();

        this.locationManager.removeLocationListener(this.nativeLocationListener);

        this.accelerometerManager.removeAccelerometerListener(this.nativeAccelerometerListener);

        this.rotationManager.removeRotationListener(this.nativeRotationListener);

        // 2. Release and end all components.
        this.scheduler.end();
        this.fileSystem.end();
        this.systemInfo.end();
        this.nativeAlertDialogManager.end();
        this.nativeProgressDialogManager.end();
        this.nativeTextDialogManager.end();
        this.locationManager.end();
        this.nativeWebUtils.end();
        this.orientationManager.end();
        this.vibrator.end();
        this.accelerometerManager.end();
        this.rotationManager.end();

        // 3. Clean up.
        this.glEventProcessor = null;
        this.scheduler = null;
        this.fileSystem = null;
        this.systemInfo = null;
        this.nativeAlertDialogManager = null;
        this.nativeProgressDialogManager = null;
        this.nativeTextDialogManager = null;
        this.nativeWebUtils = null;
        this.locationManager = null;
        this.orientationManager = null;
        this.vibrator = null;
        this.accelerometerManager = null;
        this.rotationManager = null;
        this.externalEventProcessor = null;
        this.nativeApplicationActivityLifeCycleManager = null;

        this.glSurfaceView = null;

        GUIUtils.removeEverything(this.touchEventsHandlingLayout);
        this.touchEventsHandlingLayout = null;

        this.activity = null;

        this.initialized = false;

        // Requests a collection after all references have been dropped; the runtime may ignore it.
        System.gc();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    // Replaces the activity used by the application and its components.
    public void setActivity(Activity activity) {
        if (!this.initialized) {
            throw new IllegalStateException("The instance has not been initialized yet.");
        }

        if (activity == null) {
            throw new NullPointerException("The given activity cannot be null.");
        }

        // The dialog manager for alerts and web utils are not given the new activity here.
        this.activity = activity;
        this.scheduler.setActivity(activity);
        this.fileSystem.setContext(activity);
        this.systemInfo.setContext(activity);
        this.nativeProgressDialogManager.setActivity(activity);
        this.nativeTextDialogManager.setActivity(activity);
        this.locationManager.setActivity(activity);
        this.orientationManager.setContext(activity);
        this.vibrator.setContext(activity);
        this.accelerometerManager.setContext(activity);
        this.rotationManager.setContext(activity);
    }

    /**
     * Unlike init, the new surface must not be null, since it is used directly below.
     */
    public void setGLSurfaceView(final GLSurfaceView newGLSurfaceView) {
        // 1. Clean up old context if it was using openGL
        if (this.glSurfaceView != null) {
            // Unlink components
            this.glSurfaceView.removeGLSurfaceViewListener(this.glEventProcessor);
            this.glSurfaceView.removeGLSurfaceViewRenderer(this.glEventProcessor);
            this.glSurfaceView.removeGLSurfaceViewRenderer(this.nativeApplicationActivityLifeCycleManager);

            this.glSurfaceView.removeTouchListener(this.nativeApplicationActivityLifeCycleManager);
            this.glSurfaceView.removeGestureListener(this.nativeApplicationActivityLifeCycleManager);

            // The old processor is detached from activity events before it is ended, so it
            // receives no further lifecycle calls.
            this.activityNotifier.removeActivityListener(this.glEventProcessor);

            this.glEventProcessor.end();
        }

        // 2. Create components just as in init method.
        this.glSurfaceView = newGLSurfaceView;
        this.glEventProcessor = new GLEventProcessor();
        this.glEventProcessor.init(this.glSurfaceView);

        // 3. Link components
        this.glSurfaceView.addGLSurfaceViewListener(this.glEventProcessor);
        this.glSurfaceView.addGLSurfaceViewRenderer(this.glEventProcessor);

        this.glSurfaceView.addGLSurfaceViewRenderer(this.nativeApplicationActivityLifeCycleManager);

        this.glSurfaceView.addTouchListener(this.nativeApplicationActivityLifeCycleManager);
        this.glSurfaceView.addGestureListener(this.nativeApplicationActivityLifeCycleManager);

        // Attach the GL event processor to the activity
        this.activityNotifier.addActivityListener(this.glEventProcessor);
    }

    public Activity getActivity() {
        return this.activity;
    }

    public GLSurfaceView getGLSurfaceView() {
        return this.glSurfaceView;
    }

    public Scheduler getScheduler() {
        return this.scheduler;
    }

    public OrientationManager getOrientationManager() {
        return this.orientationManager;
    }

    public SystemInfo getSystemInfo() {
        return this.systemInfo;
    }

    public NativeApplicationLifeCycleManager getApplicationLifeCycleManager() {
        return this.nativeApplicationActivityLifeCycleManager;
    }

    public NativeWebUtils getWebUtils() {
        return this.nativeWebUtils;
    }

    public Vibrator getVibrator() {
        return this.vibrator;
    }

    public LocationManager getLocationManager() {
        return this.locationManager;
    }

    public AccelerometerManager getAccelerometerManager() {
        return this.accelerometerManager;
    }

    public RotationManagerSensorFusion getRotationManager() {
        return this.rotationManager;
    }

    public int getWindowWidth() {
        final Window window = this.activity.getWindow();
        final View view = window.getDecorView();

        return view.getWidth();
    }

    public int getWindowHeight() {
        final Window window = this.activity.getWindow();
        final View view = window.getDecorView();

        return view.getHeight();
    }

    public void enableGLEventsProcessor() {
        this.glEventProcessorEnabled = true;
    }

    public void disableGLEventProcessor() {
        this.glEventProcessorEnabled = false;
    }

    public void setExternalEventProcessor(ExternalEventProcessor externalEventProcessor) {
        this.externalEventProcessor = externalEventProcessor;
    }

    public void processEvent(Runnable runnable) {
        this.processEvent(runnable, ProcessEventMode.RUN_EVENT_IF_GL_INACTIVE);
    }

    public void processEvent(Runnable runnable, ProcessEventMode mode) {
        // Events that arrive before init are logged and discarded, not queued.
        if (!this.initialized) {
            Log.log(Log.LogLevel.IDTK_LOG_WARNING, "Event received without a native application initilized yet. Ignoring.");
        } else {
            // An external processor, once set, takes every event and the mode is not consulted.
            if (this.externalEventProcessor != null) {
                this.externalEventProcessor.processEvent(runnable);
            } else {
                // Events go to the GL queue when a surface exists and GL processing is enabled or
                // the mode is QUEUE; otherwise CANCEL mode drops them and the other modes run them
                // at once on the calling thread.
                if ((this.glEventProcessorEnabled || mode == ProcessEventMode.QUEUE_EVENT_IF_GL_INACTIVE)
                        && this.glSurfaceView != null) {
                    this.glEventProcessor.processEvent(runnable);
                } else if (mode != ProcessEventMode.CANCEL_EVENT_IF_GL_INACTIVE) {
                    runnable.run();
                }
            }
        }
    }

    public boolean isGLActive() {
        return this.glEventProcessor != null && this.glEventProcessor.isInitialized()
                && this.glEventProcessor.isGLActive();
    }

    public int getWidth() {
        if (!this.initialized) {
            throw new IllegalStateException("The instance has not been initialized yet.");
        }

        // With a GL surface the size comes from the GL event processor; otherwise from the
        // window's decor view, which is 0 before layout.
        return this.glSurfaceView != null ? this.glEventProcessor.getWidth() : this.getWindowWidth();
    }

    public int getHeight() {
        if (!this.initialized) {
            throw new IllegalStateException("The instance has not been initialized yet.");
        }

        return this.glSurfaceView != null ? this.glEventProcessor.getHeight() : this.getWindowHeight();
    }

    /**
     * Returns whether the current class usage is as an embedded component (true)
     * or as a standalone component (false).
     * 
     * @return the current usage of the class.
     */
    public boolean isUsingFrameworkAsViewComponent() {
        return this.usingAsViewComponent;
    }

    /**
     * Sets the current usage of the class. If true, a view component is
     * assumed, if false, a standalone component is used.
     * 
     * @param value
     *            its current usage.
     */
    public void setUsingFrameworkAsViewComponent(boolean value) {
        this.usingAsViewComponent = value;
    }

    /**
     * Stops all the glSurface activity, including the renderer. Used for
     * creating a new GL context but still not having a null gl surface
     */
    public void killGLSurfaceView() {
        if (this.glSurfaceView != null) {
            // Hiding the view and switching to render-on-demand stops continuous frames while
            // keeping the surface object non-null.
            this.glSurfaceView.setVisibility(View.GONE);
            this.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        // After the surface is stopped, every event runs directly on the calling thread through
        // this processor instead of the GL queue.
        this.externalEventProcessor = new NativeApplication.ExternalEventProcessor() {
            public void processEvent(Runnable runnable) {
                runnable.run();
            }
        };
    }

    /**
     * Stops all the glSurface activity, including the renderer. Used for
     * creating a new GL context but still not having a null gl surface
     */
    public static void killCurrentGLSurfaceView() {
        // Runs on the UI thread because it changes view visibility; requires the instance to exist
        // and hold an activity.
        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.killGLSurfaceView();
            }
        });
    }

    /* package private */native boolean nativeAutoRotateOnInterfaceOrientationChange(int mask);

    public native boolean nativeUseOpenGL();

    /* package private */native boolean nativeBackPressed();

    /* package private */native void nativeScreenCaptureCallback(ImageBytes imageBytes, long tag);

    /**
     * Kills the current process.
     */
    public static void forceToFinish() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Allows or disables the device's auto lock for screen tasks.
     */
    public static void setAutoLockEnabled(final boolean enabled) {
        if (instance.activity instanceof NativeApplicationActivity) {
            instance.activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again inside the runnable because the instance may be released
                    // before the UI thread runs it.
                    if (instance != null) {
                        ((NativeApplicationActivity) instance.activity).setAutoLockEnabled(enabled);
                    }
                }
            });
        }
    }

    /**
     * Requests the activity orientation according to the orientations the
     * native side allows to auto rotate to: user choice if both landscape and
     * portrait are allowed, landscape if only landscape is, portrait otherwise.
     */
    public static void forceOrientation() {
        // Masks 2 and 1 are passed to the native side to ask about landscape and portrait
        // respectively.
        boolean autoRotateLandscape = instance.nativeAutoRotateOnInterfaceOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
        boolean autoRotatePortrait = instance.nativeAutoRotateOnInterfaceOrientationChange(Configuration.ORIENTATION_PORTRAIT);

        int orientation;

        if (autoRotateLandscape && autoRotatePortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else if (autoRotateLandscape) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        instance.activity.setRequestedOrientation(orientation);
    }

    /**
     * Verifies that the given storage type is available.
     * 
     * @see FileSystem.StorageType
     * 
     * @param storageType
     *            Type of the storage we are checking.
     * @param writeAccess
     *            Whether we need write access.
     * 
     * @return true if it is available and we have the required kind of access,
     *         false otherwise.
     */
    public static boolean isStorageAvailable(FileSystem.StorageType storageType, boolean writeAccess) {
        return FileSystem.isStorageAvailable(storageType, writeAccess);
    }

    /**
     * Returns the absolute path for the given StorageType.
     * 
     * @param storageType
     *            to which the absolute path is requested.
     * 
     * @return the absolute path for the given StorageType.
     */
    public static String getAbsolutePathForStorageType(FileSystem.StorageType storageType) {
        return instance.fileSystem.getAbsolutePathForStorageType(storageType);
    }

    /**
     * Creates a directory on the given storage type with the given relative
     * path.
     * 
     * @param storageType
     *            The type the storage that contains the given relativePath.
     * @param relativeDirectoryPath
     *            The relative path for the directory we want to create.
     * 
     * @return whether the directory could be created.
     */
    public static boolean createDirectory(FileSystem.StorageType storageType, String relativeDirectoryPath) {
        return instance.fileSystem.createDirectory(storageType, relativeDirectoryPath);
    }

    /**
     * Check if a given relativeFilePath to fileStorageType exists
     * 
     * @param fileStorageType
     *            The type of the storage we have to check the file.
     * @param relativeFilePath
     *            The relative path to the given fileStorageType.
     * @return Returns whether the given file or directory exists on the
     *         previously specified file storage.
     */
    public static boolean exists(FileSystem.StorageType fileStorageType, String relativeFilePath) {
        return instance.fileSystem.exists(fileStorageType, relativeFilePath);
    }

    /**
     * Check the size of a given relativeFilePath to a fileStorageType.
     * 
     * @param fileStorageType
     *            The type of the storage we have to check the file.
     * @param relativeFilePath
     *            The relative path to the given fileStorageType.
     * @return Returns the size of the given file.
     */
    public static long getFileSize(FileSystem.StorageType fileStorageType, String relativeFilePath) {
        return instance.fileSystem.getFileSize(fileStorageType, relativeFilePath);
    }

    /**
     * Checks if a dirPath to a previously given fileStorageType is a file.
     * 
     * @param fileStorageType
     *            The type the storage that contains the given relativePath.
     * @param relativeFilePath
     *            The relative path to the file or directory from the
     *            fileStorageType.
     * @return Returns whether the relative path to the fileStorageType is a
     *         file.
     */
    public static boolean isFile(FileSystem.StorageType fileStorageType, String relativeFilePath) {
        return instance.fileSystem.isFile(fileStorageType, relativeFilePath);
    }

    /**
     * Checks if a dirPath to a previously given fileStorageType is a directory.
     * 
     * @param fileStorageType
     *            The type the storage that contains the given relativePath.
     * @param relativeFilePath
     *            The relative path to the file or directory from the
     *            fileStorageType.
     * @return Returns whether the relative path to the fileStorageType is a
     *         directory.
     */
    public static boolean isDirectory(FileSystem.StorageType fileStorageType, String relativeFilePath) {
        return instance.fileSystem.isDirectory(fileStorageType, relativeFilePath);
    }

    /**
     * Loads a file from a given path in a storage type and returns its
     * associated bytes.
     * 
     * @param fileStorageType
     *            The type the storage that contains the given relativePath.
     * @param relativeFilePath
     *            The relative path to the file from the fileStorageType.
     * @return Returns the file bytes.
     */
    public static byte[] loadFile(FileSystem.StorageType fileStorageType, String relativeFilePath) {
        return instance.fileSystem.loadFile(fileStorageType, relativeFilePath);
    }

    /**
     * Saves data to a given relativeFilePath to fileStorageType.
     * 
     * @param fileStorageType
     *            The type the storage that will contain the given
     *            relativeFilePath.
     * @param relativeFilePath
     *            The relative path to the fileStorageType where the file
     *            should be saved.
     * @param data
     *            The data for the given file that should be saved.
     * @throws IOException
     */
    public static void saveFile(FileSystem.StorageType fileStorageType, String relativeFilePath, byte[] data)
            throws IOException {
        instance.fileSystem.saveFile(fileStorageType, relativeFilePath, data);
    }

    /**
     * Saves screenshot to album.
     * 
     * @param imgPath
     *            the full image path.
     */
    public static void saveImageToGallery(final String imgPath) {
        try {
            MediaStore.Images.Media.insertImage(instance.activity.getContentResolver(), imgPath, "Screenshot", "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the contents of the given directory path on the specified storage
     * type.
     * <p>
     * The regex allows to specify a filter for the elements.
     * <p>
     * The last flag allows the result to be the full paths of the elements or
     * just their names.
     * 
     * @param fileStorageType
     *            The type the storage that contains the given relativePath.
     * @param path
     *            The base directory that will contain the list of elements.
     * @param regex
     *            that allows filtering of the contents.
     * @param showFiles
     *            whether it has to show files.
     * @param showDirectories
     *            whether it has to show directories.
     * @param includeFullPathInResult
     *            true if the list of paths is complete, false if a flat list of
     *            the element names is what it needs to be returned.
     * 
     * @return a flat list with the contents of the given path.
     */
    public static String[] listContentsOfDirectory(FileSystem.StorageType fileStorageType, String path, String regex,
            boolean showFiles, boolean showDirectories, boolean includeFullPathInResult) {
        return instance.fileSystem.listContentsOfDirectory(fileStorageType, path, regex, showFiles, showDirectories,
                includeFullPathInResult);
    }

    /**
     * This function is similar to listContentsOfDirectory except it also
     * lists the contents of the subdirectories. See listContentsOfDirectory
     * 
     * @param fileStorageType
     *            The type the storage that contains the given relativePath.
     * @param path
     *            The base directory that will contain the list of elements.
     * @param regex
     *            that allows filtering of the contents.
     * @param showFiles
     *            whether it has to show files.
     * @param showDirectories
     *            whether it has to show directories.
     * @param includeFullPathInResult
     *            true if the list of paths is complete, false if a flat list of
     *            the element names is what it needs to be returned.
     * 
     * @return a flat list with the contents of the given path.
     */
    public static String[] listContentsOfDirectoryRecursive(FileSystem.StorageType fileStorageType, String path,
            String regex, boolean showFiles, boolean showDirectories, boolean includeFullPathInResult) {
        ArrayList<String> result = new ArrayList<String>();

        instance.fileSystem.listContentsOfDirectoryRecursive(result, fileStorageType, path, regex, showFiles,
                showDirectories, includeFullPathInResult);

        String[] returnValue = new String[result.size()];
        result.toArray(returnValue);

        return returnValue;
    }

    /**
     * Creates a call to native after a given time of delay.
     * 
     * @param schedulerPointer
     *            A pointer to the native Scheduler implementation
     * @param functionWrapperPointer
     *            A pointer to the native implementation of the
     *            FunctionWrapper to be called after the given delay.
     * @param delay
     *            The given delay in milliseconds.
     * 
     * @return value of type long representing the unique taskId of the given
     *         delay.
     * 
     */
    public static long functionCallAfterDelay(final long schedulerPointer, final long functionWrapperPointer,
            long delay) {
        final long taskId = instance.scheduler.scheduleWithDelay(new Runnable() {
            public void run() {
                // The delayed task checks the instance again because the application may have been
                // released before the delay elapsed.
                if (instance != null) {
                    instance.processEvent(new NativeSchedulerFunctionCall(schedulerPointer, functionWrapperPointer,
                            null));
                }
            }
        }, delay);

        return taskId;
    }

    public static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Schedules a call to native through the event processing
     * 
     * @param schedulerPointer
     *            pointer to the native scheduler object
     * @param functionWrapperPointer
     *            pointer to the native function wrapper
     */
    public static void functionCallInForeground(final long schedulerPointer, final long functionWrapperPointer) {
        instance.processEvent(new NativeSchedulerFunctionCall(schedulerPointer, functionWrapperPointer, null));
    }

    /**
     * Schedules a call to native in a background thread
     * 
     * @param schedulerPointer
     *            pointer to the native scheduler object
     * @param functionWrapperPointer
     *            pointer to the native function wrapper
     * @param runInParallel
     *            whether the call may run in parallel with other background
     *            calls.
     * @param name
     *            the name of the background call.
     */
    public static void functionCallInBackground(final long schedulerPointer, final long functionWrapperPointer,
            final boolean runInParallel, final String name) {
        instance.scheduler.scheduleInBackground(
                new NativeSchedulerFunctionCall(schedulerPointer, functionWrapperPointer, name), runInParallel,
                name);
    }

    /**
     * Schedules a call to native from GUI thread
     * 
     * @param schedulerPointer
     *            pointer to the native scheduler object
     * @param functionWrapperPointer
     *            pointer to the native function wrapper
     */
    public static void functionCallInGUI(final long schedulerPointer, final long functionWrapperPointer) {
        instance.activity
                .runOnUiThread(new NativeSchedulerFunctionCall(schedulerPointer, functionWrapperPointer, null));
    }

    public static void functionCallInGLThread(final long schedulerPointer, final long functionWrapperPointer) {
        // A GL-thread call needs a surface; without one it fails immediately rather than being
        // dropped.
        if (instance.glSurfaceView == null) {
            throw new IllegalStateException(
                    "A native call in openGL thread has been requested but the native application doesn't use openGL.");
        }

        instance.glSurfaceView
                .queueEvent(new NativeSchedulerFunctionCall(schedulerPointer, functionWrapperPointer, null));
    }

    /**
     * This method cancels a delayed call.
     * 
     * @param taskId
     *            the id of the function call.
     * @return whether the function call was cancelled.
     */
    public static boolean cancelFunctionCallAfterDelay(long taskId) {
        return instance.scheduler.cancelScheduleWithDelay(taskId);
    }

    /*
     * Creates an message box dialog with the specified texts.
     */
    public static void createMessageBoxAndShow(final long androidMessageBoxWrapperPointer, final String title,
            final String message, final String cancelButtonText, final String otherButtons[]) {
        instance.nativeAlertDialogManager.createAlertDialogAndShow(androidMessageBoxWrapperPointer, title, message,
                cancelButtonText, otherButtons);
    }

    public static int newProgressDialog() {
        return instance.nativeProgressDialogManager.newProgressDialog();
    }

    public static void releaseProgressDialog(final int progressDialogId) {
        instance.nativeProgressDialogManager.releaseProgressDialog(progressDialogId);
    }

    public static void setProgressDialogMax(final int progressDialogId, final int max) {
        instance.nativeProgressDialogManager.setMax(progressDialogId, max);
    }

    public static void setProgressDialogProgress(final int progressDialogId, final int value) {
        instance.nativeProgressDialogManager.setProgress(progressDialogId, value);
    }

    public static void setProgressDialogIncrement(final int progressDialogId, final int value) {
        instance.nativeProgressDialogManager.incrementProgress(progressDialogId, value);
    }

    public static void showProgressDialog(final int progressDialogId) {
        instance.nativeProgressDialogManager.show(progressDialogId);
    }

    public static void hideProgressDialog(final int progressDialogId) {
        instance.nativeProgressDialogManager.hide(progressDialogId);
    }

    public static void setProgressDialogIndeterminate(final int progressDialogId, final boolean indeterminate) {
        instance.nativeProgressDialogManager.setIndeterminate(progressDialogId, indeterminate);
    }

    public static void setProgressDialogMessage(final int progressDialogId, final String message) {
        instance.nativeProgressDialogManager.setMessage(progressDialogId, message);
    }

    public static void setProgressDialogCancelable(final int progressDialogId, final boolean cancelable,
            final long androidCancelNotificationWrapperPointer) {
        instance.nativeProgressDialogManager.setCancelable(progressDialogId, cancelable,
                androidCancelNotificationWrapperPointer);
    }

    public static int newTextDialog(final long nativeInputReceivedWrapperPointer, final String title,
            final String message, final String okButtonText, final String cancelButtonText, final String initialText,
            final int inputValidation, final int imeOptions, final boolean hideTyping) {
        return instance.nativeTextDialogManager.newTextDialog(nativeInputReceivedWrapperPointer, title, message,
                okButtonText, cancelButtonText, initialText, inputValidation, imeOptions, hideTyping);
    }

    public static void releaseTextDialog(final int textDialogId) {
        instance.nativeTextDialogManager.releaseTextDialog(textDialogId);
    }

    public static void showTextDialog(final int textDialogId) {
        instance.nativeTextDialogManager.show(textDialogId);
    }

    public static void hideTextDialog(final int textDialogId) {
        instance.nativeTextDialogManager.hide(textDialogId);
    }

    /**
     * Creates an absolute url from a base url and a relative url.
     * 
     * @param baseURL
     *            The base url.
     * @param relativeURL
     *            A path relative to the baseURL.
     * 
     * @return The combined url.
     * 
     */
    public static String combineURL(final String baseURL, final String relativeURL) {
        return instance.nativeWebUtils.combineURL(baseURL, relativeURL);
    }

    /**
     * Sets the desired tick time to update the tick callback.
     * 
     * @param tickTimeInSeconds
     *            the desired time to wait in seconds to call the tick callback.
     */
    public static void setTickTimeInSeconds(double tickTimeInSeconds) {
        instance.nativeApplicationActivityLifeCycleManager.setTickTimeInSeconds(tickTimeInSeconds);
    }

    public ViewGroup getLayout() {
        return this.touchEventsHandlingLayout;
    }

    public TouchEventsHandlingLayout getTouchEventsHandlingLayout() {
        return this.touchEventsHandlingLayout;
    }

    /**
     * Opens the given url.
     * 
     * @param url
     *            the url to open.
     */
    public static void openURL(final String url) {
        instance.nativeWebUtils.openURL(url);
    }

    /**
     * Displays a share chooser dialog to share the given content.
     * 
     * @param content
     *            The plain text containing the content that should be shared.
     */
    public static void share(final String content) {
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

        instance.activity.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * Gets the current locale identifier of the platform.
     * 
     * @return a String containing the locale identifier to which the platform
     *         is set.
     */
    public static String getCurrentLocaleIdentifier() {
        return SystemInfo.getCurrentLocaleId();
    }

    public static int getDeviceOrientation() {
        return instance.orientationManager.getCurrentOrientation();
    }

    public static int getDeviceRotation() {
        return instance.activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    public static String getDeviceId() {
        return instance.systemInfo.getDeviceId();
    }

    public static String getBundleId() {
        return instance.systemInfo.getBundleId();
    }

    public static int getScreenWidth() {
        final DisplayMetrics metrics = new DisplayMetrics();
        instance.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        final DisplayMetrics metrics = new DisplayMetrics();
        instance.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static float getScreenDensity() {
        final DisplayMetrics metrics = new DisplayMetrics();
        instance.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public static Dimension2D measureText(String text, String fontPath, int fontSize, int style) {
        return TextImageUtils.measureText(instance.activity, text, fontPath, fontSize, style);
    }

    public static float[] getFontMetrics(String fontPath, int fontSize, int style) {
        return TextImageUtils.getFontMetrics(instance.activity, fontPath, fontSize, style);
    }

    public static ImageBytes createTextBitmap(String text, String fontPath, float fontSize, int style, int alignment,
            int width, int height, float strokeWidth, float r, float g, float b, float a) {
        // Channels in the range 0 to 1 are scaled to 0 to 255 and truncated, e.g. 0.5 gives 127.
        int color = Color.argb((int) (a * 255.0f), (int) (r * 255.0f), (int) (g * 255.0f), (int) (b * 255.0f));
        return TextImageUtils.createTextBitmap(instance.activity, text, fontPath, fontSize, style, alignment, width,
                height, strokeWidth, color);
    }

    public static void pauseRenderer() {
        if (instance.glSurfaceView != null) {
            instance.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    public static void resumeRenderer() {
        if (instance.glSurfaceView != null) {
            instance.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    public static boolean isRendererPaused() {
        // Paused means render mode is on demand; without a surface it reports not paused.
        return instance.glSurfaceView != null && instance.glSurfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }
    
    public static int getContextOpenGLVersion() {
        return instance.glSurfaceView.getEGLVersion();
    }

    public static ImageBytes captureScreen() {
        Bitmap bmp = ScreenCapturer.captureScreenSync(instance.activity);

        return ImageUtils.fromBitmapToImageBytes(bmp);
    }

    public static void captureScreenAsync(final long tag) {
        ScreenCapturer.captureScreenAsync(instance.activity, new ScreenCapturer.ScreenCapturerListener() {
            public void screenCaptured(final Bitmap bmp) {
                instance.processEvent(new Runnable() {
                    public void run() {
                        // The capture callback is deferred through processEvent, so the instance
                        // may already be released when it runs.
                        if (instance != null) {
                            instance.nativeScreenCaptureCallback(ImageUtils.fromBitmapToImageBytes(bmp), tag);
                        }
                    }
                });
            }
        });
    }

    public static boolean hasGyroscope() {
        SensorManager sensorManager = (SensorManager) instance.activity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> gyrosList = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);

        // True when at least one gyroscope sensor is reported.
        return gyrosList.size() > 0;
    }

    /**
     * Synchronized on the class so two callers cannot extract the same asset into the same
     * temporary file at once.
     */
    public static synchronized boolean extractAssetToTemporaryStorage(String relativeFilePath) {
        // Replace the possible nonstandard path separator for the file system
        // one.
        String relativeFilePathWithFileSeparator = instance.fileSystem.fixAppStoragePath(relativeFilePath);

        String temporaryStoragePath = NativeApplication
                .getAbsolutePathForStorageType(FileSystem.StorageType.TEMPORARY_STORAGE);
        String absoluteFilePath = temporaryStoragePath + File.separator + relativeFilePathWithFileSeparator;

        File fileInTemporaryStorage = new File(absoluteFilePath);

        boolean result = false;

        // An existing file is treated as already extracted and is not compared with the asset, so
        // a stale copy in temporary storage is kept as is.
        if (fileInTemporaryStorage.exists()) {
            result = true;
        } else {
            AssetManager assetManager = instance.activity.getAssets();
            try {
                InputStream is = assetManager.open(relativeFilePathWithFileSeparator, AssetManager.ACCESS_STREAMING);
                File relativeFile = new File(relativeFilePathWithFileSeparator);
                // Unless the file is in the root folder, create all the needed
                // directories.
                String relativeDirectoryPath = relativeFile.getParent();

                // getParent returns null for a bare file name, so directories are only created
                // when the path has a parent folder.
                if ((relativeDirectoryPath != null) && !(relativeDirectoryPath.equals(""))) {
                    instance.fileSystem.createDirectory(FileSystem.StorageType.TEMPORARY_STORAGE,
                            relativeFile.getParent());
                }

                // Opens with append set to false, so any partial content at that path is truncated
                // before writing.
                FileOutputStream fos = new FileOutputStream(absoluteFilePath, false);

                Log.log(Log.LogLevel.IDTK_LOG_INFO, "Creating absolute file " + absoluteFilePath);

                byte[] buff = new byte[2048];
                boolean remainingDataInStream = true;

                // Copies the asset in 2048-byte chunks until read returns -1; a read may return
                // fewer bytes than the buffer holds, so only nb bytes are written each pass.
                do {
                    int nb = is.read(buff);

                    // A short read does not mean the end of the stream.
                    remainingDataInStream = (nb != -1);

                    if (-1 != nb) {
                        fos.write(buff, 0, nb);
                    }
                } while (remainingDataInStream);

                fos.close();
                is.close();

                result = true;
            } catch (Exception x) {
                Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Exception extracting from assets: ", x);
                // A partial copy would count as extracted on the next call.
                fileInTemporaryStorage.delete();
                result = false;
            }
        }

        return result;
    }

    /**
     * Extracts the different URL components to a HashMap with the keys
     * protocol, host, path, query and port. Components that cannot be
     * obtained get default values.
     * 
     * @return A HashMap with the URL components.
     */
    public static HashMap getURLComponents(final String urlString) {
        // Defaults: protocol ":" and empty strings for the rest, which are also what a malformed
        // URL yields.
        String protocol = ":", host = "", path = "", query = "", port = "";

        try {
            URL url = new URL(urlString);

            protocol = url.getProtocol();
            host = url.getHost();

            path = url.getPath();
            // getQuery and getHost may return null, so every component is replaced by its default
            // below before it is stored.
            query = url.getQuery();

            // URL.getPort returns -1 when no port is given; that becomes an empty string,
            // otherwise the number as text, e.g. 8080 becomes "8080".
            port = "" + ((url.getPort() == -1) ? "" : url.getPort());
        } catch (MalformedURLException e) {

        }

        HashMap result = new HashMap();

        if (protocol == null) {
            protocol = ":";
        }
        result.put("protocol", protocol);

        if (host == null) {
            host = "";
        }
        result.put("host", host);

        if (path == null) {
            path = "";
        }
        result.put("path", path);

        if (query == null) {
            query = "";
        }
        result.put("query", query);

        result.put("port", port);

        return result;
    }
}
