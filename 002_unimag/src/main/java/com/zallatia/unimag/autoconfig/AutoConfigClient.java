package com.zallatia.unimag.autoconfig;

public interface AutoConfigClient {
    void reportProgress(int percentage);
    void reportCurrentTestingConfig(ConfigParameter config);
    /**
     * Receives either a saved or a found configuration, or null when no combination worked.
     */
    void reportConfig(ConfigParameter config);
}
