// Stand-in for the web platform's config manager: the platform's locale and website address, from the
// host's settings. Java, so that `config` and `getConfig()` are one member.
package com.torvaren.platform.config;

public class ConfigManager {
    public static class Config {
        private final String locale;
        private final String websiteUrl;

        public Config(String locale, String websiteUrl) {
            this.locale = locale;
            this.websiteUrl = websiteUrl;
        }

        public String getLocale() {
            return locale;
        }

        public String getWebsiteUrl() {
            return websiteUrl;
        }
    }

    private final Config config;

    public ConfigManager(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }
}
