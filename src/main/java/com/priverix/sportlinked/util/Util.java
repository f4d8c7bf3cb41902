/*
 * Shared static helpers for the app's screens: clearing local data and sign-in state, showing
 * styled banner messages, sizing grid items from the display width, building feedback, share and
 * PDF-view intents, and fetching and caching server validation texts. Many branches depend on the
 * fixed build checks near the end (isWedstrijdzakenApp, isVoetbalnlApp and the rest), each of
 * which compares two string literals and so has a fixed result. serverStrings is shared state:
 * conditionErrorCodeToString fills it lazily through fetchServerStrings, one entry per requested
 * key.
 */
package com.priverix.sportlinked.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.types.Binary;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.TypefaceSpan;
import com.priverix.sportlinked.asyncs.Token;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;

public class Util {

    /**
     * Cache of validation texts keyed by the argument given to conditionErrorCodeToString; it is a
     * plain HashMap with no locking.
     */
    public static HashMap<String, Properties> serverStrings = new HashMap<String, Properties>();
    public static String version;

    /**
     * Resets local state: deletes the entries directly under the app files directory, wipes the
     * "GLOBAL" preferences and clears the in-memory model caches. The token is destroyed only when
     * keepLoggedIn is false, so a caller can wipe data yet keep the session.
     */
    public static void clearApplicationData(Activity act, boolean keepLoggedIn) {
        File cache = act.getFilesDir();
        File[] files = cache.listFiles();
        for (File file: files) {
            file.delete();
        }
        SharedPreferences sharedPreferences = act.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the cleared preferences are on disk before the caches
        // below are reset.
        sharedPreferences.edit().clear().commit();
        Person.resetUser();
        HomeContent.clearCache();
        HomeFragment.clear();
        Cache.clear(act);
        if (!keepLoggedIn) {
            Token.destroy(act);
        }
    }


    /**
     * Resolves the resource id and delegates; a null context shows nothing instead of failing in
     * getString.
     */
    public static void showText(Context ctx, int id, Style s) {
        if (ctx != null) showText(ctx, ctx.getString(id), s);
    }

