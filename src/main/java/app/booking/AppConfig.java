/*
 * Holds the centre's app configuration in fields that start with built-in defaults. loadFromJson
 * overlays a JSON object onto those fields, and any key that is absent keeps the value the field
 * already has. toJson writes every field back out, with colours as eight-digit hex strings that
 * loadFromJson can parse again. Parceling uses that same JSON string, so the parcel form and the
 * stored form are one format, and both depend on toJson and loadFromJson agreeing on key names.
 */
package app.booking;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The centre's app configuration, as the server sends it in "Configuracion" and as it is kept in the
 * preferences ("DatosConfiguracion"): loadFromJson reads what toJson writes. Colours travel as
 * "#AARRGGBB"/"#RRGGBB" strings; the lists hold the version number of each image, language file,
 * partner image and menu icon.
 */
public class AppConfig implements Parcelable {
    /**
     * Each default below survives loadFromJson whenever its key is missing from the JSON, so a
     * fresh instance loaded from "{}" is all defaults.
     */
    private String apiUrl = "";
    private String configVersion = "0";
    private int installationId;
    private int chainId;
    private boolean chain;
    private int independentApp;
    private boolean passportEnabled;
    private String centerName = "";
    private String chainName = "";
    private String chainTitle = "";
    /**
     * Unlike the other strings this one starts as null. Android's JSONObject.put with a null value
     * removes the key, so toJson omits it until a title has been set.
     */
    private String customTitle;
    private String brandName = "";
    private String appTitle = "";
    private String signUpUrl = "";
    private String recoverPasswordUrl = "";
    private String loginUrl = "";
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<String> languages = new ArrayList<>();
    private ArrayList<String> partners = new ArrayList<>();
    private ArrayList<String> icons = new ArrayList<>();
    private int primaryColor = 0xFF1565C0;
    private int secondaryColor = 0xFF0D47A1;
    private int accentColor = 0xFFFF8F00;
    private int navigationColor = 0xFF1565C0;
    private int navigationTextColor = Color.WHITE;
    private int toolbarColor = 0xFF1565C0;
    private int backgroundColor = Color.WHITE;
    private int textColor = 0xFF212121;
    private int linkColor = 0xFF1565C0;
    private int buttonColor = 0xFF1565C0;
    private int buttonTextColor = Color.WHITE;
    private int titleColor = Color.WHITE;
    private int iconColor = 0xFF1565C0;
    private boolean transparentButtons;
    private int buttonImagePosition;
    private boolean hasCollectiveClasses;
    private int tpvMode;
    private int clientId;
    private boolean monitorHidden;
    private boolean occupancyHidden;

    public AppConfig() {
    }

