/*
 * Collects the game's build-dependent settings in one static place: expected sizes and versions of
 * the main and patch OBB files for each texture format, licensing constants, and ids read from
 * BuildConfig. Callers map TextIds and DrawableIds to Android resources through getString and
 * getDrawable. They obtain SDK wrappers through the get...Interface factories, which pick a live
 * implementation or a stub from the configured ids and flags. No state is kept; every method reads
 * constants, so each call gives the same answer for a given build.
 */
package com.obritra.game;

import android.content.Context;

import com.alletia.FMCrashlytics;
import com.alletia.FMFirebase;
import com.obritra.FMAdjustInterface;
import com.obritra.FMAdjustStub;
import com.obritra.FMChartboostInterface;
import com.obritra.FMChartboostStub;
import com.obritra.FMCrashlyticsInterface;
import com.obritra.FMCrashlyticsStub;
import com.obritra.FMFirebaseInterface;
import com.obritra.FMFirebaseStub;
import com.obritra.FMHeyzapInterface;
import com.obritra.FMHeyzapStub;
import com.obritra.FMIronsourceInterface;
import com.obritra.FMIronsourceStub;
import com.obritra.apocalypse.BuildConfig;
import com.obritra.apocalypse.R;
import com.tortenix.FMIronsource;

public class AppVars {
    /**
     * Patch OBB size in bytes and version code per texture format; versions run from 200010 (etc)
     * to 200015 (astc), and the astc version equals BuildConfig.VERSION_CODE.
     */
    public static final long patchObbSize_etc = 20663353L;
    public static final int patchObbVersion_etc = 200010;
    public static final long patchObbSize_dxt = 20733300L;
    public static final int patchObbVersion_dxt = 200011;
    public static final long patchObbSize_atc = 20666350L;
    public static final int patchObbVersion_atc = 200012;
    public static final long patchObbSize_etc2 = 20651173L;
    public static final int patchObbVersion_etc2 = 200013;
    public static final long patchObbSize_pvr = 20834460L;
    public static final int patchObbVersion_pvr = 200014;
    public static final long patchObbSize_astc = 20693759L;
    public static final int patchObbVersion_astc = 200015;
    /**
     * Main OBB size in bytes and version code per format; the etc, dxt and atc files share one
     * size, 810261912 bytes, and the versions run from 100220 to 100225 in the same format order
     * as the patch entries.
     */
    public static final long mainObbSize_etc = 810261912L;
    public static final int mainObbVersion_etc = 100220;
    public static final long mainObbSize_dxt = 810261912L;
    public static final int mainObbVersion_dxt = 100221;
    public static final long mainObbSize_atc = 810261912L;
    public static final int mainObbVersion_atc = 100222;
    public static final long mainObbSize_etc2 = 960192260L;
    public static final int mainObbVersion_etc2 = 100223;
    public static final long mainObbSize_pvr = 758946760L;
    public static final int mainObbVersion_pvr = 100224;
    public static final long mainObbSize_astc = 766683163L;
    public static final int mainObbVersion_astc = 100225;
    public static final byte[] SALT = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * Index for each texture format; OBB_TYPE_TO_USE is 0, the ASTC entry, which matches the astc
     * value in BuildConfig.FLAVOR.
     */
    public static final int OBB_TYPE_ASTC = 0;
    public static final int OBB_TYPE_PVR = 1;
    public static final int OBB_TYPE_ETC2 = 2;
    public static final int OBB_TYPE_ATC = 3;
    public static final int OBB_TYPE_DXT = 4;
    public static final int OBB_TYPE_ETC = 5;
    public static final int OBB_TYPE_TO_USE = 0;

    public static String getOtherLanguagesString() {
        return BuildConfig.OTHER_LANGUAGES;
    }

    public static boolean doSpecial() {
        return false;
    }

    public static String getIronsourceId() {
        return BuildConfig.IRONSOURCE_ID;
    }

    public static String getAdjustId() {
        return BuildConfig.ADJUST_ID;
    }

    public static String getChartboostAppId() {
        return BuildConfig.CHARTBOOST_ID;
    }

    public static String getChartboostAppSig() {
        return BuildConfig.CHARTBOOST_SIGNATURE;
    }

    public static String getHeyzapId() {
        return BuildConfig.HEYZAP_ID;
    }

    public static boolean getMaliGpuDebugEnabled() {
        return BuildConfig.MALI_GPU_DEBUG_ENABLED;
    }

    public static boolean isFirebaseEnabled() {
        return BuildConfig.FIREBASE_ENABLED;
    }

