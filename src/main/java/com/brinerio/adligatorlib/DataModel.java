package com.brinerio.adligatorlib;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structures used to model network data.
 */
public class DataModel
{
    /**
     * The root must be an object whose "data" object holds the frame fields and a "units" array.
     */
    public static class NetworkData
    {
        public List<NetworkUnit> units;
        public String framePortrait;
        public String frameLandscape;
        public String frameClose;

        public NetworkData()
        {
            this.units = new ArrayList<>();
        }


        /**
         * Returns the "type" field of a server response, or "retry" if it cannot be read.
         */
        public static String getResponse(String json)
        {
            // "retry" is returned for unparsable input and for a root that is not an object.
            String res = "retry";

            try
            {
                JsonValue o = Json.parse(json);
                if (o.isObject())
                {
                    // A non-string "type" gives null rather than "retry".
                    res = DataModel.NetworkData.safeGetString(o.asObject(), "type");
                }
                else
                {
                    throw new Exception("Unknown format");
                }
            }
            catch (Exception err)
            {
                // response remains default
            }

            return res;
        }


        public static String getMessage(String json)
        {
            // An empty string means no message could be read.
            String res = "";

            try
            {
                JsonValue o = Json.parse(json);
                if (o.isObject())
                {
                    res = DataModel.NetworkData.safeGetString(o.asObject(), "message");
                }
                else
                {
                    throw new Exception("Unknown format");
                }
            }
            catch (Exception err)
            {
                // response remains default
            }

            return res;
        }


        public static NetworkData deserialize(String json)
        {
            NetworkData res;

            try
            {
                res = new NetworkData();

                JsonValue o = Json.parse(json);
                if (o.isObject())
                {
                    // If "data" is absent or not an object, the exception is caught and
                    // deserialize returns null.
                    JsonObject data = o.asObject().get("data").asObject();

                    // frame
                    res.framePortrait = DataModel.NetworkData.safeGetString(data, "framePortrait");
                    res.frameLandscape = DataModel.NetworkData.safeGetString(data, "frameLandscape");
                    res.frameClose = DataModel.NetworkData.safeGetString(data, "frameClose");

                    // If "units" is not an array, the result keeps an empty units list.
                    if (data.get("units").isArray())
                    {
                        JsonArray units = data.get("units").asArray();
                        for (JsonValue unit : units)
                        {
                            // Entries that are not objects are skipped silently.
                            if (unit.isObject())
                            {
                                // data is reused for the unit; the frame fields were already read
                                // from the outer object.
                                data = unit.asObject();
                                NetworkUnit item = new NetworkUnit();

                                item.campaignId = DataModel.NetworkData.safeGetString(data, "campaignId");
                                item.appStoreUrl = DataModel.NetworkData.safeGetString(data, "appStoreUrl");

                                item.creativeId = DataModel.NetworkData.safeGetString(data, "creativeId");
                                item.creativeBadge = DataModel.NetworkData.safeGetString(data, "creativeBadge");
                                item.creativePortrait = DataModel.NetworkData.safeGetString(data, "creativePortrait");
                                item.creativeLandscape = DataModel.NetworkData.safeGetString(data, "creativeLandscape");

                                // Kept as the raw string; NetworkItem holds the boolean form.
                                item.showInterstitial = DataModel.NetworkData.safeGetString(data, "showInterstitial");

                                res.units.add(item);
                            }
                        }
                    }
                }
                else
                {
                    throw new Exception("Unknown format");
                }
            }
            catch (Exception err)
            {
                // Any parse or lookup failure discards the partly filled result, so the caller
                // gets null.
                res = null;
            }

            return res;
        }


        private static String safeGetString(JsonObject obj, String key)
        {
            // A missing key, or a non-string value such as a number or boolean, gives null rather
            // than its text.
            JsonValue value = obj.get(key);
            return value != null && value.isString() ? value.asString() : null;
        }
    }


    /**
     * Data model used for a single network unit as received from the server.
     */
    public static class NetworkUnit
    {
        /**
         * Campaign identifier.
         */
        public String campaignId;


        /**
         * Link to the app in an app store.
         */
        public String appStoreUrl;


        /**
         * Creative identifier.
         */
        public String creativeId;


        /**
         * Location of the badge data (image/video/data) to be shown.
         */
        public String creativeBadge;


        /**
         * Location of the portrait data (image/video/data) to be shown. Used for interstitial dialog.
         */
        public String creativePortrait;


        /**
         * Location of the landscape data (image/video/data) to be shown. Used for interstitial dialog.
         */
        public String creativeLandscape;


        /**
         * Whether this item should display an interstitial on click. Otherwise, we will directly show the app store.
         */
        public String showInterstitial;


    }

    /**
     * Data model used for a single network item object.
     */
    public static class NetworkItem
    {
        /**
         * Campaign identifier.
         */
        public String campaignId;


        /**
         * Link to the app in an app store.
         */
        public String appStoreUrl;


        /**
         * Creative identifier.
         */
        public String creativeId;


        /**
         * Number of seconds this item was already shown to the user.
         */
        public int lastShownSeconds;


        /**
         * Number of times this item was shown to the user.
         */
        public int shownTimes;


        /**
         * Location of the badge data (image/video/data) to be shown.
         */
        public String creativeBadgeUrl;


        /**
         * Location of the portrait data (image/video/data) to be shown. Used for interstitial dialog.
         */
        public String creativePortraitUrl;


        /**
         * Location of the landscape data (image/video/data) to be shown. Used for interstitial dialog.
         */
        public String creativeLandscapeUrl;


        /**
         * Badge creative data (image/video/data) to be shown.
         */
        public byte[] creativeBadge;


        /**
         * Portrait creative data (image/video/data) to be shown. Used for interstitial dialog.
         */
        public byte[] creativePortrait;


        /**
         * Landscape creative data (image/video/data) to be shown. Used for interstitial dialog.
         */
        public byte[] creativeLandscape;


        /**
         * True, if this item should display an interstitial on click. Otherwise, we will directly show the app store.
         */
        public boolean showInterstitial;


        /**
         * True, if this item was at least once shown to the user.
         */
        public boolean wasShown;


        /**
         * Not read or written in the shown code.
         */
        public boolean wasActivated;


        /**
         * Internally used index for client-side management.
         */
        public int internalId;
    }
}
