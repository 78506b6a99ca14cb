package com.zallatia.unimag.autoconfig;

public interface AutoConfigClient {
    void reportProgress(int percentage);
    /**
     * Progress with the score of the profile just tested and its name.
     */
    void reportProgress(int percentage, double result, String profileName);
    void reportCurrentTestingConfig(ConfigParameter config);
    /**
     * Receives either a saved or a found configuration, or null when no combination worked.
     * fromFile is true for the saved one.
     */
    void reportConfig(ConfigParameter config, boolean fromFile);
}