    /**
     * Maps each TextIds value to its string resource and loads it through the context's resources,
     * so the text follows the device locale. All 25 current TextIds values have a case; a value
     * added to the enum without one falls to default and returns a readable "unhandled string id:
     * NAME" text instead of throwing. A null textId throws NullPointerException at the switch.
     */
    public static String getString(Context context, TextIds textId) {
        int id;
        switch (textId) {
            case LABEL_INITIALIZING:
                id = R.string.label_initializing;
                break;
            case ERROR_OBB_VERIFICATION:
                id = R.string.error_obb_verification;
                break;
            case ERROR_NOT_ALL_OBBS_DOWNLOADED:
                id = R.string.error_not_all_obbs_downloaded;
                break;
            case ERROR_GENERIC:
                id = R.string.error_generic;
                break;
            case ERROR_WIFI_REQUIRED:
                id = R.string.error_wifi_required;
                break;
            case ERROR_UNPACKING_FILES:
                id = R.string.error_unpacking_files;
                break;
            case ERROR_CREATING_UNPACK_LOG:
                id = R.string.error_creating_unpack_log;
                break;
            case LABEL_OK:
                id = R.string.label_ok;
                break;
            case LABEL_EXIT:
                id = R.string.label_exit;
                break;
            case LABEL_APP_USES_PERMISSIONS:
                id = R.string.label_app_uses_permissions;
                break;
            case LABEL_TRY_AGAIN:
                id = R.string.label_try_again;
                break;
            case LABEL_APP_SETTINGS:
                id = R.string.label_app_settings;
                break;
            case LABEL_PREPARING_FILES:
                id = R.string.label_preparing_files;
                break;
            case LABEL_DOWNLOADING_FILES:
                id = R.string.label_downloading_files;
                break;
            case LABEL_VERIFYING_FILES:
                id = R.string.label_verifying_files;
                break;
            case MESSAGE_DENIED_REQUIRES_PERMISSIONS:
                id = R.string.message_denied_requires_permissions;
                break;
            case LABEL_PERMISSION_STORAGE:
                id = R.string.label_permission_storage;
                break;
            case LABEL_PERMISSION_CONTACTS:
                id = R.string.label_permission_contacts;
                break;
            case LABEL_PERMISSION_PHONE:
                id = R.string.label_permission_phone;
                break;
            case LABEL_PERMISSION_LOCATION:
                id = R.string.label_permission_location;
                break;
            case LABEL_PERMISSION_CALENDAR:
                id = R.string.label_permission_calendar;
                break;
            case LABEL_PERMISSION_MICROPHONE:
                id = R.string.label_permission_microphone;
                break;
            case LABEL_EXIT_MESSAGE:
                id = R.string.label_exit_message;
                break;
            case LABEL_CANCEL:
                id = R.string.label_cancel;
                break;
            // The resource name differs from the enum name here: this value maps to
            // label_channel_default_title.
            case LABEL_NOTIFICATION_CHANNEL_DEFAULT_TITLE:
                id = R.string.label_channel_default_title;
                break;
            default:
                return "unhandled string id: " + textId;
        }

        return context.getResources().getString(id);
    }

    /**
     * Returns a drawable resource id rather than a loaded drawable, and never reads the context.
     * Any unmapped value yields 0, which Android never assigns as a valid resource id, so callers
     * must check for it before use.
     */
    public static int getDrawable(Context context, DrawableIds drawableId) {
        switch (drawableId) {
            case DEFAULT_NOTIFICATION_ICON:
                return R.drawable.ic_notifications;
            default:
                return 0;
        }
    }

    /**
     * Chooses the live ironSource wrapper whenever the configured id is non-empty, else the stub.
     * Each call builds a fresh instance, so callers should keep the one they initialize, because
     * FMIronsource registers itself as the SDK listener in init.
     */
    public static FMIronsourceInterface getIronsourceInterface() {
        return !getIronsourceId().isEmpty() ? new FMIronsource() : new FMIronsourceStub();
    }

    /**
     * Chartboost, Heyzap and Adjust always get stubs here, whatever ids BuildConfig holds.
     */
    public static FMChartboostInterface getChartboostInterface() {
        return new FMChartboostStub();
    }

    public static FMHeyzapInterface getHeyzapInterface() {
        return new FMHeyzapStub();
    }

    public static FMAdjustInterface getAdjustInterface() {
        return new FMAdjustStub();
    }

    /**
     * Crashlytics and Firebase both follow BuildConfig.FIREBASE_ENABLED, so the two are switched
     * on or off together.
     */
    public static FMCrashlyticsInterface getCrashlyticsInterface() {
        return isFirebaseEnabled() ? new FMCrashlytics() : new FMCrashlyticsStub();
    }

    public static FMFirebaseInterface getFirebaseInterface() {
        return isFirebaseEnabled() ? new FMFirebase() : new FMFirebaseStub();
    }

    /**
     * Keys for user-facing text resolved by getString, which matches them by name in a switch, so
     * reordering them does not change its results.
     */
    public enum TextIds {
        LABEL_APP_USES_PERMISSIONS,
        LABEL_PERMISSION_STORAGE,
        LABEL_PERMISSION_CONTACTS,
        LABEL_PERMISSION_PHONE,
        LABEL_PERMISSION_LOCATION,
        LABEL_PERMISSION_CALENDAR,
        LABEL_PERMISSION_MICROPHONE,

        LABEL_PREPARING_FILES,
        LABEL_INITIALIZING,
        LABEL_TRY_AGAIN,
        LABEL_APP_SETTINGS,
        LABEL_EXIT,
        LABEL_OK,

        ERROR_CREATING_UNPACK_LOG,
        ERROR_UNPACKING_FILES,
        ERROR_WIFI_REQUIRED,
        ERROR_GENERIC,
        ERROR_NOT_ALL_OBBS_DOWNLOADED,
        ERROR_OBB_VERIFICATION,
        LABEL_DOWNLOADING_FILES,
        LABEL_VERIFYING_FILES,
        MESSAGE_DENIED_REQUIRES_PERMISSIONS,
        LABEL_EXIT_MESSAGE,
        LABEL_CANCEL,
        LABEL_NOTIFICATION_CHANNEL_DEFAULT_TITLE,

    }

    /**
     * Keys resolved by getDrawable; only the notification icon is mapped.
     */
    public enum DrawableIds {
        DEFAULT_NOTIFICATION_ICON
    }
}
