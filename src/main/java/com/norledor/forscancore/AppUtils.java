package com.norledor.forscancore;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

/**
 * Various utility routines
 */
public class AppUtils {

    /**
     * Result of computeAxisScale. Every field stays 0 when the range or the step bounds are
     * degenerate.
     */
    public static class AxisScale {
        public double magnitude;   // magnitude as a multiple of 10
        public double divisions;   // number of divisions
        public double stepValue;   // value of one division, rounded to the magnitude
        public double error;       // error
    }

    /**
     * Axis utility - compute a scale for the minimum and maximum values specified.
     *
     * @param min       Minimum value
     * @param max       Maximum value
     * @param minSteps  Minimum steps
     * @param maxSteps  Maximum steps
     * @param mustExtend True if max must be extended by at least one unit
     * @return x.magnitude = magnitude of the difference in multiples of 10
     * x.divisions = computed number of divisions
     * x.stepValue = value of one division, rounded according to the magnitude
     * x.error = error introduced with the computed step
     */
    public static AxisScale computeAxisScale(double min, double max, double minSteps, double maxSteps, boolean mustExtend) {
        double magnitude;
        double dx;
        double nmin;
        double nmax;
        double ndx;
        double nticks;
        double err;
        int i;
        // Factors run from coarsest to finest. Each later one divides nticks by less, so the
        // gridline count only grows, and the first count above maxSteps ends the search. The last
        // count inside [minSteps, maxSteps] wins.
        final byte[] stepFactors = {20, 10, 5, 4, 2, 1}; // desired ndx values in order of preference

        AxisScale res = new AxisScale();

        // Equal min and max, or equal step bounds, return the zero-filled result. The log10 below
        // expects max > min.
        if (min != max && minSteps != maxSteps) {
            // compute the magnitude of the difference between the minimum and maximum values as a multiple of 10
            dx = max - min;
            res.magnitude = Math.floor( Math.log10(dx) );
            // This is one tenth of the range's power of ten, so nticks falls roughly between 10
            // and 100. Example: min 0 and max 87 give magnitude 1 and nticks 87.
            magnitude = Math.pow(10, res.magnitude-1);  // magnitude of one step

            // set initial rounded values for min and max
            nmin = Math.floor(min / magnitude) * magnitude;
            nmax = Math.ceil(max / magnitude) * magnitude;
            dx = nmax - nmin;
            nticks = dx / magnitude; // number of tick marks we would get if using one step per magnitude

            // compute the rounding step to generate the desired number of axis steps
            res.divisions = 0;
            // This sentinel is larger than any reachable error, so the first candidate is always
            // stored.
            res.error = 1000;
            // Example with nticks 87 and steps 5..10: factor 20 gives 4 (error 1), 10 gives 8
            // (error 0), and 5 gives 17, which stops the loop. The count ends as 8.
            for (i=0; i<stepFactors.length; i++) {                  // for every desired ndx step
                ndx = stepFactors[i];                               // convert to a double
                ndx = Math.floor(nticks / ndx);                       // determine the new number of gridlines if using this step
                if (ndx > maxSteps) {                               // if the number of gridlines is greater that the maximum...
                    err = ndx - maxSteps;                           // determine the error
                    if (err < res.error) {                          // if the error is smaller than the one achieved previously
                        res.divisions = ndx;                        // store the computed count
                        res.error = err;                            // store the computed error
                    }
                    break;                                          // no need to compute further
                }
                if (ndx < minSteps) {                         // if the number of gridlines is smaller than the minimum...
                    err = minSteps - ndx;                     // store the computed error
                    if (err < res.error) {                    // if the error is smaller than the one achieved previously
                        res.divisions = ndx;                  // store the computed count
                        res.error = err;                      // store the computed error
                    }
                }
                if (ndx >= minSteps) {                        // if we achieved the ideal grid size
                    res.divisions = ndx;
                    res.error = 0;
                }
            }

            // the value of one division for the final count, rounded to the magnitude
            res.stepValue = Math.ceil(dx / res.divisions / magnitude) * magnitude;

            // if asked to extend and the rounded scale does not reach the rounded maximum, add one division
            if (mustExtend && res.stepValue * res.divisions < nmax)
                res.divisions += 1;
        }
        // Here res.stepValue is one division rounded up to magnitude: 87 / 8 gives 11. With
        // mustExtend, a count whose divisions fall short of nmax gets one more;
        // 11 * 8 = 88 already reaches 87.
        return res;
    }

