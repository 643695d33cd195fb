/*
 * Stateless static helpers for the camera app covering random codes, event filters, device IDs,
 * storage folders, sizes and per-device media settings. The folder getters build on getSavePath,
 * so Photos and Download both live under the common save directory, and each call creates missing
 * folders before returning the path.
 */
package com.obrerix.hicamera.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.Pair;
import android.util.Log;

import com.fendavex.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Pub {

    /**
     * Five letters drawn uniformly from a to z with repeats, so 26^5 = 11,881,376 possible codes;
     * a new Random is made on each call.
     */
    public static String getRandomSearchCode()
    {
        char[] chars = new char[26];
        for (int i=0;i<26;i++)
        {
            chars[i] = (char) ('a' + i);
        }
        Random random = new Random();
        char[] randomList = new char[5];
        for (int i = 0; i < 5; i++) {
            randomList[i] = chars[random.nextInt(chars.length)];
        }
        return new String(randomList);
    }
    /**
     * Type 1 and type 2 pick subsets; any other value returns all six codes, which include every
     * code the two subsets use.
     */
    public static List<Integer> getEventTypeList(int type)
    {
        List<Integer> list = new ArrayList<>();
        if (type == 1) {
            list.add(0x22);
            list.add(0x102);
            list.add(0x101);
        }
        else if (type == 2) {
            list.add(0x01);
        }
        else {
            list.add(0x22);
            list.add(0x102);
            list.add(0x01);
            list.add(0x101);
            list.add(0x103);
            list.add(0x28);
        }
        return list;
    }

    /**
     * Only an ID with exactly two hyphens is split, e.g. "ABC-123456-DEF" gives "123456"; an ID
     * with more or fewer hyphens is returned unchanged.
     */
    public static String getDIDNum(String did)
    {
        String[] strList = did.split("-");
        if (strList.length == 3) {
            return strList[1];
        }
        else {
            return did;
        }
    }
    /**
     * mkdir makes only the last folder, so this depends on the parent existing; the Photos and
     * Download getters use mkdirs instead.
     */
    public static String getSavePath(Context context)
    {
        String path = CommonUtils.getSavePath(context);
        File dirFile = new File(path);
        if (!dirFile.exists())
        {
            dirFile.mkdir();
        }
        return path;
    }

    public static String getPhotoPath(Context context) {
        File dirFile = new File(getSavePath(context), "Photos");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return dirFile.getAbsolutePath();
    }

    public static String getVideoPath(Context context)
    {
        File dirFile = new File(getSavePath(context), "Download");
        if (!dirFile.exists())
        {
            dirFile.mkdirs();
        }
        return dirFile.getAbsolutePath();
    }
    /**
     * Lower bounds are exclusive and division truncates: 1024 gives "1024B", 1536 gives "1KB", and
     * 1048576 gives "1024KB".
     */
    public static String getSizeString(long size)
    {
        if (size > 1024 && size <= 1024*1024)
            return size/1024 + "KB";
        if (size > 1024*1024 && size <= 1024*1024*1024)
            return size/(1024*1024) + "MB";
        if (size > 1024*1024*1024)
            return size/(1024*1024*1024) + "G";
        return size + "B";
    }

    /**
     * Listed models return false at once; otherwise the answer comes from the system codec list
     * file, and a missing or unreadable file gives false.
     */
    public static boolean isSupportMediaCodecHardDecoder() {
        Build mybuild = new Build();
        String Model = mybuild.MODEL;
        Log.i("pub","model:"+Model);
        if ( Model.equals("SM-G5309W")  )
            return false;

        if ( Model.equals("Coolpad 8297W")  )
            return false;

        if ( Model.equals("X1 7.0")  )
            return false;

        if ( Model.equals("MI 3W")  )
            return false;


        File mediaCodecsXml = new File("/system/etc/media_codecs.xml");
        boolean rtn = false;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(mediaCodecsXml);
        } catch (Exception e) {
            fs = null;
        }
        if (fs != null) {
            try {
                // A parse error ends the scan but keeps rtn, so a match found before the error
                // still returns true.
                XmlPullParser pullParser = XmlPullParserFactory.newInstance()
                        .newPullParser();
                pullParser.setInput(fs, "UTF-8");
                int eventType = pullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tagName = pullParser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            // a vendor OMX codec (not the Google software one) means hardware decoding
                            if ("MediaCodec".equals(tagName)) {
                                // Takes the first attribute as the codec name, so the check
                                // depends on that attribute coming first in each tag.
                                String codeName = pullParser.getAttributeValue(0);
                                if (codeName.startsWith("OMX.")
                                        && !codeName.startsWith("OMX.google.")) {
                                    rtn = true;
                                }
                            }
                            break;
                        }
                    }
                    eventType = pullParser.next();
                }
            } catch (Exception e) {
            } finally {
                try {
                    fs.close();
                } catch (Exception e) {
                }
            }
        }
        return rtn;
    }

    /**
     * One listed model gets 8 and every other device gets 10.
     */
    public static int getTalkVol() {
        Build mybuild = new Build();
        String Model = mybuild.MODEL;
        Log.i("pub","model:"+Model);
        if ( Model.equals("OPPO R9m")  )
            return 8;
        else
            return 10;

    }


    /**
     * Mode 0 and any unknown mode fall back to 1920x1080; modes 1 to 3 step down to 1280x720,
     * 1136x640 and 856x480.
     */
    public static Pair<Integer, Integer> getVideoInterpolationResolution(int mode) {
        int w = 1920;
        int h = 1080;
        switch (mode) {
            case 1:
                w = 1280;
                h = 720;
                break;
            case 2:
                w = 1136;
                h = 640;
                break;
            case 3:
                w = 856;
                h = 480;
                break;
            case 0:
            default:
                break;
        }
        return new Pair<>(w, h);
    }
}