    public void loadFromJson(JSONObject json) throws JSONException {
        // optString with the current value as fallback means a partial JSON object updates only
        // the keys it carries.
        apiUrl = json.optString("apiUrl", apiUrl);
        configVersion = json.optString("configVersion", configVersion);
        installationId = json.optInt("installationId", installationId);
        chainId = json.optInt("chainId", chainId);
        chain = json.optBoolean("chain", chain);
        independentApp = json.optInt("independentApp", independentApp);
        passportEnabled = json.optBoolean("passportEnabled", passportEnabled);
        centerName = json.optString("centerName", centerName);
        chainName = json.optString("chainName", chainName);
        chainTitle = json.optString("chainTitle", chainTitle);
        // Checked with has and isNull so that a JSON null, like a missing key, leaves the previous
        // title in place instead of being read as text.
        customTitle = json.has("customTitle") && !json.isNull("customTitle") ? json.getString("customTitle") : customTitle;
        brandName = json.optString("brandName", brandName);
        appTitle = json.optString("appTitle", appTitle);
        signUpUrl = json.optString("signUpUrl", signUpUrl);
        recoverPasswordUrl = json.optString("recoverPasswordUrl", recoverPasswordUrl);
        loginUrl = json.optString("loginUrl", loginUrl);
        // A present array replaces the whole list, and an empty array yields an empty list. A
        // missing key keeps the existing list object.
        images = list(json, "images", images);
        languages = list(json, "languages", languages);
        partners = list(json, "partners", partners);
        icons = list(json, "icons", icons);
        // An absent or empty colour keeps the current value. A string that Color.parseColor cannot
        // read throws IllegalArgumentException, which stops this method partway with the earlier
        // fields already updated.
        primaryColor = color(json, "primaryColor", primaryColor);
        secondaryColor = color(json, "secondaryColor", secondaryColor);
        accentColor = color(json, "accentColor", accentColor);
        navigationColor = color(json, "navigationColor", navigationColor);
        navigationTextColor = color(json, "navigationTextColor", navigationTextColor);
        toolbarColor = color(json, "toolbarColor", toolbarColor);
        backgroundColor = color(json, "backgroundColor", backgroundColor);
        textColor = color(json, "textColor", textColor);
        linkColor = color(json, "linkColor", linkColor);
        buttonColor = color(json, "buttonColor", buttonColor);
        buttonTextColor = color(json, "buttonTextColor", buttonTextColor);
        titleColor = color(json, "titleColor", titleColor);
        iconColor = color(json, "iconColor", iconColor);
        transparentButtons = json.optBoolean("transparentButtons", transparentButtons);
        buttonImagePosition = json.optInt("buttonImagePosition", buttonImagePosition);
        hasCollectiveClasses = json.optBoolean("hasCollectiveClasses", hasCollectiveClasses);
        tpvMode = json.optInt("tpvMode", tpvMode);
        clientId = json.optInt("clientId", clientId);
        monitorHidden = json.optBoolean("monitorHidden", monitorHidden);
        occupancyHidden = json.optBoolean("occupancyHidden", occupancyHidden);
    }