    /**
     * Copy files from assets/xxx to data/
     *
     * @return true to continue, false to notify the caller the copy was not successful
     */
    public static boolean syncResources(AssetManager assetManager, String sourcePath, String destPath, String bin) {
        // The dbid.txt in the assets and the one in destPath/data/ decide the action. Equal ids
        // only restore the selected resources binary if it is missing. Different ids wipe the
        // folder and recopy every asset except the resources files of other bins.
        long savedDbid = 0;
        long assetDbid = 0;
        Scanner s;
        try {
            // A missing or unreadable asset id leaves 0, which returns false before the
            // destination is touched.
            s = new Scanner(assetManager.open(sourcePath + "/dbid.txt"));
            if (s.hasNextLong())
                assetDbid = s.nextLong();
            s.close();
        } catch (Exception e) { }
        if (assetDbid == 0)
            return false;

        // Everything below works in the data subfolder. mkdir creates only that last level, so
        // destPath itself must exist.
        destPath += "/data/";
        String rfiles = "resources-" + bin + ".bin"; // resource binary to keep
        try {
            // A missing local dbid.txt leaves 0, which never equals a valid asset id, so a first
            // run always takes the full-copy branch.
            s = new Scanner(new File(destPath + "dbid.txt"));
            if (s.hasNextLong())
                savedDbid = s.nextLong();
            s.close();
        } catch (Exception e) { }
        if (savedDbid == assetDbid) {
            if (!new File(destPath + rfiles).exists())
                return copyAsset(assetManager, sourcePath + "/" + rfiles, destPath + rfiles);
            return true;
        } else {
            // databases must be in sync
            // clear destPath directory
            File f = new File(destPath);
            // An existing folder is emptied of plain files first; a new one is created empty.
            if (!f.exists()) {
                boolean success = f.mkdir();
                if (!success)
                    return false;
            }
            else AppUtils.clearDirectory(destPath);
            try {
                for (String filename : assetManager.list(sourcePath)) {
                    // This keeps every asset not named resources*, plus only the resources file
                    // matching bin. dbid.txt is among the copied assets, so the next call sees
                    // matching ids; a failed copy removes it again, so the next call copies all.
                    if ((!filename.startsWith("resources") || filename.compareTo(rfiles) == 0)
                            && !copyAsset(assetManager, sourcePath + "/" + filename, destPath + filename)) {
                        new File(destPath + "dbid.txt").delete();
                        return false;
                    }
                }
            }  catch (Exception e) {
                // A failing asset list after clearing leaves the folder partly filled.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the permission is usable now. Before Android M, permissions are granted at
     * install time. Otherwise the request goes through the fragment, so the answer arrives in its
     * onRequestPermissionsResult with permId, and false tells the caller to wait.
     */
    public static boolean ensurePermission(Activity activity,
                                           Fragment f,
                                           String perm, int permId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                f.requestPermissions(new String[]{perm}, permId);
                return false;
            }
        }
        return true;
    }

    /**
     * Compare versions (installed, latest)
     * @param v1 installed version
     * @param v2 latest version
     * @return -2 on error, 1 if v2 is more recent than v1 (update available),
     *          0 if no update available,
     *          -1 if v1 is more recent than v2
     */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null || v1.isEmpty() || v2 == null || v2.isEmpty())
            return -2;
        if (v1.equals(v2))
            return 0;
        // Note the swap: vl1 holds the latest (v2) and vl2 the installed (v1). The split uses a
        // literal dot.
        String [] vl1 = v2.split("\\."); // latest
        String [] vl2 = v1.split("\\."); // installed
        // A version with more components counts as newer whatever its numbers: installed "1.3"
        // against latest "1.2.1" returns 1.
        if (vl1.length > vl2.length)
            return 1; // update available
        else if (vl1.length < vl2.length)
            return -1;
        else {
            int ver1;
            int ver2;
            for (int i = 0; i < vl1.length; i++) {
                // Non-numeric parts throw NumberFormatException out of this method. -2 covers only
                // null or empty input.
                ver2 = Integer.parseInt(vl2[i]);
                ver1 = Integer.parseInt(vl1[i]);
                if (ver1 > ver2)
                    return 1; // update available
                else if (ver1 < ver2)
                    return -1;
            }
            // Equal numbers with the same component count, e.g. "1.02" and "1.2", mean no update.
            return 0;
        }
    }

    /**
     * Copy an assets/filename to destination dest
     *
     * @param assetManager Asset manager (activity.getAssets())
     * @param filename The file to copy
     * @param dest The name of the target file
     * @return true if the file was successfully copied
     */
    private static boolean copyAsset(AssetManager assetManager, String filename, String dest) {
        // Copies in 2048-byte chunks. FileOutputStream truncates an existing target. Any exception
        // is printed and reported as false.
        InputStream in;
        OutputStream out;
        try {
            in = assetManager.open(filename);
            new File(dest).createNewFile();
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copy a source to a destination
     *
     * @param source Source file pathname
     * @param dest Destination pathname
     * @return true if the file was successfully copied
     */
    public static boolean copyFile(String source, String dest) {
        // Same as copyAsset, but reads from a file path.
        InputStream in;
        OutputStream out;
        try {
            in = new FileInputStream(new File(source));
            new File(dest).createNewFile();
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Ensure specified directory exists, create with world-read/world-execute if not
     * @param dir the directory pathname
     * @return false if the directory could not be created
     */
    public static boolean ensureDirectory(String dir) {
        // Creates only the last path level. With ownerOnly false, read and execute (traversal) are
        // granted to all users, also when the directory already existed.
        File f = new File(dir);
        if (!f.exists()) {
            if (!f.mkdir())
                return false;
        }
        f.setReadable(true, false);
        f.setExecutable(true, false);
        return true;
    }

    /**
     * return the path of the downloads directory
     * @return the downloads directory path, ending with a slash
     */
    public static String getDownloadsPath() {
        // The trailing slash lets callers append a file name directly.
        String path =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        return path + "/";
    }

    /**
     * Return the color relative to a trace
     *
     * @param trace Trace id
     * @return the appropriate color
     */
    public static int getChartColor(int trace) {
        // Colors repeat every 7 traces: trace 9 gives index 2, blue. A negative trace yields a
        // negative remainder and falls through to orange.
        final int colorMax = 7;
        int colorIndex = trace % colorMax;
        if (colorIndex == 0)    // common colors for data
            return 0xFFFF3B30;  // RED
        else if (colorIndex == 1)
            return 0xFF87FC70;  // GREEN
        else if (colorIndex == 2)
            return 0xFF33B5E5;  // BLUE
        else if (colorIndex == 3)
            return 0xFFFFDB4C;  // YELLOW
        else if (colorIndex == 4)
            return 0xFFEF4DB6;  // MAGENTA
        else if (colorIndex == 5)
            return 0xFF55EFCB;  // CYAN
        else
            return 0xFFFF9500;  // ORANGE
    }

    /**
     * Return a list of files by extension
     * @param path Path where to scan
     * @param extension File extension
     * @return an array of file names with the specified extension
     */
    public static ArrayList<String> listFilesByExtension(String path, final String extension) {
        File directory = new File(path);
        ArrayList<String> files = new ArrayList<String>();
        // This is null when path is not a directory or cannot be read, and the result is then
        // empty.
        File[] fList = directory.listFiles();
        if (fList != null) {
            // sort by last modified
            Arrays.sort(fList, new Comparator<File>(){
                @Override
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });
            for (File file : fList) {
                // A plain, case-sensitive suffix match on the name.
                if (file.isDirectory() || !file.getName().endsWith(extension))
                    continue;
                files.add(file.getName());
            }
        }
        return files;
    }

    /**
     * Return the application FORScan directory
     * @return the path of the application FORScan directory
     */
    public static String getAppDirectory() {
        // A FORScan subfolder of Downloads, with a trailing slash. It is not created here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/FORScan/";
    }

    /**
     * Make a file or directory accessible (world-readable, world-executable)
     * @param name The name of the file or directory
     */
    public static void makeAccessible(String name) {
        // Missing names are ignored. The grants apply to all users.
        File f = new File(name);
        if (f.exists()) {
            f.setReadable(true, false);
            f.setExecutable(true, false);
        }
    }

    /**
     * Format a string so that text between %% and %% has a special color (defined by the constant)
     *
     * @param text text to format
     * @param textColor default color of non formatted text, in ARGB format
     */
    public static CharSequence formatText(String text, int textColor) {
        // Without an activity, web links cannot act and are only highlighted. Tip links still
        // work.
        return formatTextWithLinks(text, textColor, null);
    }

    /**
     * Markup is "%%X(label)(param)". With X = 'h', the label links to the tip whose hex id is
     * param. With 'l', it opens param as a URL. Any other letter only highlights. No closing %% is
     * needed; parsing resumes after the ")" that ends param. Example: "See %%h(tip)(1F) now" gives
     * "See " in textColor, "tip" linked to tip 31, and " now" in textColor.
     */
    public static CharSequence formatTextWithLinks(String text, int textColor, final Activity activity) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // format the message
        int pos = 0;
        // lspan is where the current plain segment starts in ssb; pos is its start in text.
        int lspan = 0;
        int i;
        int start, end;
        String param;
        int highlight;

        i = text.indexOf("%%");
        while (i > -1) {
            int linkType = 0; // 0 = not a link, 1 = tip link, 2 = web link
            start = 0;
            end = 0;
            param = null;
            long tipId = 0;
            // A "%%" not followed by a letter and "(" (or too near the end for both) stays in the
            // output as text, and the search resumes three characters later.
            if (i + 3 >= text.length() || text.charAt(i + 3) != '(') {
                i = text.indexOf("%%", i + 3);
                continue;
            }
            if (text.charAt(i+2) == 'h') {
                linkType = 1;
            } else if (text.charAt(i+2) == 'l') {
                linkType = 2;
            }
            start = text.indexOf(")(", i + 3);
            if (start >= 0)
                end = text.indexOf(")", start + 2);
            // An empty param "()" leaves param null and tipId 0, so the label is only highlighted.
            if (end - start > 2) {
                param = text.substring(start + 2, end);
                if (linkType == 1 && param != null)
                    tipId = Long.parseLong(param, 16);
                else
                    tipId = 0;
            }
            ssb.append(text.substring(pos, i));
            // textColor 0 leaves plain text in the view's default color.
            if (textColor != 0 && i - pos > 0)
                ssb.setSpan(new ForegroundColorSpan(textColor), lspan, lspan + (i - pos), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without ")(" or a closing ")", only the four-character marker is dropped and the
            // rest remains plain text.
            if (end >= 0 && start >= 0) {
                highlight = ssb.length();
                // get the text part of the link (execute on click)
                i += 4;
                ssb.append(text.substring(i, start));
                // Final copies let the anonymous span capture this iteration's values.
                final int linkTypeCopy = linkType;
                final long tipIdCopy = tipId;
                final String url_copy = param;
                ClickableSpan cs = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (linkTypeCopy == 1) {
                            // The model is fetched again at click time.
                            CoreActivity.getModel().callTip(tipIdCopy);
                        } else if (linkTypeCopy == 2 &&
                                url_copy != null &&
                                !url_copy.isEmpty() &&
                                activity != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_copy));
                            activity.startActivity(intent);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Link blue is fixed, whatever textColor is.
                        ds.setColor(0xFF34AADC);
                        ds.setUnderlineText(true);
                    }
                };
                // Links that cannot act (no model, tip id 0, missing URL or activity, unknown type
                // letter) get an orange highlight instead of a click handler.
                if ((linkType == 1 && tipId > 0 && CoreActivity.getModel() != null) ||
                    (linkType == 2 && param != null && !param.isEmpty() && activity != null))
                    ssb.setSpan(cs, highlight, highlight + (start - i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else
                    ssb.setSpan(new ForegroundColorSpan(0xFFFFAA00), highlight, highlight + (start - i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // text color was already applied to the rest
                pos = end + 1;
            } else
                pos = i + 4;
            lspan = ssb.length();
            i = text.indexOf("%%", pos);
        }
        String last_part = text.substring(pos);
        ssb.append(last_part);
        if (!last_part.isEmpty() && textColor != 0)
            ssb.setSpan(new ForegroundColorSpan(textColor), lspan, lspan + (last_part.length()),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Clear the contents of the specified path
     * @param path path where all files will be deleted
     */
    public static void clearDirectory(String path) {
        // Deletes direct children only. Non-empty subdirectories remain, since File.delete fails
        // on them.
        File f = new File(path);
        if (f.isDirectory()) {
            String[] files = f.list();
            for (int i = 0; i < files.length; i++)
            {
                new File(f, files[i]).delete();
            }
        }
    }

    /**
     * Share a file using other applications, e.g. mailing
     * @param c - context
     * @param emailTo - the emails of the recipients
     * @param subject - email message subject
     * @param body - email message body
     * @param fileAttachment - (optional) pathname of the file to attach
     */
    public static void shareFiles(Context c, String[] emailTo, String subject, String body, String fileAttachment) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
            // The authority must match a FileProvider declared in the manifest that covers the
            // file's path. Otherwise getUriForFile throws and the catch below silently shows
            // nothing.
            String authority = sp.getString("fileprovider_preference", "com.norledor.forscanlite.fileprovider");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_EMAIL, emailTo);
            // the attachment
            if (fileAttachment != null && !fileAttachment.isEmpty()) {
                java.io.File fileIn = new File(fileAttachment);
                fileIn.setReadable(true, false);
                Uri u = FileProvider.getUriForFile(c, authority, fileIn);
                // The query runs with the type already set. Every app able to take the send is
                // granted read access explicitly, so whichever target is picked from the chooser
                // can open the URI.
                List<ResolveInfo> resInfoList = c.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    c.grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.putExtra(Intent.EXTRA_STREAM, u);
                // setFlags replaces any existing flags, leaving only the read grant.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // message subject
            if (subject != null && !subject.isEmpty())
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // message body
            if (body != null && !body.isEmpty())
                intent.putExtra(Intent.EXTRA_TEXT, body);
            // Every failure is swallowed; the user then sees no chooser.
            c.startActivity(Intent.createChooser(intent, c.getString(R.string.shareChooserTitle)));
        } catch (Exception e) {
        }
    }

    /**
     * Share multiple files using other applications, e.g. mailing
     * @param c - context
     * @param emailTo - the emails of the recipients
     * @param mailSubject - email message subject
     * @param mailBody - email message body
     * @param filesToSend - (optional) pathnames of the files to attach
     */
    public static void shareMultipleFiles(Context c, String[] emailTo, String mailSubject, String mailBody, ArrayList<String> filesToSend) {
        // Unlike in shareFiles, this read is outside the try, so a failure here reaches the
        // caller.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String authority = sp.getString("fileprovider_preference", "com.norledor.forscanlite.fileprovider");
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("application/octet-stream");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo);
            // attachments
            if (filesToSend != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                // The same grant loop as shareFiles, repeated per file. An empty list still sends
                // an empty EXTRA_STREAM.
                for (String file : filesToSend) {
                    java.io.File fileIn = new File(file);
                    fileIn.setReadable(true, false);
                    Uri u = FileProvider.getUriForFile(c, authority, fileIn);
                    List<ResolveInfo> resInfoList = c.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        c.grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    uris.add(u);
                }
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // message subject
            if (mailSubject != null && !mailSubject.isEmpty())
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
            // message body
            if (mailBody != null && !mailBody.isEmpty())
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
            c.startActivity(Intent.createChooser(emailIntent, c.getString(R.string.shareChooserTitle)));
        } catch (Exception e) {
        }
    }

    /**
     * Return a default value if the string does not contain a boolean
     */
    public static boolean parseBoolean(String s, boolean defaultVal) {
        // Exact, case-sensitive match: "True" returns defaultVal. s must not be null.
        if (s.equals("true"))
            return true;
        else if (s.equals("false"))
            return false;
        return defaultVal;
    }

}
