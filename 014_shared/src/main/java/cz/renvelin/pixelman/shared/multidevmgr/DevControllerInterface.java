package cz.renvelin.pixelman.shared.multidevmgr;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.Settings;

/**
 * Device controller API specification
 *
 */
public interface DevControllerInterface {
    /**
     * Plugin init method
     *
     * @param pixelmanFuncs mpx functions
     * @param devID         device ID
     * @param deviceInfo    deice info struct
     */
    void init(PixelmanFuncsInterface pixelmanFuncs, int devID, DevInfo deviceInfo);

    /**
     * Plugin start method
     */
    void start();

    /**
     * Plugin exit method
     */
    void exit();

    /**
     * Plugin reconnect method
     */
    void reconnect();

    /**
     * Get plugin name
     *
     * @return plugin short name
     */
    String getPluginName();

    /**
     * Get nice plugin name
     *
     * @return plugin long name
     */
    String getPluginNameNice();

    /**
     * Method return MPX device ID
     *
     * @return mpx device ID
     */
    int getDevID();

    /**
     * Method get settings file name prefix (ini)
     *
     * @return file name prefix
     */
    String getSettingsFileNamePrefix();

    /**
     * Method set settings instance
     *
     * @param settings settings instance
     */
    void setSettings(Settings settings);

    /**
     * Method get settings instance
     *
     * @return settings instance
     */
    Settings getSettings();

    /**
     * This method load device settings from settings ini file
     */
    void loadSettings();

    /**
     * This method seve plugin device handler setting to ini file.
     */
    void saveSettings();


}
