/*
 * Turns an icon name, or a device type number when the name is unknown, into the glyph string and
 * the Typeface needed to draw it from one of four bundled icon fonts. Each font has a JSON asset
 * that maps names to glyph codes. getFontIconType picks the font by searching those files' raw
 * text, getIconUnicode looks the name up in that font's map, and getIconTypeface loads the
 * matching font file. Assets are read again on every call with nothing cached, and all methods
 * need the Context given to the constructor.
 */
package com.ixrovik.presencepro.icons;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class IconHelper{
    public IconHelper(Context context){
        this.context = context;
    }

    /**
     * Font icon types.
     */
    public static final int FONT_ICON_PPC = 0;
    public static final int FONT_ICON_MATERIAL = 1;
    /**
     * getFontIconType only ever yields PPC, FA, FA_BRANDS, WEATHER or -1. The switches still
     * accept the other values: MATERIAL is treated like PPC, the weather fill like weather, and
     * light and regular like FA.
     */
    public static final int FONT_ICON_WEATHER = 10;
    public static final int FONT_ICON_WEATHER_FILL = 11;
    public static final int FONT_ICON_FA = 20;
    public static final int FONT_ICON_FA_LIGHT = 21;
    public static final int FONT_ICON_FA_REGULAR = 22;
    public static final int FONT_ICON_FA_BRANDS = 23;

    private static final String logTag = IconHelper.class.getSimpleName();

    private Context context = null;

    /**
     * Both lookups use the font chosen by getFontIconType. If deviceIcon is not a key, the device
     * type's default name is tried, so an unknown name with type 24 looks up camera-ios. When
     * neither key exists the result is null, not the input; deviceIcon comes back unchanged only
     * when the map cannot be loaded or a JSON error is caught.
     */
    public String getIconUnicode(String deviceIcon, int deviceType){
        String unicodeString = deviceIcon;
        JSONObject JsonData;

        //pick the glyph map for the font
        switch(getFontIconType(deviceIcon, deviceType)){
            case FONT_ICON_PPC:
            case FONT_ICON_MATERIAL:
                JsonData = loadGlyphJson("font/glyphs/ppcioticonglyphs.json");
                break;

            default:
                JsonData = loadGlyphJson("font/glyphs/ppcioticonglyphs.json");
                break;

            case FONT_ICON_FA:
            case FONT_ICON_FA_LIGHT:
            case FONT_ICON_FA_REGULAR:
                JsonData = loadGlyphJson("font/glyphs/fontawesomeglyphs.json");
                break;
            case FONT_ICON_FA_BRANDS:
                JsonData = loadGlyphJson("font/glyphs/fontawesomebrands.json");
                break;
            case FONT_ICON_WEATHER:
            case FONT_ICON_WEATHER_FILL:
                JsonData = loadGlyphJson("font/glyphs/weathericonglyphs.json");
                break;
        }


        if(JsonData != null){
            try {
                String iconCode;
                if(JsonData.has(deviceIcon))
                    iconCode = JsonData.getString(deviceIcon);
                else //try again with the device type's icon name
                    iconCode = null;

                if(iconCode == null){
                    deviceIcon = getDeviceIconName(deviceType);
                    if(JsonData.has(deviceIcon))
                        iconCode = JsonData.getString(deviceIcon);
                    else
                        iconCode = null;
                }
                unicodeString = iconCode;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return unicodeString;
    }

    /**
     * Same lookup as the two-argument form, but the caller gives the font instead of it being
     * detected. A name found only in another font's map misses here and falls back to the device
     * type's default name.
     */
    public String getIconUnicode(String id, int deviceId, int fonticonType){
        String unicodeString = id;
        JSONObject JsonData;

        //pick the glyph map for the font
        switch(fonticonType){
            case FONT_ICON_PPC:
            case FONT_ICON_MATERIAL:
                JsonData = loadGlyphJson("font/glyphs/ppcioticonglyphs.json");
                break;

            default:
                JsonData = loadGlyphJson("font/glyphs/ppcioticonglyphs.json");
                break;
            case FONT_ICON_FA:
            case FONT_ICON_FA_LIGHT:
            case FONT_ICON_FA_REGULAR:
                JsonData = loadGlyphJson("font/glyphs/fontawesomeglyphs.json");
                break;
            case FONT_ICON_FA_BRANDS:
                JsonData = loadGlyphJson("font/glyphs/fontawesomebrands.json");
                break;
            case FONT_ICON_WEATHER:
            case FONT_ICON_WEATHER_FILL:
                JsonData = loadGlyphJson("font/glyphs/weathericonglyphs.json");
                break;

        }


        if(JsonData != null){
            try {
                String iconCode;
                if(JsonData.has(id))
                    iconCode = JsonData.getString(id);
                else //try again with the device type's icon name
                    iconCode = null;

                if(iconCode == null){
                    id = getDeviceIconName(deviceId);
                    if(JsonData.has(id))
                        iconCode = JsonData.getString(id);
                    else
                        iconCode = null;
                }
                unicodeString = iconCode;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return unicodeString;
    }

    /**
     * The glyph of getIconUnicode(id, deviceId) drawn at size dp, or null when there is none.
     */
    public CharSequence getIconUnicodeWithSize(String id, int deviceId, int size){
        // The glyph comes from the detected font, so the caller must also draw it with
        // getIconTypeface(id, deviceId) to show the right symbol.
        String unicodeString = getIconUnicode(id, deviceId);
        if(unicodeString == null)
            return null;

        SpannableString sized = new SpannableString(unicodeString);
        // The true flag makes size count as dp rather than pixels, and the span covers the whole
        // string.
        sized.setSpan(new AbsoluteSizeSpan(size, true), 0, sized.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return sized;
    }

    /**
     * Returns the first font, in the order PPC, FA, brands, weather, whose glyph file text
     * contains id anywhere. This is a plain substring test over keys and values alike, so a short
     * id that matches part of a longer key still counts. A null id is replaced by the device
     * type's default name up front. If no file matches, the default name is tried once more, and
     * -1 is returned when that also misses.
     */
    public int getFontIconType(String id, int deviceId) {
        int fontIconType = -1;
        try {
            String PPCIotJson = readAsset("font/glyphs/ppcioticonglyphs.json");
            String awesomeFontJson = readAsset("font/glyphs/fontawesomeglyphs.json");
            String awesomeFontBrandsJson = readAsset("font/glyphs/fontawesomebrands.json");
            String weatherIconJson = readAsset("font/glyphs/weathericonglyphs.json");

            if(id == null)
                id = getDeviceIconName(deviceId);

            if (PPCIotJson.contains(id)) {
                fontIconType = FONT_ICON_PPC;
            } else if (awesomeFontJson.contains(id)) {
                fontIconType = FONT_ICON_FA;
            } else if (awesomeFontBrandsJson.contains(id)) {
                fontIconType = FONT_ICON_FA_BRANDS;
            } else if (weatherIconJson.contains(id)) {
                fontIconType = FONT_ICON_WEATHER;
            }

            if (fontIconType == -1) {
                id = getDeviceIconName(deviceId);
                if (PPCIotJson.contains(id)) {
                    fontIconType = FONT_ICON_PPC;
                } else if (awesomeFontJson.contains(id)) {
                    fontIconType = FONT_ICON_FA;
                } else if (awesomeFontBrandsJson.contains(id)) {
                    fontIconType = FONT_ICON_FA_BRANDS;
                } else if (weatherIconJson.contains(id)) {
                    fontIconType = FONT_ICON_WEATHER;
                }
            }
        }catch(Exception e){
            // Any exception leaves the result at -1. One example is the NullPointerException
            // raised when an asset could not be read and readAsset gave null.
            e.printStackTrace();
        }

        return fontIconType;
    }

    /**
     * Returns null when getFontIconType gives -1, since no case matches. The FA, FA light and FA
     * regular types all share fa_regular_400.ttf.
     */
    public Typeface getIconTypeface(String id, int deviceId){

        int fonticonType = getFontIconType(id, deviceId);

        Typeface fontIcon = null;
        switch(fonticonType){
            case FONT_ICON_PPC:
            case FONT_ICON_MATERIAL:
                fontIcon = Typeface.createFromAsset(context.getAssets(), "font/PPCIOTIconsRegular.ttf");
            break;

            case FONT_ICON_FA:
            case FONT_ICON_FA_LIGHT:
            case FONT_ICON_FA_REGULAR:
                fontIcon = Typeface.createFromAsset(context.getAssets(), "font/fa_regular_400.ttf");
            break;

            case FONT_ICON_FA_BRANDS:
                fontIcon = Typeface.createFromAsset(context.getAssets(), "font/fa_brands_400.ttf");
            break;

            case FONT_ICON_WEATHER:
            case FONT_ICON_WEATHER_FILL:
                fontIcon = Typeface.createFromAsset(context.getAssets(), "font/WeatherIconsRegular.ttf");
                break;
        }

        return fontIcon;
    }

    /**
     * Reads the whole asset with a single read into a buffer sized by available(), and decodes it
     * as UTF-8. On an IOException it prints the stack trace and returns null.
     */
    public String readAsset(String asset){
        String data = null;
        try {
            InputStream is = context.getAssets().open(asset);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            data = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Parses the asset text as one JSON object. A parse error is printed and null is returned,
     * which callers treat as having no map.
     */
    public JSONObject loadGlyphJson(String asset){
        JSONObject JsonData = null;
        try {
            JsonData = new JSONObject(readAsset(asset));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JsonData;
    }

    // maps a device type to its default icon name
    public String getDeviceIconName(int deviceType){
        String deviceIcon = "presence";
        if(deviceType == 24)
            deviceIcon = "camera-ios";
        else if(deviceType == 23)
            deviceIcon = "camera-android";
        else if(deviceType >= 1000 &&
                deviceType <= 1005)
            deviceIcon = "tachometer-alt";
        else if(deviceType == 1100)
            deviceIcon = "tachometer-alt";
        else if(deviceType == 10031 ||
                deviceType == 31)
            deviceIcon = "wifi";
        else if(deviceType == 10014)
            deviceIcon = "entry";
        else if(deviceType == 10016)
            deviceIcon = "motion";
        else if(deviceType == 10019)
            deviceIcon = "touch";
        else if(deviceType == 10038)
            deviceIcon = "motion";
        else if(deviceType == 10017)
            deviceIcon = "water";
        else if(deviceType == 10033)
            deviceIcon = "temperature";
        else if(deviceType == 10034)
            deviceIcon = "temp-humidity";
        else if(deviceType == 9003 ||
                deviceType == 9004)
            deviceIcon = "temp-humidity";
        else if(deviceType == 10036)
            deviceIcon = "lightbulb";
        else if(deviceType == 15)
            deviceIcon = "plug";
        else if(deviceType == 10035 ||
                deviceType == 12)
            deviceIcon = "plug";
        else if(deviceType == 130)
            deviceIcon = "dryer";
        else if(deviceType == 10037 ||
                deviceType == 4230 ||
                deviceType == 4240)
            deviceIcon = "thermostat";
        else if(deviceType == 7001 ||
                deviceType == 7002 ||
                deviceType == 4204 ||
                deviceType == 7003 ||
                deviceType == 7004 ||
                deviceType == 7000)
            deviceIcon = "camera-ip";
        else if(deviceType == 3101)
            deviceIcon = "camera-galileo";
        else if(deviceType == 200 ||
                deviceType == 9016)
            deviceIcon = "tachometer-alt";
        else if(deviceType == 120)
            deviceIcon = "crosshairs";
        else if(deviceType == 16)
            deviceIcon = "geofencing";
        else if(deviceType == 9001)
            deviceIcon = "switch";
        else if(deviceType == 9002 ||
                deviceType == 9009)
            deviceIcon = "bullhorn";
        else if(deviceType == 3103)
            deviceIcon = "360";
        else if(deviceType == 32)
            deviceIcon = "wifi";
        else if(deviceType == 31)
            deviceIcon = "wifi";
        else if(deviceType == 4200)
            deviceIcon = "air";
        else if(deviceType == 4201 ||
                deviceType == 4202)
            deviceIcon = "weather";
        else if(deviceType == 4220)
            deviceIcon = "ac";
        else if(deviceType == 25)
            deviceIcon = "touchpad";
        else if(deviceType == 9010)
            deviceIcon = "lock";
        else if(deviceType == 9014)
            deviceIcon = "push-button";

        return deviceIcon;
    }
}
