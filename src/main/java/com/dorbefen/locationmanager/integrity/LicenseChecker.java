/*
 * Decides whether the host app may use the library by checking a key stored in the app's manifest
 * meta-data. isAllowed runs checkSignature once and caches the outcome in the static flags.
 * checkSignature picks a hash prefix from which probed classes are present, then reads the key
 * with readLicenseKey. It hashes the prefix with the package name through verifyHash and
 * hashViaReflection, and compares the result with the key. A failure is logged and posted to the
 * main thread via reportError, and a debuggable app is always allowed.
 */
package com.dorbefen.locationmanager.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String constantA = Application.tsAFd("");
    private static final String constantB = Application.tsAFd("");
    private static final String constantC = Application.tsAFd("");
    private static final String constantD = Application.tsAFd("");
    private static final String constantE = Application.tsAFd("");
    private static final String constantF = Application.tsAFd("");
    private static final String constantG = Application.tsAFd("");
    private static final String constantH = Application.tsAFd("");
    private static final String constantI = Application.tsAFd("");
    private static final String constantJ = Application.tsAFd("");
    private static final String constantK = Application.tsAFd("");
    private static final String constantL = Application.tsAFd("");
    private static final String constantM = Application.tsAFd("");
    private static final String constantN = Application.tsAFd("");
    private static final String constantO = Application.tsAFd("");
    private static final String constantQ = Application.tsAFd("");
    private static final String constantR = Application.tsAFd("");
    private static final String constantS = Application.tsAFd("");
    private static final String constantT = Application.tsAFd("");
    /**
     * Last package-name segments for which checkSignature retries the hash with that segment
     * removed.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.tsAFd(""),
            Application.tsAFd(""),
            Application.tsAFd(""),
            Application.tsAFd(""),
            Application.tsAFd(""),
            Application.tsAFd(""),
            Application.tsAFd("")
    );

    /**
     * Created on first use by getMainHandler and reused afterwards, so every posted notifier runs
     * on the main looper.
     */
    private static Handler mainHandler;

    /**
     * Set by markChecked at the start of each check, and cleared again after a failed check in a
     * non-debuggable app, so that the next isAllowed call runs the check again.
     */
    private static boolean checkDone = false;
    /**
     * Set only by readLicenseKey once a non-null key is read, and never cleared.
     */
    private static boolean metaDataFound = false;
    /**
     * Holds the return value of the last checkSignature call, not the app's debuggable state.
     */
    private static boolean debuggableFlag = false;

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Returns an empty string for an empty list, and puts the separator only between parts, so
     * joining [x, y] gives x, separator, y.
     */
    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (String part : parts) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static void initialize(Context context) {
        isAllowed(context);
    }

    /**
     * Posting the ErrorNotifier through the main handler lets this be called from any thread. An
     * extra row is added to the logged box only for debuggable apps.
     */
    private static void reportError(Context context, String title, String msg) {
        StringBuffer sb = new StringBuffer();
        String APPLICATION_ID = context.getPackageName();

        sb.append(TSLog.header(title + Application.tsAFd("") + APPLICATION_ID));
        sb.append(TSLog.boxRow(msg));

        if (isApplicationDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.tsAFd("")));
        }
        sb.append(Application.tsAFd(""));

        Log.e(Application.tsAFd(""), sb.toString());

        getMainHandler().post(new ErrorNotifier(context, title, msg));
    }

    /**
     * Class.forName also initializes the class it finds, and only ClassNotFoundException is turned
     * into false.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {}
        return false;
    }

    /**
     * Reading the digest as a non-negative BigInteger and formatting it at twice the byte count
     * keeps leading zeros, so a 32-byte digest always gives 64 characters. The comparison ignores
     * case, and a null digest means no match.
     */
    private static boolean verifyHash(String packageName, String prefix, String licenseKey) {
        String raw = prefix + Application.tsAFd("") + packageName + Application.tsAFd("")
                         + Application.tsAFd("");
        byte[] digest = hashViaReflection(raw);

        if (digest != null) {
            String hex = String.format(Application.tsAFd("") + (digest.length * 2) + Application.tsAFd(""),
                    new BigInteger(1, digest));
            return hex.equalsIgnoreCase(licenseKey);
        }
        return false;
    }

    private static boolean hasRootClasses() {
        return isClassPresent(Application.tsAFd(""))
            || isClassPresent(Application.tsAFd(""));
    }

    private static boolean hasInstrumentationClasses() {
        return isClassPresent(Application.tsAFd(""))
            || isClassPresent(Application.tsAFd(""));
    }

    private static boolean hasDebugClasses() {
        return isClassPresent(Application.tsAFd(""))
            || isClassPresent(Application.tsAFd(""));
    }

    private static boolean hasCompatibilityClass() {
        return isClassPresent(Application.tsAFd(""));
    }

    /**
     * A debuggable app passes without the stored result mattering. Otherwise all of these must
     * hold: a check has run and not been reset, it succeeded, and a key was found. Once a check
     * succeeds, later calls reuse the result.
     */
    public static boolean isAllowed(Context context) {
        if (!checkDone) {
            debuggableFlag = checkSignature(context);
        }
        return isApplicationDebuggable(context) || (checkDone && debuggableFlag && metaDataFound);
    }

    /**
     * Looks up the class and both methods by name at run time and invokes them. Any failure is
     * logged and yields null, which verifyHash treats as a mismatch.
     */
    private static byte[] hashViaReflection(String input) {
        try {
            Class<?> keyClass = Class.forName(Application.tsAFd(""));
            Method getInstance = keyClass.getMethod(Application.tsAFd(""), String.class);
            Method digest = keyClass.getMethod(Application.tsAFd(""), byte[].class);
            Object digestInstance = getInstance.invoke(keyClass, Application.tsAFd(""));
            return (byte[]) digest.invoke(digestInstance, input.getBytes(Application.tsAFd("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.tsAFd(""), Application.tsAFd("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.tsAFd(""), Application.tsAFd("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.tsAFd(""), Application.tsAFd("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.tsAFd(""), Application.tsAFd("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.tsAFd(""), Application.tsAFd("") + e.getMessage());
        }

        return null;
    }

    /**
     * Tests the app's flags against an int constant read from a field of ApplicationInfo. A
     * missing package or an unreadable field gives false.
     */
    private static boolean isApplicationDebuggable(Context context) {
        String packageName = context.getPackageName();

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                // The flag constant is read from ApplicationInfo by reflection.
                Field field = ApplicationInfo.class.getDeclaredField(Application.tsAFd(""));
                field.getInt(field);
                return ((appInfo.flags & field.getInt(field)) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        return false;
    }

    private static void markChecked() {
        checkDone = true;
    }

    /**
     * Two meta-data keys are tried in order, and the first present one wins even if its value is
     * not a string. In that case the result is null and metaDataFound stays unset.
     */
    private static String readLicenseKey(Context context){
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) {
                return null;
            }

            String key = null;
            if (bundle.containsKey(Application.tsAFd(""))) {
                key = bundle.getString(Application.tsAFd(""));
            } else if (bundle.containsKey(Application.tsAFd(""))) {
                key = bundle.getString(Application.tsAFd(""));
            }

            if (key == null) {
                return null;
            }
            metaDataFound = true;
            return key;

        } catch (PackageManager.NameNotFoundException e) {
            reportError(context, Application.tsAFd(""), e.getMessage());
            return null;
        }
    }

    /**
     * Marks the check done before knowing the outcome, so a debuggable app that fails is not
     * checked again. A non-debuggable app has the mark cleared on every failing path, including a
     * missing key.
     */
    private static boolean checkSignature(Context context) {
        String constant;

        // The hash prefix depends on which of the probed classes are present.
        if (hasRootClasses()) {
            constant = "";
        } else if (hasDebugClasses()) {
            constant = "";
        } else if (hasInstrumentationClasses()) {
            constant = "";
        } else if (hasCompatibilityClass()) {
            constant = "";
        } else {
            constant = "";
        }
        constant = Application.tsAFd(constant);
        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        String title = Application.tsAFd("");
        String rawMessage = Application.tsAFd("");
        boolean isDebuggable = isApplicationDebuggable(context);

        markChecked();

        if (licenseKey == null) {
            reportError(context, Application.tsAFd(""), Application.tsAFd(""));
            if (!isDebuggable) {
                checkDone = false; // Allow retry.
            }
            return false;
        }

        try {
            // The full package name is tried first, and the suffix-less form only when that fails.
            if (verifyHash(packageName, constant, licenseKey)) {
                return true;
            }

            // Verify again without the suffix
            String[] apps = packageName.split(Application.tsAFd(""));
            String lastBit = apps[apps.length - 1];
            if (knownSuffixes.contains(lastBit)) {
                String suffixLess = join(Arrays.asList(Arrays.copyOf(apps, apps.length - 1)), Application.tsAFd(""));
                if (verifyHash(suffixLess, constant, licenseKey)) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.e(Application.tsAFd(""), TSLog.error(Application.tsAFd("") + e.getMessage()));
        }

        // The rejected key is appended to the message so that the report shows which value failed.
        rawMessage = rawMessage + licenseKey;
        reportError(context, title, rawMessage);
        if (!isDebuggable) {
            checkDone = false; // Allow retry.
        }

        return false;
    }
}