    /**
     * If building the object throws JSONException, the result is "{}", which loadFromJson reads as
     * "change nothing".
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // Colours go through hex so they round-trip through color(). For example, toolbarColor
            // 0xFF1565C0 is written as "#FF1565C0".
            json.put("apiUrl", apiUrl).put("configVersion", configVersion).put("installationId", installationId)
                    .put("chainId", chainId).put("chain", chain).put("independentApp", independentApp).put("passportEnabled", passportEnabled)
                    .put("centerName", centerName).put("chainName", chainName).put("chainTitle", chainTitle)
                    .put("customTitle", customTitle).put("brandName", brandName).put("appTitle", appTitle)
                    .put("signUpUrl", signUpUrl).put("recoverPasswordUrl", recoverPasswordUrl).put("loginUrl", loginUrl)
                    .put("images", new JSONArray(images)).put("languages", new JSONArray(languages))
                    .put("partners", new JSONArray(partners)).put("icons", new JSONArray(icons))
                    .put("primaryColor", hex(primaryColor)).put("secondaryColor", hex(secondaryColor))
                    .put("accentColor", hex(accentColor)).put("navigationColor", hex(navigationColor))
                    .put("navigationTextColor", hex(navigationTextColor)).put("toolbarColor", hex(toolbarColor))
                    .put("backgroundColor", hex(backgroundColor)).put("textColor", hex(textColor))
                    .put("linkColor", hex(linkColor)).put("buttonColor", hex(buttonColor))
                    .put("buttonTextColor", hex(buttonTextColor)).put("titleColor", hex(titleColor))
                    .put("iconColor", hex(iconColor)).put("transparentButtons", transparentButtons)
                    .put("buttonImagePosition", buttonImagePosition).put("hasCollectiveClasses", hasCollectiveClasses)
                    .put("tpvMode", tpvMode).put("clientId", clientId).put("monitorHidden", monitorHidden)
                    .put("occupancyHidden", occupancyHidden);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Builds a new list from the array's strings rather than keeping the JSONArray, and falls back
     * only when the key is missing or not an array.
     */
    private static ArrayList<String> list(JSONObject json, String key, ArrayList<String> fallback) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return fallback;
        }
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    /**
     * optString with "" as fallback turns a missing key into the empty case. parseColor accepts
     * "#RRGGBB" as opaque, so "#FF8F00" gives 0xFFFF8F00, the same as "#FFFF8F00".
     */
    private static int color(JSONObject json, String key, int fallback) {
        String value = json.optString(key, "");
        return value.isEmpty() ? fallback : Color.parseColor(value);
    }

    /**
     * %08X prints the int's 32 bits as unsigned hex padded to eight digits. For example,
     * Color.WHITE, which is -1, becomes "#FFFFFFFF", and alpha is always kept.
     */
    private static String hex(int color) {
        return String.format("#%08X", color);
    }

    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public String getConfigVersion() { return configVersion; }
    public void setConfigVersion(String configVersion) { this.configVersion = configVersion; }
    public int getInstallationId() { return installationId; }
    public void setInstallationId(int installationId) { this.installationId = installationId; }
    public int getChainId() { return chainId; }
    public void setChainId(int chainId) { this.chainId = chainId; }
    public void setIndependentApp(int independentApp) { this.independentApp = independentApp; }
    /**
     * Any positive independentApp counts as standalone, while zero and negative values do not.
     */
    public boolean isStandaloneApp() { return independentApp > 0; }
    public boolean isChain() { return chain; }
    public boolean isPassportEnabled() { return passportEnabled; }
    public void setPassportEnabled(boolean passportEnabled) { this.passportEnabled = passportEnabled; }
    public String getCenterName() { return centerName; }
    public void setCenterName(String centerName) { this.centerName = centerName; }
    public String getChainName() { return chainName; }
    public String getChainTitle() { return chainTitle; }
    public String getCustomTitle() { return customTitle; }
    public String getBrandName() { return brandName; }
    public String getAppTitle() { return appTitle; }
    public String getSignUpUrl() { return signUpUrl; }
    public String getRecoverPasswordUrl() { return recoverPasswordUrl; }
    public String getLoginUrl() { return loginUrl; }
    /**
     * These list getters return the stored list itself, so callers that modify it change this
     * configuration. The setters likewise keep the list they are given.
     */
    public ArrayList<String> getImages() { return images; }
    public void setImages(ArrayList<String> images) { this.images = images; }
    public ArrayList<String> getLanguages() { return languages; }
    public void setLanguages(ArrayList<String> languages) { this.languages = languages; }
    public ArrayList<String> getPartners() { return partners; }
    public void setPartners(ArrayList<String> partners) { this.partners = partners; }
    public ArrayList<String> getIcons() { return icons; }
    public void setIcons(ArrayList<String> icons) { this.icons = icons; }
    public int getPrimaryColor() { return primaryColor; }
    public int getSecondaryColor() { return secondaryColor; }
    public int getAccentColor() { return accentColor; }
    public int getNavigationColor() { return navigationColor; }
    public int getNavigationTextColor() { return navigationTextColor; }
    public int getToolbarColor() { return toolbarColor; }
    public int getBackgroundColor() { return backgroundColor; }
    public int getTextColor() { return textColor; }
    public int getLinkColor() { return linkColor; }
    public int getButtonColor() { return buttonColor; }
    public int getButtonTextColor() { return buttonTextColor; }
    public int getTitleColor() { return titleColor; }
    public int getIconColor() { return iconColor; }
    public boolean getTransparentButtons() { return transparentButtons; }
    public int getButtonImagePosition() { return buttonImagePosition; }
    public boolean getHasCollectiveClasses() { return hasCollectiveClasses; }
    public int getTpvMode() { return tpvMode; }
    public int getClientId() { return clientId; }
    public boolean isMonitorHidden() { return monitorHidden; }
    public boolean isOccupancyHidden() { return occupancyHidden; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole configuration travels as one JSON string, and CREATOR rebuilds it with
        // loadFromJson.
        dest.writeString(toJson());
    }

    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            AppConfig config = new AppConfig();
            try {
                // Loads into a freshly constructed instance, so keys missing from the parcelled
                // JSON take the field defaults.
                config.loadFromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // an unreadable parcel leaves the defaults
            }
            return config;
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };
}