    @SuppressLint("ResourceAsColor")
    public static void showText(Context ctx, final String message, Style s) {
        Style.Builder sb = new Style.Builder().setPaddingInPixels(24).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        if (s == Style.ALERT) {
            sb.setImageResource(R.drawable.alert_circle_light).setTextColor(R.color.alert_error_text).setBackgroundColor(R.color.alert_error);
        } else if (s == Style.INFO) {
            sb.setTextColor(R.color.alert_info_text).setBackgroundColor(R.color.alert_info);
        } else {
            sb.setImageResource(R.drawable.alert_circle_light).setTextColor(R.color.alert_confirm_text).setBackgroundColor(R.color.alert_confirm);
        }
        final Style croutonStyle = sb.build();

        if (ctx instanceof Activity) {
            final Activity act = (Activity) ctx;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Earlier banners are cancelled first, so only the newest message is visible.
                    Crouton.cancelAllCroutons();
                    Crouton.clearCroutonsForActivity(act);
                    Crouton.showText(act, message, croutonStyle);
                }
            });
        }
    }

    /**
     * Treats the literal text "null" as empty too, as well as null and "".
     */
    public static boolean isEmpty(String text) {
        if (text == null) return true;
        if ("".equals(text)) return true;
        if ("null".equals(text)) return true;
        return false;
    }

    /**
     * Joins the Description property of each child message as a bullet, with a blank line between
     * entries; the delete removes the trailing "\n\n" left after the last one.
     */
    public static String toUserFriendlyMessage(Message msg) {
        StringBuilder sb = new StringBuilder();
        for (Message m : msg.getElements()) {
            sb.append("\u2022 ");
            sb.append(m.getProperty("Description").getValue());
            sb.append("\n\n");
        }
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    /**
     * Returns the pixel width per item so that as many items as fit share the row with equal
     * padding. Example: 1080 px at density 3 is 360 dp; with padding 8 and wanted width 100,
     * nrItems = (360-8)/108 = 3, padPx = 8*4*3 = 96, and the width is (1080-96)/3 = 328. A null
     * activity gives a fixed 70.
     */
    public static int getItemWidthPx(NavigationActivity act, int paddingDp, int wantedItemWidthDp) {
        if (act == null) {
            return 70;
        }
        int itemWidth = 0;
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dp = dm.widthPixels / dm.density;
        if (act.isLargeScreen()) {
            dp -= 240;
        }
        if (act.isDualColumn()) {
            dp /= 2;
        }
        // The cast applies only to (dp - paddingDp), so the division is integer division and the
        // count rounds down.
        int nrItems = (int) (dp - paddingDp) / (wantedItemWidthDp + paddingDp);
        // There is one padding gap before each item plus one after the last, hence nrItems + 1.
        int padPx = (int) (paddingDp * (nrItems + 1) * dm.density);
        if (act.isDualColumn()) {
            itemWidth = (dm.widthPixels / 2 - padPx) / nrItems;
        } else {
            itemWidth = (dm.widthPixels - padPx) / nrItems;
        }
        return itemWidth;
    }

    /**
     * Uses the same width arithmetic as getItemWidthPx and returns only the item count; a null
     * activity gives 3.
     */
    public static int computeNrItems(NavigationActivity act, int paddingDp, int wantedItemWidthDp) {
        if (act == null) {
            return 3;
        }
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dp = dm.widthPixels / dm.density;
        if (act.isLargeScreen()) {
            dp -= 240;
        }
        if (act.isDualColumn()) {
            dp /= 2;
        }
        return (int) (dp - paddingDp) / (wantedItemWidthDp + paddingDp);

    }

    /**
     * Opens a mail chooser whose address depends on the build checks, with the subject taken from
     * the stored username and a body listing the SDK level, device model and app version.
     */
    public static void sendFeedBack(Activity act) {
        String addr = "feedback@support.example";

        if (isWedstrijdzakenApp()) {
            addr = "matches@support.example";
        } else if (isVoetbalnlApp()) {
            addr = "account@support.example";
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+addr));
        intent.putExtra(Intent.EXTRA_EMAIL, addr);
        SharedPreferences sharedPreferences = act.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        String username = sharedPreferences.getString("username", "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback van " + username);
        try {
            int sdk = Build.VERSION.SDK_INT;
            String deviceName = Build.MODEL;
            PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            String version = info.versionName;
            String appName = act.getString(R.string.app_name);
            intent.putExtra(Intent.EXTRA_TEXT, "Android versie: " + sdk + "\nAndroid device: " + deviceName + "\n" + appName + ": "+ act.getString(R.string.version, version) +"\n\nFeedback:\n");
        } catch (PackageManager.NameNotFoundException e) {}
        act.startActivity(Intent.createChooser(intent, act.getString(R.string.send_feedback)));

    }

    /**
     * The id is not read; every caller gets the same drawable.
     */
    public static int getUnionSpecificBackGround(String id) {
        return R.drawable.solid_background;
    }

    /**
     * Looks up code in the texts for locale and fetches them on first use. A failed fetch stores
     * null, which the next lookup treats as absent, so it retries; an unknown code returns null.
     */
    public static String conditionErrorCodeToString(String code, String locale) {
        final Properties properties = serverStrings.get(locale);
        Properties strings;
        if (properties == null) {
            strings = fetchServerStrings(locale);
            serverStrings.put(locale, strings);
        } else {
            strings = properties;
        }
        if(strings != null) {
            return strings.getProperty(code, null);
        } else {
            return null;
        }
    }



    /**
     * Loads a properties bundle from the server; any failure, network errors included, yields null
     * rather than an exception. The argument fills the union query parameter, while the locale
     * parameter is fixed in the URL.
     */
    public static Properties fetchServerStrings(String locale) {
        Properties result = new Properties();
        InputStream is = null;
        try {
            is = new URL(Config.BASE_SERVER_URL+"/resourcebundle?type=validation&locale=nl&union="+locale).openStream();
            result.load(is);
        } catch (Throwable e) {
            result = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * URL-encodes each parameter as UTF-8 and substitutes them into baseUrl's format specifiers in
     * order. For example "%s?q=%s" with "a b" and "c&d" gives "a+b?q=c%26d". An encoding failure
     * leaves that slot null, which String.format prints as "null".
     */
    public static String formatWithUrlEncodedParameters(String baseUrl, String... parameters ) {
        String[] safeParameters = new String[parameters.length];
        for (int i = 0; i < parameters.length ; ++i ) {
            try {
                safeParameters[i] = URLEncoder.encode(parameters[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                if(Config.DTAP != Config.Dtap.PRODUCTION) {
                    e.printStackTrace();
                }
            }
        }
        return String.format(baseUrl, safeParameters);
    }

    /**
     * Renders v to a PNG on external storage and offers it through a share chooser. Without write
     * permission it only requests it (request code 1337) and returns, so the caller must call
     * again once permission is granted.
     */
    public static void share(final Activity act, final View v, final String shareName) {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1337);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(act);
        progressDialog.setMessage(act.getString(R.string.preparing_image_for_share));
        progressDialog.show();
        // Drawing, compressing and writing run off the UI thread, while the progress dialog stays
        // up.
        Thread t = new Thread() {
            @Override
            public void run() {


                try {

                    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    v.draw(c);

                    // Colons in the formatted time are replaced with dots so the text can be used
                    // in a file name.
                    File img = new File(Environment.getExternalStorageDirectory().toString()
                            + "/" + shareName + "-" + DateUtil.getFormattedDayNameWithNumberAndMonthAndTime(System.currentTimeMillis()).replaceAll(":", ".")
                            + ".png");

                    FileOutputStream fos = new FileOutputStream(img);
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();

                    Uri uri = Uri.fromFile(img);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_name) + ' ' + shareName);
                    share.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.app_name) + ' ' + shareName);
                    share.putExtra(Intent.EXTRA_STREAM, uri);

                    try {
                        act.startActivity(Intent.createChooser(share, act.getString(R.string.share)));
                    } catch (ActivityNotFoundException ex) {
                        Util.showText(act, R.string.no_share_app, Style.ALERT);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The dialog is dismissed on the UI thread whether sharing worked or not.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

            }

        };

        t.start();
    }

    /**
     * Throws and catches an exception only to print the current call stack, and only outside
     * production builds.
     */
    public static void printStackTrace() {
        try {
            throw new Exception();
        } catch (Exception e) {
            if(Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whole values print without decimals: 3.0 gives "3", while 2.5 gives "2.5".
     */
    public static String formatStatistic(float v) {
        if (v == (int)v) return String.format("%d", (int)v);
        return String.format("%s", v);
    }

    /**
     * Marks a label as selected: bold text under two of the build checks, and otherwise the
     * primary colour instead of grey.
     */
    public static void highlight(boolean enable, TextView tv, Resources r) {
        if (isWedstrijdzakenApp() || isVoetbalnlApp()) {
            tv.setTypeface(null, enable?Typeface.BOLD:Typeface.NORMAL);
        } else {
            tv.setTextColor(r.getColor(enable?R.color.primary:R.color.grey_text_johan));
        }
    }

    /**
     * Any error, such as the layout lacking background_image, is swallowed and leaves the view
     * unchanged.
     */
    public static void setBackgroundForUnion(Activity act, String union) {
        try {
            ImageView img = ((ImageView) act.findViewById(R.id.background_image));
            img.setImageResource(Util.getUnionSpecificBackGround(union));

        } catch (Throwable e) {
        }
    }

    /**
     * Both operands are literals, so this returns false; the argument is not read.
     */
    public static boolean isKNZB(Object O) {
        return "sportlinked".equals("knzb");
    }

    public static boolean isKNKV(Object O) {
        return "sportlinked".equals("knkv");
    }

    public static boolean isNBB(Object O) {
        return "sportlinked".equals("nbb");
    }

    public static boolean isKNBSB(Object O) {
        return "sportlinked".equals("knbsb");
    }

    public static boolean isNHV(Object O) {
        return "sportlinked".equals("nhv");
    }

    public static boolean isKNVB(Object O) {
        return "sportlinked".equals("knvb");
    }


    /**
     * Each build check below compares two fixed literals; as written, every one of them returns
     * false.
     */
    public static boolean isKNZBApp() {
        return "sportlinked".equals("knzb");
    }

    public static boolean isKNKVApp() {
        return "sportlinked".equals("knkv");
    }

    public static boolean isNBBApp() {
        return "sportlinked".equals("nbb");
    }

    public static boolean isKNBSBApp() {
        return "sportlinked".equals("knbsb");
    }

    public static boolean isNHVApp() {
        return "sportlinked".equals("nhv");
    }

    public static boolean isKNVBApp() {
        return "sportlinked".equals("knvb");
    }

    public static boolean isWedstrijdzakenApp() {
        return "sportlinked".equals("knvb");
    }

    public static boolean isAdsEnabled() {
        return isVoetbalnlApp();
    }

    public static boolean isVoetbalnlApp() {
        return "sportlinked".equals("voetbalnl");
    }

    /**
     * True only if one of the listed literals matches; with these operands it returns false.
     */
    public static boolean isUnionApp() {
        return "sportlinked".equals("nbb") ||
                "sportlinked".equals("knbsb") ||
                "sportlinked".equals("knzb") ||
                "sportlinked".equals("nhv") ||
                "sportlinked".equals("knkv") ||
                "sportlinked".equals("knvb") ||
                "sportlinked".equals("voetbalnl");
    }

    /**
     * The union argument is not read; every caller gets the same drawable.
     */
    public static int getLogoForUnion(String union) {
        return R.drawable.union_logo;
    }

    /**
     * Formats stringId with args, applies the bold font span under two of the build checks, and
     * sets the title. The activity must be an AppCompatActivity with a support action bar, or the
     * cast and call below fail. A NavigationActivity also gets its theme updated with
     * changeBackground.
     */
    public static void setActionBarTitle(Activity act, int stringId, boolean changeBackground, Object... args) {
        SpannableString hwButtonTitle = new SpannableString(act.getString(stringId, args));
        if (isWedstrijdzakenApp() || isVoetbalnlApp()) {
            hwButtonTitle.setSpan(new TypefaceSpan(act,"Baron_FW_Bold_700.ttf"), 0, hwButtonTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (act instanceof NavigationActivity) {
            ((NavigationActivity)act).setDWFTheme(changeBackground);
        }
        ((AppCompatActivity)act).getSupportActionBar().setTitle(hwButtonTitle);
    }

    /**
     * Sets the selection count as the action mode title, using the same font span rule as
     * setActionBarTitle.
     */
    public static void setActionModeTitle(FragmentActivity act, ActionMode mode, int count) {
        SpannableString title = new SpannableString(act.getString(R.string.cab_edit, String.valueOf(count)));
        if (isWedstrijdzakenApp() || isVoetbalnlApp()) {
            title.setSpan(new TypefaceSpan(act,"Baron_FW_Bold_700.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mode.setTitle(title);

    }

    /**
     * Returns the string resource named aString, or aString itself when no such resource exists:
     * getIdentifier then gives 0 and getString throws, which is caught.
     */
    public static String getStringResourceByName(Context ctx, String aString)
    {
        String packageName = ctx.getPackageName();
        int resId = ctx.getResources().getIdentifier(aString, "string", packageName);
        String res = aString;
        try {
            res = ctx.getString(resId);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Uppercases only the first character, so "abc" gives "Abc"; null or empty input gives "".
     */
    public static String firstCharAsCap(String value) {
        if (value == null || value.length() < 1) return "";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Chooses the union id from the build checks; with the present literal comparisons it returns
     * "Generic".
     */
    public static String getDefaultUnionId() {
        if (Util.isUnionApp()) {
            if (Util.isWedstrijdzakenApp() || Util.isVoetbalnlApp()) {
                return "KNVB";
            } else {
                return "sportlinked".toUpperCase();
            }
        } else {
            return "Generic";
        }
    }

    /**
     * Writes the binary Data property of the Result message to a PDF in the app's external files
     * directory and opens it in a viewer. If storage is not mounted, it shows a message and writes
     * nothing. Write errors propagate as IOException.
     */
    public static void readAndShowPdf(Navajo result, Activity act, Match m) throws IOException {
        File pathFile = act.getExternalFilesDir(null);
        if (pathFile == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
            showText(act, R.string.no_sd_card_for_pdf_write, Style.INFO);
            return;
        }
        final Binary value = (Binary) result.getMessage("Result").getProperty("Data").getTypedValue();
        InputStream pdfStream = value.getDataAsStream();
        // The file name is built from both team names and the match date, so the same match
        // overwrites its earlier file.
        File dest = new File(pathFile.getAbsolutePath()+"/wedstrijdformulier-"+m.getHomeTeam().getTeamName()+"-"+m.getAwayTeam().getTeamName()+"-"+m.getMatchDate()+".pdf");
        try {
            dest.getParentFile().mkdirs();
            dest.createNewFile();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte [] buffer = new byte[1024];
                int howMuch = 0;
                // The copy stops when read returns 0 or -1; the finally blocks close both streams
                // even when a write fails.
                while ((howMuch = pdfStream.read(buffer)) > 0) {
                    out.write(buffer, 0, howMuch);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            pdfStream.close();
        }
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.fromFile(dest), "application/pdf");
        // The grant lets the viewer read the file, and NO_HISTORY keeps the viewer out of the back
        // stack once the user leaves it.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            act.startActivity(target);
        } catch (ActivityNotFoundException e) {
            showText(act, R.string.no_pdf_app, Style.INFO);
        }
    }


}
